/*
 * Passes each sort string straight to the view model's onSortChange, bound once at construction.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.fanficslist.FanficsListViewModel

internal class FanficsListSortChange(
    private val receiver: FanficsListViewModel,
) : Function1<String, Unit> by receiver::onSortChange

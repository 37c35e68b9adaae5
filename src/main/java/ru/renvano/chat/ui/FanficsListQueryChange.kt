/*
 * Passes each query string straight to the view model's onQueryChange, bound once at construction.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.fanficslist.FanficsListViewModel

internal class FanficsListQueryChange(
    private val receiver: FanficsListViewModel,
) : Function1<String, Unit> by receiver::onQueryChange

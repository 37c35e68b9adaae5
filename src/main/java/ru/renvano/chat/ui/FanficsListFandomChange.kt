/*
 * Forwards each fandom string unchanged to the view model's onFandomChange, bound once at
 * construction.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.fanficslist.FanficsListViewModel

internal class FanficsListFandomChange(
    private val receiver: FanficsListViewModel,
) : Function1<String, Unit> by receiver::onFandomChange

/*
 * Exposes the view model's loadMore as a no-argument function, bound when constructed.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.fanficslist.FanficsListViewModel

internal class FanficsListLoadMore(
    private val receiver: FanficsListViewModel,
) : Function0<Unit> by receiver::loadMore

/*
 * Calling this no-argument function runs toggleFilters on the view model given at construction.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.fanficslist.FanficsListViewModel

internal class FanficsListToggleFilters(
    private val receiver: FanficsListViewModel,
) : Function0<Unit> by receiver::toggleFilters

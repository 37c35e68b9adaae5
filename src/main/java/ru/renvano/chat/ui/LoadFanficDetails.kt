/*
 * Suspends until the details view model's load() returns, then returns.
 */
package ru.renvano.chat.ui

import ru.renvano.chat.feature.fanficdetails.FanficDetailsViewModel

suspend fun loadFanficDetails(vm: FanficDetailsViewModel) {
    vm.load()
}

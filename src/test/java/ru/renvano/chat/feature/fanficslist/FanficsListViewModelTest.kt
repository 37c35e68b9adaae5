/*
 * Tests FanficsListViewModel's state changes directly: paging, which sort, mode and AI-filter
 * changes start a load, and that a slower answer to an earlier request cannot overwrite a newer
 * one. JUnit makes a new instance for each test, so vm is fresh every time, and each test disposes
 * the view model it used.
 */
package ru.renvano.chat.feature.fanficslist

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.renvano.chat.feature.afterLateAnswers
import ru.renvano.chat.feature.answering
import ru.renvano.chat.feature.apiClientAt
import ru.renvano.chat.feature.app
import ru.renvano.chat.feature.await

@RunWith(RobolectricTestRunner::class)
class FanficsListViewModelTest {
    private val vm = FanficsListViewModel(FanficsListRepository(app.apiClient))

    @Test
    fun pagingAppendsAndStopsAtTheLastPage() {
        vm.refresh()
        val first = vm.state.await { !it.loading }
        // The server's first page holds ids 2 and 1, out of 2 pages.
        assertEquals(listOf(2L, 1L), first.items.map { it.id })
        assertEquals(1 to 2, first.page to first.pages)

        vm.loadMore()
        val second = vm.state.await { !it.loadingMore }
        // The second page is appended after the first.
        assertEquals(listOf(2L, 1L, 3L), second.items.map { it.id })
        vm.loadMore()
        // loadMore on the last page starts nothing, so loadingMore stays false.
        assertFalse("no page after the last", vm.state.value.loadingMore)
        vm.dispose()
    }

    @Test
    fun sortAndModeChangesLoadOnlyWhenTheyChangeSomething() {
        vm.onSortChange("newest")
        assertFalse("an unknown sort is the current published one", vm.state.value.loading)
        vm.onSortChange("updated")
        // A real change starts the load at once, before the answer arrives.
        assertTrue(vm.state.value.loading)
        assertEquals("updated", vm.state.await { !it.loading }.sortMode)

        // In the human catalog the AI filter is remembered and the human list comes back.
        vm.onAiFilterChange("edited")
        assertEquals(2, vm.state.await { !it.loading }.items.size)
        vm.onCatalogModeChange("ai")
        // Switching mode clears the items and starts a load straight away.
        assertTrue(vm.state.value.items.isEmpty() && vm.state.value.loading)
        assertEquals(listOf(5L), vm.state.await { !it.loading }.items.map { it.id })
        vm.onAiFilterChange("bogus")
        // An unknown filter leaves the AI filter unchanged.
        assertEquals("ai", vm.state.value.aiFilter)
        assertEquals(listOf(5L, 4L), vm.state.await { !it.loading }.items.map { it.id })
        vm.onCatalogModeChange("anything")
        // An unknown mode falls back to the human catalog.
        assertEquals("human", vm.state.value.catalogMode)
        assertEquals(3, vm.state.await { !it.loading }.total)
        vm.dispose()
    }

    @Test
    fun aLateAnswerForAnEarlierSortDoesNotReplaceTheLaterOne() {
        // Answers for sort=updated are held back; each body echoes the requested sort.
        val server = answering(late = { it.requestUrl!!.queryParameter("sort") == "updated" }) {
            """{"ok":true,"page":1,"pages":1,"total":0,"perPage":20,"sortMode":"${it.requestUrl!!.queryParameter("sort")}","items":[]}"""
        }
        val vm = FanficsListViewModel(FanficsListRepository(apiClientAt(server.url("/").toString())))
        vm.onSortChange("updated")
        vm.onSortChange("published")
        // published was requested second, so it is the sort that ends the load.
        assertEquals("published", vm.state.await { !it.loading }.sortMode)
        afterLateAnswers()
        assertEquals("published", vm.state.value.sortMode)
        vm.dispose()
        server.shutdown()
    }
}

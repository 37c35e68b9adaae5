/*
 * Drives the fanfic details screen under Robolectric with the app's real API client, so it depends
 * on the server's data for the titles and sections it looks for. The host composable builds a view
 * model for the current fanficId. The screen's callbacks either change that id, which moves to
 * another fanfic, or record an opened chapter in a list that is checked after a click. The test
 * walks every section, opens a chapter, then follows the cycle forward and back.
 */
package ru.renvano.chat.feature.fanficdetails

import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runAndroidComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.renvano.chat.feature.app
import ru.renvano.chat.feature.registerHostActivity
import ru.renvano.chat.feature.waitForText
import ru.renvano.chat.ui.loadFanficDetails

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FanficDetailsScreenTest {
    @Before
    fun host() = registerHostActivity()

    @Test
    fun showsSectionsFollowsTheCycleAndOpensChapters() = runAndroidComposeUiTest<ComponentActivity> {
        // Each entry is the (fanficId, chapterId) pair passed to onOpenChapter.
        val openedChapters = mutableListOf<Pair<Long, Long>>()
        // Held in Compose state, so the assignment in onOpenFanfic recomposes the host with the
        // new id.
        var fanficId by mutableLongStateOf(1L)
        setContent {
            // Built as the fanfic route builds it; opening another fanfic swaps the id, and the key
            // starts its page afresh, as a new destination does (else the old page's state and
            // scroll could stand until the new one is loaded).
            key(fanficId) {
                // Keyed on the id as well, so each fanfic gets its own view model built over the
                // real repository.
                val vm = remember(fanficId) { FanficDetailsViewModel(fanficId, FanficDetailsRepository(app.apiClient)) }
                // The load is launched once per view model instance, so a swapped id starts a new
                // load.
                LaunchedEffect(vm) { loadFanficDetails(vm) }
                val state by vm.state.collectAsState()
                FanficDetailsScreen(state, onBack = {}, onOpenFanfic = { fanficId = it }, onOpenChapter = { f, c -> openedChapters += f to c })
            }
        }
        // The title shows in the top bar and the header once the page is loaded.
        waitForText("Северный ветер", atLeast = 2)
        // performScrollToNode throws when no item matches, so each heading in the list must be
        // present on the page.
        val list = onNode(hasScrollAction())
        listOf("Описание", "Посвящение", "Примечания автора", "Персонажи", "Метки", "Цикл", "Бета", "Главы: 1–2", "Ссылки автора", "Аудиоверсия")
            .forEach { list.performScrollToNode(hasText(it)) }
        list.performScrollToNode(hasText("Остров"))
        onNodeWithText("Остров").performClick()
        // Tapping "Остров" reports fanfic 1 with chapter 102 and nothing else.
        assertEquals(listOf(1L to 102L), openedChapters)

        list.performScrollToNode(hasText("Следующая работа"))
        // The row's own click action: in full runs a touch at its centre was now and then not taken.
        onNodeWithText("Следующая работа").performSemanticsAction(SemanticsActions.OnClick)
        // Seeing the new title at least twice shows that the id was swapped and the new page has
        // loaded.
        waitForText("Южный берег", atLeast = 2)
        onNode(hasScrollAction()).performScrollToNode(hasText("Предыдущая работа"))
        onNodeWithText("Предыдущая работа").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Северный ветер", atLeast = 2)
    }
}

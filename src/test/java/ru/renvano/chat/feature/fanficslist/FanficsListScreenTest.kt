/*
 * Checks the fanfic catalog screen inside a NavHost. The host holds the catalog destination and a
 * plain text page that prints the route's fanficId, so tapping a card shows up as navigation. Most
 * tests use the app's real API client and rely on the server's catalog: two cards on the first
 * page, a third after loading more, plus fandom-filtered and AI catalog entries. One test points
 * at a closed port to see the error banner.
 */
package ru.renvano.chat.feature.fanficslist

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.renvano.chat.feature.apiClientAt
import ru.renvano.chat.feature.app
import ru.renvano.chat.feature.registerHostActivity
import ru.renvano.chat.feature.waitForText
import ru.renvano.chat.ui.AppRoutes
import ru.renvano.chat.ui.FanficsListDestination

// Tall enough for every card of a page, so a card that is missing was not loaded.
@Config(qualifiers = "w411dp-h2000dp")
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FanficsListScreenTest {
    @Before
    fun host() = registerHostActivity()

    /** The catalog destination as the navigation host shows it, with the fanfic page route. */
    private fun AndroidComposeUiTest<ComponentActivity>.showCatalog(vm: FanficsListViewModel) = setContent {
        // Remembered for the life of the content, so navigation keeps one back stack.
        val nav = rememberNavController()
        val state by vm.state.collectAsState()
        NavHost(nav, startDestination = "main/fanfics") {
            // FanficsListDestination returns a composable that is invoked with the destination's
            // animated scope and back-stack entry.
            composable("main/fanfics") { entry -> FanficsListDestination(state, vm, nav)(this, entry) }
            // Prints the fanficId argument, so a test can tell which fanfic was opened.
            composable(AppRoutes.FanficPattern) { entry -> Text("Страница ${entry.arguments?.getString("fanficId")}") }
        }
    }

    private fun AndroidComposeUiTest<ComponentActivity>.scrollTo(text: String) =
        onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test
    fun loadsPagesAndTapOpensThePage() = runAndroidComposeUiTest<ComponentActivity> {
        showCatalog(FanficsListViewModel(FanficsListRepository(app.apiClient)))
        waitForText("Южный берег")
        // The third card belongs to the second page, so it is absent until more is loaded.
        onNodeWithText("Ключ от башни").assertDoesNotExist()
        scrollTo("Показать ещё")
        onNodeWithText("Показать ещё").performClick()
        waitForText("Ключ от башни")
        // After the last page, the load-more button is gone.
        onNodeWithText("Показать ещё").assertDoesNotExist()
        scrollTo("Северный ветер")
        onNodeWithText("Северный ветер").performClick()
        // "Северный ветер" opens the page for fanfic 1.
        waitForText("Страница 1")
    }

    @Test
    fun searchFiltersAndNoMatch() = runAndroidComposeUiTest<ComponentActivity> {
        showCatalog(FanficsListViewModel(FanficsListRepository(app.apiClient)))
        waitForText("Южный берег")
        onNodeWithText("Показать фильтры").performClick()
        onNodeWithText("Фэндом").performTextInput("Гарри")
        onNodeWithText("Применить").performClick()
        // Waits for the old card to vanish rather than for a new one, since the old results stay
        // on screen until the filtered ones arrive.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Южный берег")).fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Ключ от башни").assertExists()
        onNodeWithText("Скрыть фильтры").performClick()
        // Hiding the filters removes the fandom field from the tree.
        onNodeWithText("Фэндом").assertDoesNotExist()
        onNodeWithText("Поиск по названию").performTextInput("такого нет")
        onNodeWithContentDescription("Найти").performClick()
        waitForText("Ничего не найдено")
        onNodeWithText("Ключ от башни").assertDoesNotExist()
    }

    @Test
    fun sortAndAiCatalogWithItsFilter() = runAndroidComposeUiTest<ComponentActivity> {
        showCatalog(FanficsListViewModel(FanficsListRepository(app.apiClient)))
        waitForText("Южный берег")
        onNodeWithText("Недавно обновлённые").performClick()
        waitForIdle()
        // The chosen sort shows as selected.
        onNodeWithText("Недавно обновлённые").assertIsSelected()
        onNodeWithText("ИИ").performClick()
        waitForText("Сны машины")
        onNodeWithText("Легенда о мельнице").assertExists()
        onNodeWithText("Южный берег").assertDoesNotExist()
        // The "Сгенерировано" filter drops "Легенда о мельнице" while "Сны машины" stays.
        onNodeWithText("Сгенерировано").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Легенда о мельнице")).fetchSemanticsNodes().isEmpty() }
        waitForText("Сны машины")
    }

    @Test
    fun failedLoadShowsTheErrorBanner() = runAndroidComposeUiTest<ComponentActivity> {
        // Nothing listens on the discard port, so the request fails.
        showCatalog(FanficsListViewModel(FanficsListRepository(apiClientAt("http://127.0.0.1:9/"))))
        // The banner shows the exception's message, matched here as a substring.
        waitForText("Failed to connect", substring = true)
        // The error banner takes the place of the empty-result text.
        onNodeWithText("Ничего не найдено").assertDoesNotExist()
    }
}

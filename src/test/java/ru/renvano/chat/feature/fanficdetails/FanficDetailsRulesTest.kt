/*
 * Checks the pure text and routing rules of the fanfic details page. Each case is a literal input
 * paired with its expected output, and no Android runtime is needed.
 */
package ru.renvano.chat.feature.fanficdetails

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FanficDetailsRulesTest {
    @Test
    fun ratingLabels() {
        mapOf(
            "Рейтинг 50%" to "Рейтинг 50+", "5 0%" to "Рейтинг 50+", "12" to "Рейтинг 12+", "16+" to "Рейтинг 16+",
            "около 30%" to "Рейтинг 30+", "%" to "Рейтинг +", "PG-13" to "Рейтинг PG-13", "  " to "", "Рейтинг" to "",
        ).forEach { (raw, label) -> assertEquals(raw, label, normalizeRatingLabel(raw)) }
    }

    @Test
    fun chapterTargetPrefersTheUrlThenPositiveFallbacks() {
        // Ids taken from the URL win over the fallback ids 1 and 2; the query string and
        // surrounding spaces are ignored.
        assertEquals(ChapterTarget(7, 9), resolveChapterTarget(1, 2, "https://site/fanfic/7/chapter/9?from=list"))
        assertEquals(ChapterTarget(7, 9), resolveChapterTarget(1, 2, " /fanfic/7/chapter/9/ "))
        assertEquals(ChapterTarget(1, 2), resolveChapterTarget(1, 2, "https://site/fanfic/7"))
        // A fanfic id too long for a Long makes the URL unusable, so the fallback ids are used.
        assertEquals(ChapterTarget(1, 2), resolveChapterTarget(1, 2, "/fanfic/99999999999999999999/chapter/9"))
        // With no usable URL, a non-positive fallback id gives null.
        assertNull(resolveChapterTarget(0, 2, null))
        assertNull(resolveChapterTarget(1, -1, ""))
    }

    @Test
    fun teamTexts() {
        assertEquals("Главы: 2–5", buildChapterRangeText(2, 5))
        assertEquals("С главы 2", buildChapterRangeText(2, null))
        assertEquals("До главы 5", buildChapterRangeText(null, 5))
        assertEquals("", buildChapterRangeText(null, null))
        assertEquals("Бета", roleTitle("BETA"))
        assertEquals("Соавтор", roleTitle("coauthor"))
        assertEquals("Editor", roleTitle("Editor"))
    }
}

/*
 * Defines navigation route templates with their placeholders, along with builders that fill those
 * placeholders with concrete ids.
 */
package ru.renvano.chat.ui

import android.net.Uri

/**
 * Navigation route patterns and helpers that build concrete routes from them.
 */
internal object AppRoutes {
    const val ChatRoomPattern = "chat_room/{chatId}?title={title}"
    const val FanficPattern = "fanfic/{fanficId}"
    const val FanficReaderPattern = "fanfic_reader/{fanficId}/{chapterId}"

    /**
     * Encoding the title keeps spaces, '&' or '?' from breaking the query part of the route.
     */
    fun chatRoom(chatId: Long, title: String): String = "chat_room/$chatId?title=${Uri.encode(title)}"
    fun fanfic(fanficId: Long): String = "fanfic/$fanficId"
    fun fanficReader(fanficId: Long, chapterId: Long): String = "fanfic_reader/$fanficId/$chapterId"
}

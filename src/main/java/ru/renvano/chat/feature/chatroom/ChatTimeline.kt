package ru.renvano.chat.feature.chatroom

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import ru.renvano.chat.core.model.MessageDto

/**
 * Puts a date separator before the first message of each local day. A message whose time can't be
 * read joins the day before it, and a day key is used once, so list keys stay unique.
 */
internal fun List<MessageDto>.buildTimelineItems(): List<ChatTimelineItem> {
    val items = ArrayList<ChatTimelineItem>(size + 4)
    val seenDays = HashSet<String>()
    val dayKeyFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    forEach { message ->
        val date = parseServerTime(message.createdAt)
        if (date != null) {
            val key = dayKeyFormat.format(date)
            if (seenDays.add(key)) {
                items += ChatTimelineItem.DateSeparator(dateKey = key, label = dayLabel(date))
            }
        }
        items += ChatTimelineItem.MessageItem(message)
    }
    return items
}

/**
 * Reads "2024-05-01T10:00:00.000Z", "2024-05-01 10:00:00" or "2024-05-01T10:00:00+03:00". A time
 * without a zone is taken as UTC, as the server stores it.
 */
internal fun parseServerTime(raw: String?): Date? {
    val value = raw?.trim().orEmpty()
    if (value.length < 19) return null
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }
    val base = runCatching { format.parse(value.substring(0, 19).replace(' ', 'T')) }.getOrNull() ?: return null
    val zone = value.substring(19).replace(Regex("^\\.\\d+"), "")
    val offset = Regex("^([+-])(\\d{2}):?(\\d{2})$").find(zone)?.destructured?.let { (sign, h, m) ->
        (h.toLong() * 60 + m.toLong()) * 60_000 * (if (sign == "-") -1 else 1)
    } ?: 0L
    return Date(base.time - offset)
}

internal fun formatMessageTime(raw: String?): String =
    parseServerTime(raw)?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(it) }.orEmpty()

private fun dayLabel(date: Date): String {
    val day = Calendar.getInstance().apply { time = date }
    val today = Calendar.getInstance()
    fun sameDay(a: Calendar, b: Calendar) =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    if (sameDay(day, today)) return "Сегодня"
    today.add(Calendar.DAY_OF_YEAR, -1)
    if (sameDay(day, today)) return "Вчера"
    return SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(date)
}

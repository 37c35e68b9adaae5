/*
 * Describes a cycle by title, description and works count, optionally linking to the current,
 * previous and next items.
 */
package ru.renvano.chat.core.model

data class FanficCycleDto(
    val cycle_id: Long,
    val title: String,
    val description: String,
    val works_count: Int,
    val current: FanficCycleItemDto? = null,
    val prev: FanficCycleItemDto? = null,
    val next: FanficCycleItemDto? = null
)

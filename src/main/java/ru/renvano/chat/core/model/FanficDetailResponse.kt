/*
 * Wraps one FanficDetailDto together with an ok flag.
 */
package ru.renvano.chat.core.model

data class FanficDetailResponse(
    val ok: Boolean,
    val item: FanficDetailDto,
)

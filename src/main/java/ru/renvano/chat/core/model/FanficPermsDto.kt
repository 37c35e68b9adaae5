/*
 * Holds three permission flags for a fanfic, each false unless supplied.
 */
package ru.renvano.chat.core.model

data class FanficPermsDto(
    val canEdit: Boolean = false,
    val canDelete: Boolean = false,
    val canChangeStatus: Boolean = false
)

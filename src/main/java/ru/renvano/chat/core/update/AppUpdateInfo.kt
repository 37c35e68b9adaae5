/*
 * Holds one app update's details: version, APK link with its SHA-256 digest and size, whether it
 * is required, and changelog lines.
 */
package ru.renvano.chat.core.update

data class AppUpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val required: Boolean,
    val title: String,
    val changelog: List<String>,
)

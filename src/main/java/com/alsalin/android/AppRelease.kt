package com.alsalin.android

/** Metadata of one app release. */
internal data class AppRelease(
    val version: Int,
    val name: String,
    val path: String,
    val hash: String,
    val size: Long,
    val changes: List<String>,
)

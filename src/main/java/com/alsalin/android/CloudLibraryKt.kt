@file:JvmName("CloudLibraryKt")

package com.alsalin.android

import com.alsalin.core.model.SongInfo

internal fun SongInfo.forCloud(): SongInfo = copy(
    coverUrl = safeCover(coverUrl),
    downloadUrl = null,
    downloadHeaders = emptyMap(),
    sourceVersions = sourceVersions.map { it.forCloud() }
)

// Keeps only https cover URLs, stripped of query and fragment
internal fun safeCover(url: String?): String? = url
    ?.takeIf { it.startsWith("https://", ignoreCase = true) }
    ?.substringBefore('#')
    ?.substringBefore('?')

@file:JvmName("CollectionsKt")

package com.alsalin.core.source

import com.alsalin.core.util.JsonUtil
import kotlinx.serialization.json.JsonObject

/**
 * Only absolute http or https URLs pass. Null, empty or relative values return null, so the next
 * fallback is tried.
 */
private fun soundCloudTrackArtworkValid(url: String?): String? =
    url?.takeIf { it.startsWith("https://") || it.startsWith("http://") }

/** First http(s) image among the track artwork, the collection cover and the uploader avatar. */
fun soundCloudTrackArtwork(track: JsonObject, collectionCover: String? = null): String? =
    soundCloudTrackArtworkValid(JsonUtil.str(track, "artwork_url"))
        ?: soundCloudTrackArtworkValid(collectionCover)
        ?: soundCloudTrackArtworkValid(JsonUtil.extract(track, listOf("user", "avatar_url")))

/*
 * Lists the kinds a top pick can be; kotlinx serialization encodes each entry by its name.
 */
package com.music.bitchord.data.model

import kotlinx.serialization.Serializable

/**
 * What a top pick represents.
 */
@Serializable
enum class TopPickKind {
    LATEST_RELEASE,

    PERSONAL_STATION,

    MOOD,

    ARTIST_AND_SIMILAR,

    FEATURED_ARTIST,

    NEW_RELEASE_MIX,

    DISCOVERY_STATION,
}

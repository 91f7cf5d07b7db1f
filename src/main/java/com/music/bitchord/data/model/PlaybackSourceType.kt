/*
 * Declares a fixed set of kinds of playback source, one constant each.
 */
package com.music.bitchord.data.model

enum class PlaybackSourceType {
    HOME,
    SEARCH,
    HISTORY,
    REPLAY,
    EXPLORE,
    BROWSE,
    SHARED_LINK,
    QUEUE,
}

/*
 * A named source that resolves a song to a video clip, or null.
 */
package com.alsalin.core.net

import com.alsalin.core.model.SongInfo

interface ClipProvider {
    val name: String
    suspend fun load(song: SongInfo): ClipSpec.Video?
}

/*
 * Resolves a song's clip by handing it to the view model's clip resolver.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.ClipResolution

private suspend fun SearchViewModel.resolveClip(song: SongInfo): ClipResolution {
    return clipResolver().resolve(song)
}

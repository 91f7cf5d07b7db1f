/*
 * Looks up a song's stored clip file by its key in the application context.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

import java.io.File

internal suspend fun SearchViewModel.resolveLocalClipFile(song: SongInfo): File? {
    return ClipStore.pathFor(getApplication(), key(song))
}

/*
 * Wraps one LyricsStore save call as a callable object, using the view model's application as its
 * context.
 */
package com.alsalin.android

import com.alsalin.core.lyrics.Lyrics
import java.io.File

/** Saves the lyrics under [key] through [LyricsStore]. */
private class SaveLyricsFile(
    private val model: SearchViewModel,
    private val key: String,
    private val lyrics: Lyrics,
) {
    /**
     * Passes on LyricsStore's File result unchanged, null included.
     */
    suspend operator fun invoke(): File? =
        LyricsStore.save(model.getApplication(), key, lyrics)
}

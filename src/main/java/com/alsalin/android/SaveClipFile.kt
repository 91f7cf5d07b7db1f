package com.alsalin.android

import com.alsalin.core.net.ClipSpec
import java.io.File

/** Saves the video clip under [key] through [ClipStore]. */
internal class SaveClipFile(
    private val model: SearchViewModel,
    private val key: String,
    private val clip: ClipSpec.Video,
) {
    /**
     * Returns whatever File ClipStore.save gives back for this key and clip.
     */
    suspend operator fun invoke(): File? = ClipStore.save(model.getApplication(), key, clip)
}

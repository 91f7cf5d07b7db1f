package com.alsalin.android

import java.io.File

/** Saves the picked cover's bitmap under [key] through [CoverStore]. */
internal class SaveCoverFile(
    private val model: SearchViewModel,
    private val cover: ArtworkSources.Cover,
    private val key: String,
) {
    /**
     * Only cover.bitmap reaches CoverStore; other Cover fields are not saved.
     */
    suspend operator fun invoke(): File? =
        CoverStore.save(model.getApplication(), cover.bitmap, key)
}

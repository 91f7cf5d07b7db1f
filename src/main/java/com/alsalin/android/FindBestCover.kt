package com.alsalin.android

import com.alsalin.core.model.SongInfo
import kotlin.jvm.internal.Ref

/** Looks up the best cover for [enriched], keeping each reported cover in [selectedCover]. */
internal class FindBestCover(
    private val enriched: SongInfo,
    private val currentCover: String,
    private val selectedCover: Ref.ObjectRef<ArtworkSources.Cover?>,
) {
    /**
     * Each callback overwrites selectedCover, so the caller keeps the last reported cover even if
     * this never returns.
     */
    suspend operator fun invoke(): ArtworkSources.Cover? =
        ArtworkSources.bestCover(enriched, currentCover) { cover ->
            selectedCover.element = cover
        }
}

package com.alsalin.android

import androidx.media3.common.MediaItem

import com.alsalin.core.model.SongInfo

import kotlin.jvm.internal.Ref

/** Callback type: invoked with each [ArtworkSources.Cover] that gets loaded. */
private typealias ArtworkCoverSink = suspend (ArtworkSources.Cover) -> Unit

/**
 * Resolves the artwork shown for the media session through [ArtworkSources.bestCover], using the song,
 * the offline entry's cover file and the remembered cover. Each cover reported on the way is kept in
 * [best] and published right away.
 */
private class PublishSessionArtworkResolver(
    private val song: SongInfo,
    private val offline: DownloadEntry?,
    private val remembered: ArtworkSources.Cover?,
    private val best: Ref.ObjectRef<ArtworkSources.Cover>,
    private val model: SearchViewModel,
    private val generation: Long,
    private val item: MediaItem,
    private val key: String,
    private val publish: suspend (SearchViewModel, Long, MediaItem, String, ArtworkSources.Cover) -> Unit,
) {
    suspend operator fun invoke(): ArtworkSources.Cover? {
        // Each reported cover overwrites best, so best ends as the last one reported. If none is
        // reported, best keeps its earlier value.
        val onUpgrade: ArtworkCoverSink = { cover ->
            best.element = cover
            // Re-publish the session with the newly loaded cover.
            publish(model, generation, item, key, cover)
        }
        // The offline cover path is null when there is no offline entry. Every cover reported
        // before this returns has already been published.
        return ArtworkSources.bestCover(
            song,
            offline?.coverPath,
            remembered,
            onUpgrade,
        )
    }
}

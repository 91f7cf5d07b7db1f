package com.alsalin.android

/** Encodes the cover's bitmap into the bytes used as media session artwork. */
private class PublishSessionArtworkBytes(
    private val model: SearchViewModel,
    private val cover: ArtworkSources.Cover,
) {
    /**
     * Any null from sessionArtworkBytes is returned unchanged.
     */
    operator fun invoke(): ByteArray? = model.sessionArtworkBytes(cover.bitmap)
}

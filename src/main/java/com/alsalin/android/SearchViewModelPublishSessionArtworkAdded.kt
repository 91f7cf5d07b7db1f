/*
 * Saves a loaded cover bitmap to a uniquely named file and attaches it to a download lacking a
 * cover, returning whether that worked.
 */
package com.alsalin.android

import java.util.UUID

internal class PublishSessionArtworkAdded(
    private val model: SearchViewModel,
    private val resolved: ArtworkSources.Cover,
    private val key: String,
    private val offline: DownloadEntry,
) {
    operator fun invoke(): Boolean {
        val file = CoverStore.save(
            model.getApplication(),
            resolved.bitmap,
            "repair-${UUID.randomUUID()}-$key",
        )
        if (file == null) return false
        val attached = model.downloads.attachMissingCover(
            key,
            offline.path,
            file,
            resolved.url.takeIf { it.startsWith("http") },
        )
        // Deletes the saved file if the attachment fails, so no unused cover file is left behind.
        if (!attached) file.delete()
        return attached
    }
}

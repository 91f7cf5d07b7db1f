/*
 * Adapts a LibraryStore to a (List<SongInfo>) -> String function; each call goes to that store's
 * encodeSongs, so the text matches what the store saves.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

/** Function reference to [LibraryStore.encodeSongs]: List<SongInfo> → String. */
internal class LibraryStoreCloudItemsEncoder(private val receiver: LibraryStore) : (List<SongInfo>) -> String {
    override fun invoke(songs: List<SongInfo>): String = receiver.encodeSongs(songs)
}

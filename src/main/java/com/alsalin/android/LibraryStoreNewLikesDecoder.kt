/*
 * Adapts a LibraryStore to a (String) -> List<SongInfo> function; each call goes to decodeSongs,
 * so blank or unreadable text gives an empty list.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

/** Function reference to [LibraryStore.decodeSongs]: String → List<SongInfo>. */
internal class LibraryStoreNewLikesDecoder(private val receiver: LibraryStore) : (String) -> List<SongInfo> {
    override fun invoke(encoded: String): List<SongInfo> = receiver.decodeSongs(encoded)
}

package com.alsalin.android

import com.alsalin.core.model.SongInfo

/**
 * Songs in [songs], de-duplicated by key, that still need saving: skips ones
 * marked DONE in [saves] and ones already in the downloads (by key or by
 * title+artist recording).
 */
private class PendingSongs(
    private val model: SearchViewModel,
    private val songs: List<SongInfo>,
    private val saves: Map<String, SaveState>,
) {
    suspend operator fun invoke(): List<SongInfo> {
        val entries = model.downloads.entries()
        val onDiskIds = HashSet<String>().apply {
            for (e in entries) add(e.key)
        }
        val onDiskRecordings = HashSet<Pair<String, String>?>().apply {
            for (e in entries) recordingKey(e.title, e.artist)?.let(::add)
        }
        // distinctBy keeps the first song for each key; later duplicates are dropped before any
        // other check.
        return songs.distinctBy(::key)
            .filter { s -> saves[key(s)] != SaveState.DONE }
            .filterNot { s -> key(s) in onDiskIds }
            .filterNot { s -> recordingKey(s.songName, s.singers) in onDiskRecordings }
    }
}

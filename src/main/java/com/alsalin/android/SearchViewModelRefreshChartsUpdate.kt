package com.alsalin.android

import com.alsalin.core.model.SongInfo

/** Stores the fetched chart tracks in the chart's playlist, creating the playlist when it is missing. */
internal class RefreshChartsUpdate(
    private val model: SearchViewModel,
    private val chart: ChartDef,
    private val tracks: List<SongInfo>,
) {
    // Read and write hold the store's lock, which a cloud sync also holds while it writes the
    // playlists, so neither overwrites the other with a list read before it.
    operator fun invoke() = synchronized(model.library) {
        val all = model.library.playlists()
        val existing = all.firstOrNull { it.id == chart.id } ?: MusicPlaylist(chart.id, chart.title)
        val others = all.filter { it.id != chart.id }
        // The chart playlist is taken out and appended at the end, so it moves to the last
        // position on every refresh.
        model.updatePlaylists(
            others + existing.copy(
                name = chart.title,
                tracks = tracks,
                lastSyncedAt = System.currentTimeMillis(),
            ),
        )
    }
}

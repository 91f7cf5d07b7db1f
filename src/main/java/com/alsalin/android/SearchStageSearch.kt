package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicClient
import kotlin.jvm.internal.Ref

// Search [seed]'s query on [client]. Each partial result is filtered through keep() and
// handed to [sink]; the answered/kept counters are updated while holding [notes].
internal suspend fun WaveEngine.searchStageSearch(
    client: MusicClient,
    seed: WaveSeed,
    sink: (SongInfo) -> Unit,
    notes: List<String>,
    profile: TasteProfile,
    knownArtists: List<String>,
    allowGlobalCatalog: Boolean,
    relaxed: Boolean,
    answered: Ref.IntRef,
    kept: Ref.IntRef,
) = client.search(
    keyword = seed.query,
    timeoutMs = sourceTimeoutMs,
    onPartial = { _, r ->
        val admitted = r.filter { keep(it, seed, profile, knownArtists, allowGlobalCatalog, relaxed) }
        admitted.forEach(sink)

        synchronized(notes) {
            // Empty partials do not count as answers. Only the counter updates hold the lock; sink
            // runs outside it, concurrently with other callbacks.
            if (r.isNotEmpty()) answered.element++
            kept.element += admitted.size
        }
    },
)

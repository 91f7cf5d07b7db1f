/*
 * Builds a ranked song queue from a taste profile by pooling the user's own tracks, search
 * results, radio from anchor tracks and chart tracks, deduplicated by recording key. `build`
 * drives the flow. It may return early with a bootstrap queue built from charts and personal
 * tracks. Otherwise it starts anchor radio, or YouTube Music genre search on a cold start, in the
 * background while `searchStage` runs bounded parallel searches. Both paths feed `admit`, which
 * filters tracks into a synchronized map that `ready` also reads. Polling loops on `ready` and one
 * shared `nanoTime` deadline decide when waiting stops; chart tracks are then admitted and
 * `Wave.rank` picks the queue, while `finally` blocks cancel the background scopes.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicClient
import com.alsalin.core.source.MusicClientConfig
import com.alsalin.core.source.YouTubeMusicClient
import java.util.Collections
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Собирает «Волну»: свои треки, поиск по исполнителям и жанрам, радио от якорных треков и чарты.
 * Ограниченные по времени параллельные запросы к нескольким источникам заполняют пул
 * кандидатов, а `Wave.rank` выбирает итоговую очередь.
 */
class WaveEngine(
    internal val config: MusicClientConfig,
    internal val sources: Set<String>,
    private val accept: (SongInfo) -> Boolean,
    private val enrich: suspend (SongInfo) -> SongInfo,
    internal val report: (String) -> Unit,
    // Источник похожих исполнителей; без него связи исполнителей не используются.
    private val similar: SimilarArtists? = null,
    private val chartTracks: () -> List<SongInfo> = { emptyList() },
) {
    // Looks up similar artists for each input artist in parallel and waits 3.5 s in total. Artists
    // whose lookup failed, timed out or returned nothing are left out of the map, and the result
    // is empty when there is no `similar` source or no input.
    private suspend fun relatedArtists(sources: List<String>): Map<String, List<String>> {
        val client = similar ?: return emptyMap()
        if (sources.isEmpty()) return emptyMap()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        return try {
            val jobs = sources.associateWith { artist ->
                scope.async { runCatching { client.related(artist) }.getOrDefault(emptyList()) }
            }
            // The timeout result is ignored on purpose: after the wait only finished jobs are
            // read, so one slow artist costs its own entry rather than the whole call.
            withTimeoutOrNull(3_500) { jobs.values.awaitAll() }
            jobs.mapNotNull { (artist, job) ->
                val related = if (!job.isCompleted || job.isCancelled) emptyList() else job.await()
                if (related.isEmpty()) null else artist to related
            }.toMap()
        } finally {
            // Cancelling in `finally` stops lookups still running past the timeout, and also does
            // so when an exception escapes.
            scope.cancel()
        }
    }

    // `GLOBAL_CATALOG` is passed to `Wave.acceptsSeedResult` together with the
    // `allowGlobalCatalog` flag from `keep`.
    private companion object {
        const val GLOBAL_CATALOG = "QobuzMusicClient"
    }

    // This is the per-query timeout for catalog and genre searches. `sourceTimeoutMs` applies to
    // each `related` call per anchor and source.
    internal val queryTimeoutMs = 7_000L
    internal val sourceTimeoutMs = 5_000L
    // This is the default wait for `searchStage`. The enrich values cap `enrichCandidates` at 8 s
    // overall and 4 s per song, and `targetSize` is the default queue `limit`.
    private val stageBudgetMs = 12_000L
    private val enrichBudgetMs = 8_000L
    internal val enrichItemTimeoutMs = 4_000L
    private val targetSize = 150

    // Returns a ranked `WaveBuild`, or throws `WaveUnavailable` when ranking leaves nothing.
    // `fast` shrinks the artist count, the anchor count and every time budget.
    suspend fun build(
        profile: TasteProfile,
        generation: Int,
        recent: Set<String>,
        fast: Boolean = false,
        limit: Int = targetSize,
        owned: List<SongInfo> = emptyList(),
        previous: List<SongInfo> = emptyList(),
        preferPersonalStart: Boolean = false,
        urgent: () -> Boolean = { false },
    ): WaveBuild {
        // Stage summaries are collected here and returned with the queue. `searchStage` also uses
        // this list as the lock for its counters.
        val notes = mutableListOf<String>()
        // Исключаем то, что уже лежит в очереди/недавней истории, плюс всё реально
        // прослушанное за последние 48 часов, чтобы уже проигранный трек не всплывал
        // в свежей Волне непосредственно после этого. Отвергнутые треки не возвращаются.
        val recentWindowMs = 48L * 3_600_000L
        val now = System.currentTimeMillis()
        // The window is measured from the single `now` above. A track played 47 hours ago is
        // excluded, while one played 49 hours ago may return.
        val playedRecently = profile.history
            .filter { now - it.lastPlayedAt < recentWindowMs }
            .map { Wave.recordingKey(it.song) }
        // Any dislike count above zero excludes the recording permanently, whatever its age.
        val rejected = profile.history.filter { it.dislikes > 0 }.map { Wave.recordingKey(it.song) }.toSet()
        val used = recent + playedRecently
        // The call asks for 6 favorites in fast mode and 12 otherwise. An empty result switches
        // the whole build to cold start.
        val artists = Wave.favoriteArtists(profile, generation, if (fast) 6 else 12)
        val library = LinkedHashMap<String, SongInfo>()
        // `putIfAbsent` keeps the first owned copy per recording key. `ownedKeys` is that map's
        // key set, which `admit` uses to keep owned tracks out of the catalog pool.
        owned.filter(accept).forEach { library.putIfAbsent(Wave.recordingKey(it), it) }
        val ownedKeys = library.keys

        // The personal pool is drawn before any network work, so both the bootstrap and the final
        // merge can use it.
        val personalTracks = personalPool(library, profile, used, rejected, generation)
        val tasteArtists = profile.artists
            .filterValues { it > 0 }
            .keys
        // Normalized keys let `admit` classify a track as a discovery, meaning it has none of
        // these artists.
        val tasteArtistKeys = tasteArtists.mapTo(HashSet()) { Wave.key(it) }
        // Быстрый старт: подходящие чарты и свои треки сразу ранжируются в очередь без поиска.
        if (preferPersonalStart) {
            // A duration of 0 counts as unknown and passes. Personal tracks skip these checks here
            // because `personalPool` applies its own filters.
            val bootstrap = (chartTracks().filter {
                it.source in sources && Wave.matchesTaste(it, profile, tasteArtistKeys) &&
                    accept(it) && (it.durationSeconds == 0L || it.durationSeconds > 35L) &&
                    Wave.recordingKey(it) !in rejected && !Wave.isForeignCulture(it, profile)
            } + personalTracks)
                .filter { Wave.recordingKey(it) !in used }
            // Here `used`, `previous` and radio boosts are not passed. An empty result falls
            // through to the full build instead of failing.
            val seedQueue = Wave.rank(bootstrap, profile.genres, profile.artists, profile.history,
                penalties = profile.penalties, ownedKeys = ownedKeys, limit = limit, mix = true,
                tagAffinity = profile.tagAffinity, likedKeys = profile.likedKeys)
            if (seedQueue.isNotEmpty()) return WaveBuild(seedQueue)
        }
        // Без любимых исполнителей — холодный старт: поиск идёт по жанрам.
        val coldStart = artists.isEmpty()
        // `admit` runs from the radio coroutine and from the search coroutines at the same time.
        // `ready` and the final snapshot lock this same map.
        val catalogTracks = Collections.synchronizedMap(mutableMapOf<String, SongInfo>())
        val eligibleArtists = HashSet<String>()
        // The mutable counter is shared by the lambdas and is only changed under the
        // `catalogTracks` lock.
        val discoveries = Ref.IntRef()
        val dynamicBoosts = ConcurrentHashMap<String, Float>()
        // One deadline covers the whole build, 8 s in fast mode and 24 s otherwise, and it bounds
        // the search budget and the radio wait.
        val deadline = System.nanoTime() + (if (fast) 8_000L else 24_000L) * 1_000_000L
        // Радио от якорных треков (или жанры YouTube Music при холодном старте) идёт
        // параллельно с поиском.
        val anchorJob = CoroutineScope(SupervisorJob() + Dispatchers.Default).async {
            // The radio and cold-start genre results pass through the same `admit` filters as
            // search results.
            val sink: (SongInfo) -> Unit = {
                admit(used, ownedKeys, rejected, profile, catalogTracks,
                    eligibleArtists, discoveries, tasteArtistKeys, it)
            }
            if (coldStart) {
                youtubeGenreTracks(profile, generation, sink)
            } else {
                relatedFromAnchors(profile, owned, generation, if (fast) 10 else 18) { track, _, position ->
                    dynamicBoosts.merge(Wave.recordingKey(track), 1f / (position + 1)) { old, new -> maxOf(old, new) }
                    sink(track)
                }
            }
        }
        try {
            // Связи исполнителей запрашиваются только при продолжении волны.
            val relations = if (previous.isNotEmpty() && "DeezerMusicClient" in sources) {
                // Only the top three favorites are expanded, and only when a previous wave exists
                // and Deezer is selected.
                relatedArtists(artists.take(3))
            } else emptyMap()
            val discoveryMap = Wave.discovery(relations, profile)
            // At most two discovery seeds come from the relations. When none are produced,
            // `catalogSeeds` substitutes one strong-genre query.
            val bridges = Wave.discoverySeeds(relations, discoveryMap, generation, 2)
            val seeds = catalogSeeds(profile, generation, artists, bridges)
            // An empty source set falls back to `DEFAULT_SELECTION` for searching.
            val activeSources = sources.ifEmpty { DEFAULT_SELECTION }

            // При холодном старте YouTube Music не участвует в поиске.
            val searchSources = if (coldStart) activeSources - "YouTubeMusicClient" else activeSources
            if (searchSources.isNotEmpty()) {
                val client = MusicClient(searchSources.toList(), config)
                try {
                    report(if (coldStart) "Волна: подбираем по жанрам" else "Волна: ищем музыку по вашему вкусу")
                    val known = tasteArtists.toList()
                    // `strict` becomes `allowGlobalCatalog` in `keep`, so it is false only on a
                    // cold start.
                    val strict = !coldStart
                    val searchSink: (SongInfo) -> Unit = { admit(
                        avoid = used, ownedKeys = ownedKeys, rejected = rejected, profile = profile,
                        catalogTracks = catalogTracks, eligibleArtists = eligibleArtists,
                        discoveries = discoveries, tasteArtistKeys = tasteArtistKeys, track = it,
                    ) }
                    // Быстрый режим ограничивает поиск шестью секундами.
                    val searchMs = minOf(remainingMs(deadline), if (fast) 6_000L else stageBudgetMs)
                    // `enough` lets the stage stop before its budget once the pool is ready.
                    searchStage(client, seeds, profile, known, strict, notes, sink = searchSink,
                        budget = searchMs, enough = {
                            ready(catalogTracks, coldStart, limit, discoveries, urgent, eligibleArtists, fast, preferPersonalStart)
                        })
                } finally {
                    // Клиент закрывается в фоне, не задерживая сборку.
                    kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch { client.close() }
                }
            }
            // After searching, the code keeps waiting for radio until the job ends, the pool is
            // ready or the deadline passes. A deadline already past gives 0 ms and skips the wait.
            withTimeoutOrNull(remainingMs(deadline)) {
                while (!anchorJob.isCompleted &&
                    !ready(catalogTracks, coldStart, limit, discoveries, urgent, eligibleArtists, fast, preferPersonalStart)) {
                    delay(50)
                }
            }
            // Cancelling asks the radio work to stop before the snapshot is taken; the `finally`
            // block repeats this on error paths.
            anchorJob.cancel()

            // Chart tracks go through `admit` last. Since `admit` uses `putIfAbsent`, they only
            // fill keys not yet taken. The generation seed makes the shuffle order repeatable for
            // the same generation.
            chartTracks()
                .filter { it.source in sources && Wave.matchesTaste(it, profile, tasteArtistKeys) }
                .shuffled(Random(generation.toLong()))
                .forEach { admit(used, ownedKeys, rejected, profile, catalogTracks,
                    eligibleArtists, discoveries, tasteArtistKeys, it) }

            // The snapshot is taken under the map's lock. The foreign-culture and rejected checks
            // run again because personal tracks never passed through `admit`.
            val combined = synchronized(catalogTracks) { catalogTracks.values.toList() }
                .let { it + personalTracks }
                .distinctBy { Wave.recordingKey(it) }
                .filter { !Wave.isForeignCulture(it, profile) && Wave.recordingKey(it) !in rejected }
            notes += "Своих: ${personalTracks.size}, из каталога: ${catalogTracks.size}"

            // This ranking receives `used`, `previous`, the discovery map and the radio boosts,
            // unlike the bootstrap ranking.
            val queue = Wave.rank(combined, profile.genres, profile.artists, profile.history, used,
                profile.penalties, discoveryMap, ownedKeys, previous, limit, mix = true,
                tagAffinity = profile.tagAffinity, likedKeys = profile.likedKeys,
                radioAffinity = dynamicBoosts)
            if (queue.isEmpty()) {
                throw WaveUnavailable("Не удалось подобрать ни одного трека. Попробуйте ещё раз.")
            }
            return WaveBuild(queue, notes)
        } finally {
            // Фоновые задачи радио останавливаются и при ошибке.
            anchorJob.cancel()
        }
    }

    // Readiness is true when `urgent` is set and at least two artists were admitted. In fast mode
    // it is also true once the pool reaches `limit` (preferPersonalStart) or 3×`limit` with at
    // least min(`limit`, 5) artists and a balanced mix. When neither holds, the waits run until
    // the jobs finish or the budget ends.
    private fun ready(
        catalogTracks: MutableMap<String, SongInfo>,
        coldStart: Boolean,
        limit: Int,
        discoveries: Ref.IntRef,
        urgent: () -> Boolean,
        eligibleArtists: MutableSet<String>,
        fast: Boolean,
        preferPersonalStart: Boolean,
    ): Boolean = synchronized(catalogTracks) {
        // Вне холодного старта нужен полный пул и хотя бы пятая часть открытий.
        val balanced = coldStart ||
            (catalogTracks.size >= limit && discoveries.element >= (limit + 4) / 5)
        (urgent() && eligibleArtists.size >= 2) ||
            (fast && catalogTracks.size >= (if (preferPersonalStart) limit else limit * 3) &&
                eligibleArtists.size >= minOf(limit, 5) && balanced)
    }

    // Filters a candidate and, if it passes, stores it and updates the artist and discovery
    // counters. The cheap key checks run before artist parsing.
    private fun admit(
        avoid: Set<String>,
        ownedKeys: Set<String>,
        rejected: Set<String>,
        profile: TasteProfile,
        catalogTracks: MutableMap<String, SongInfo>,
        eligibleArtists: MutableSet<String>,
        discoveries: Ref.IntRef,
        tasteArtistKeys: Set<String>,
        track: SongInfo,
    ) {
        val key = Wave.recordingKey(track)
        // A duration of 0 is treated as unknown and allowed. Known durations of 35 s or less are
        // dropped.
        val durationOk = track.durationSeconds == 0L || track.durationSeconds > 35L
        if (!durationOk || !accept(track) || key in avoid || key in ownedKeys ||
            key in rejected || Wave.isJunk(track)) return
        val trackArtists = Wave.artistNames(track.singers).map { Wave.key(it) }
        // Tracks with no parsed artists are dropped, as is any track where one artist has a
        // penalty of 3 or more.
        if (trackArtists.isEmpty() || trackArtists.any {
            (profile.penalties.artists[it] ?: 0f) >= 3f
        }) return
        if ((profile.penalties.tracks[key] ?: 0f) >= 4f || Wave.isForeignCulture(track, profile)) return
        synchronized(catalogTracks) {
            // The first arrival per key wins. Counters change only for new keys, so the same
            // recording arriving from several sources does not inflate the discovery count.
            if (catalogTracks.putIfAbsent(key, track) == null) {
                // Only the first listed artist is recorded toward the artist counts in `ready`.
                eligibleArtists.add(trackArtists.first())
                // Трек без известных вкусу исполнителей считается открытием.
                if (trackArtists.none { it in tasteArtistKeys }) discoveries.element++
            }
        }
    }

    // This returns 0 once the deadline has passed, never a negative value.
    private fun remainingMs(deadline: Long) = ((deadline - System.nanoTime()) / 1_000_000L).coerceAtLeast(0L)

    /** Радио от якорных треков: похожие треки из YouTube Music, Deezer и SoundCloud
     * передаются в admit вместе с якорем и позицией в выдаче. */
    internal suspend fun relatedFromAnchors(
        profile: TasteProfile,
        owned: List<SongInfo>,
        generation: Int,
        anchorCount: Int,
        admit: (track: SongInfo, anchor: SongInfo, role: Int) -> Unit,
    ) {
        // Returns at once when there are no anchors. `coroutineScope` below waits for every
        // source, so cancelling the caller stops them all.
        val anchors = Wave.radioAnchors(profile, owned, generation, anchorCount)
        if (anchors.isEmpty()) return
        val deezer = "DeezerMusicClient" in sources
        val soundcloud = "SoundCloudMusicClient" in sources
        coroutineScope {
            if ("YouTubeMusicClient" in sources && anchors.isNotEmpty()) {
                launch {
                    val client = YouTubeMusicClient(config)
                    try {
                        // One YouTube Music client serves all anchors one after another, with a
                        // separate timeout per call, so the worst case is anchors × 5 s.
                        anchors.forEach { anchor ->
                            withTimeoutOrNull(sourceTimeoutMs) { client.related(anchor) }.orEmpty()
                                .forEachIndexed { position, track -> admit(track, anchor, position) }
                        }
                    } finally {
                        client.close()
                    }
                }
            }
            anchors.forEach { anchor ->
                if (deezer) {
                    // Deezer uses one client per anchor, and these run in parallel with the
                    // YouTube loop.
                    launch {
                        val client = MusicClient(listOf("DeezerMusicClient"), config)
                        try {
                            withTimeoutOrNull(sourceTimeoutMs) { client.related(anchor) }.orEmpty()
                                .forEachIndexed { position, track -> admit(track, anchor, position) }
                        } finally {
                            client.close()
                        }
                    }
                }
                // SoundCloud radio is requested only for anchors that came from SoundCloud.
                if (soundcloud && anchor.source == "SoundCloudMusicClient") {
                    launch {
                        val client = MusicClient(listOf("SoundCloudMusicClient"), config)
                        try {
                            withTimeoutOrNull(sourceTimeoutMs) { client.related(anchor) }.orEmpty()
                                .forEachIndexed { position, track -> admit(track, anchor, position) }
                        } finally {
                            client.close()
                        }
                    }
                }
            }
        }
    }

    /** Жанровые запросы к YouTube Music; клиент закрывается по завершении. */
    internal suspend fun youtubeGenreTracks(
        profile: TasteProfile,
        generation: Int,
        admit: (SongInfo) -> Unit,
    ) {
        val client = YouTubeMusicClient(config)
        try {
            // `coroutineScope` waits for every query before `finally` runs, so the shared client
            // is not closed while searches still use it.
            coroutineScope {
                Wave.genreSeeds(profile, generation).forEach { seed ->
                    launch {
                        // A timed-out query gives an empty list and contributes nothing.
                        withTimeoutOrNull(queryTimeoutMs) { client.search(seed.query) }.orEmpty().forEach(admit)
                    }
                }
            }
        } finally {
            client.close()
        }
    }

    /** Запросы по любимым исполнителям с суффиксами; после первых двух вставляются запросы
     * открытия. Без любимых исполнителей — только жанровые запросы.
     */
    internal fun catalogSeeds(
        profile: TasteProfile,
        generation: Int,
        favorites: List<String>,
        explore: List<WaveSeed>,
    ): List<WaveSeed> {
        // On a cold start the genre seeds are returned directly and `explore` is ignored.
        if (favorites.isEmpty()) return Wave.genreSeeds(profile, generation)

        val artistSeeds = mutableListOf<WaveSeed>()
        // The loop goes suffix by suffix, not artist by artist. Favorites [A, B] give A, B, A
        // feat, B feat, A remix, and so on.
        listOf("", " feat", " remix", " album").forEach { suffix ->
            favorites.forEach { artist -> artistSeeds.add(WaveSeed(WaveSeedKind.ARTIST, "$artist$suffix", artist)) }
        }
        // Без связей исполнителей — один запрос из заметно любимых жанров.
        val genreDoses = explore.ifEmpty {
            // At most one query is kept, and only from a genre weighted above 0.3.
            Wave.genreSeeds(profile, generation).filter { (profile.genres[it.genre?.id] ?: 0f) > 0.3f }.take(1)
        }
        // With favorites [A, B] and one dose G, the order is A, B, G, A feat, and so on.
        // `distinctBy` keeps the first seed for each repeated query text.
        return (artistSeeds.take(2) + genreDoses + artistSeeds.drop(2)).distinctBy { it.query }
    }

    // The pool is repeatable for the same generation and library size. It returns up to 30 fresh
    // tracks, or recent replays only when no fresh track was found.
    private fun personalPool(
        owned: Map<String, SongInfo>,
        profile: TasteProfile,
        recent: Set<String>,
        rejected: Set<String>,
        generation: Int,
    ): List<SongInfo> {
        val rng = Random(generation * 7_919L + owned.size)
        val fresh = mutableListOf<SongInfo>()
        val replay = mutableListOf<SongInfo>()
        for ((key, track) in owned.entries.shuffled(rng)) {
            if (key in rejected) continue
            // Недавние треки берутся, только пока нет свежих, и не больше 30.
            if (key in recent && (fresh.isNotEmpty() || replay.size >= 30)) continue
            if (track.songName.isNullOrBlank() || track.singers.isNullOrBlank()) continue
            if (Wave.isJunk(track)) continue
            val artistBlocked = Wave.artistNames(track.singers).any {
                (profile.penalties.artists[Wave.key(it)] ?: 0f) >= 3f
            }
            if (artistBlocked) continue
            if (key in recent) replay.add(track) else fresh.add(track)
            // The scan stops at 30 fresh tracks, so large libraries are not scanned in full.
            if (fresh.size >= 30) break
        }
        // Повторы идут в ход, только если свежих треков нет.
        return fresh.ifEmpty { replay }
    }

    // Every seed is started at once, and the permits decide how many run. The stage then waits
    // until all finish, `enough` holds or the budget ends, after which the rest are cancelled.
    private suspend fun searchStage(
        client: MusicClient,
        seeds: List<WaveSeed>,
        profile: TasteProfile,
        knownArtists: List<String>,
        allowGlobalCatalog: Boolean,
        notes: MutableList<String>,
        sink: (SongInfo) -> Unit,
        relaxed: Boolean = false,
        budget: Long = stageBudgetMs,
        enough: () -> Boolean = { false },
    ) {
        if (seeds.isEmpty()) return
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // At most six searches run concurrently, and a job waiting for a permit still counts as
        // active.
        val gate = Semaphore(6)
        // Счётчики для заметки об этапе: ответившие запросы и подошедшие треки.
        val answered = Ref.IntRef()
        val kept = Ref.IntRef()
        val jobs = seeds.map { seed ->
            scope.async {
                gate.withPermit {
                    report(progressLabel(seed))
                    // Results from all sources are flattened. A timeout returns without counting
                    // the query as answered.
                    val songs = withTimeoutOrNull(queryTimeoutMs) { client.search(seed.query).values.flatten() }
                        ?: return@withPermit
                    val matched = songs.filter { keep(it, seed, profile, knownArtists, allowGlobalCatalog, relaxed) }
                    // The `notes` lock guards both counters because several jobs finish
                    // concurrently.
                    synchronized(notes) {
                        answered.element++
                        kept.element += matched.size
                    }
                    // Matched tracks are passed on outside the lock, so `admit` takes only its own
                    // lock.
                    matched.forEach(sink)
                }
            }
        }
        try {
            withTimeoutOrNull(budget) {
                while (jobs.any { it.isActive } && !enough()) delay(50)
            }
        } finally {
            // Cancellation also reaches searches still waiting for a permit.
            scope.cancel()
        }
        synchronized(notes) {
            // The stage is named after the first seed's kind even when kinds are mixed. The early
            // return above ensures a first seed exists.
            notes += "${stageName(seeds.first().kind)}: ${seeds.size} запросов, ответов ${answered.element}, подошло ${kept.element}"
        }
        report(stageName(seeds.first().kind))
    }

    internal fun keep(
        song: SongInfo,
        seed: WaveSeed,
        profile: TasteProfile,
        knownArtists: List<String>,
        allowGlobalCatalog: Boolean,
        relaxed: Boolean,
    ): Boolean {
        // The caller's `accept` filter runs first, and `Wave.acceptsSeedResult` makes the rest of
        // the decision.
        if (!accept(song)) return false
        return Wave.acceptsSeedResult(
            song, seed, profile, knownArtists, allowGlobalCatalog, relaxed,
            GLOBAL_CATALOG,
        )
    }

    internal fun progressLabel(seed: WaveSeed) = when (seed.kind) {
        WaveSeedKind.ARTIST -> "Волна: исполнитель ${seed.artist}"
        // When a genre seed has no genre, the query text is shown instead.
        WaveSeedKind.GENRE -> "Волна: жанр ${seed.genre?.labelRu ?: seed.query}"
        WaveSeedKind.BASE -> "Волна: основа"
    }

    private fun stageName(kind: WaveSeedKind) = when (kind) {
        WaveSeedKind.ARTIST -> "Волна: исполнители"
        WaveSeedKind.GENRE -> "Волна: жанры"
        WaveSeedKind.BASE -> "Волна: основа"
    }

    // Enriches songs with at most 12 in flight, 4 s per song and 8 s in total. Songs not enriched
    // in time keep their original value, and input order is preserved.
    private suspend fun enrichCandidates(candidates: List<SongInfo>): List<SongInfo> {
        val updated = Collections.synchronizedMap(LinkedHashMap<String, SongInfo>())
        val slots = Semaphore(12)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val jobs = candidates.map { song ->
            scope.async {
                slots.withPermit {
                    val enriched = withTimeoutOrNull(enrichItemTimeoutMs) { enrich(song) }
                    // Results are keyed by `key()`, so candidates that share a key also share one
                    // enriched value.
                    if (enriched != null) updated[song.key()] = enriched
                }
            }
        }
        withTimeoutOrNull(enrichBudgetMs) { jobs.awaitAll() }
        // Jobs still pending after the overall budget are cancelled. Their songs fall back to the
        // original in the mapping below.
        jobs.forEach { it.cancel() }
        scope.cancel()
        return candidates.map { updated[it.key()] ?: it }
    }

    // The key is built from the source plus the identifier, or the song name when the identifier
    // is null.
    private fun SongInfo.key() = "$source:${identifier ?: songName}"
}

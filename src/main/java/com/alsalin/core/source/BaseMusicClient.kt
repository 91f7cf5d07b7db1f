/*
 * Provides the shared search flow for one music source, and subclasses supply the source name,
 * search URLs and per-URL parsing. `search` visits each URL in turn through `searchOne` and logs a
 * failing URL without stopping. It then deduplicates the collected songs, filters them and gives
 * them one common work directory. Subclasses can call `addParsedHits` to parse a page's items
 * concurrently, with at most eight parses at a time per instance. The HTTP client is built on
 * first use, and `close` releases it only if it was built.
 */
package com.alsalin.core.source

import com.alsalin.core.model.ArtistIdentity
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.AudioLinkTester
import com.alsalin.core.net.HttpClient
import com.alsalin.core.util.LoggerHandle
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Common search orchestration and shared HTTP clients.
 */
abstract class BaseMusicClient(protected val config: MusicClientConfig) {
    abstract val source: String

    val searchSizePerSource: Int = config.searchSizePerSource
    /**
     * The page size is capped by the per-source size, so a per-source size of 10 and a per-page
     * size of 20 give 10.
     */
    val searchSizePerPage: Int = minOf(config.searchSizePerSource, config.searchSizePerPage)
    val strictLimitSearchSizePerPage: Boolean = config.strictLimitSearchSizePerPage

    protected var searchHeaders: Map<String, String> = config.defaultSearchHeaders
    protected var downloadHeaders: Map<String, String> = config.defaultDownloadHeaders
    protected var parseHeaders: Map<String, String> = config.defaultParseHeaders
    protected var searchCookies: Map<String, String> = config.defaultSearchCookies
    protected var downloadCookies: Map<String, String> = config.defaultDownloadCookies
    protected var parseCookies: Map<String, String> = config.defaultParseCookies

    protected val logger: LoggerHandle get() = config.logger
    /**
     * Being lazy, this reads the abstract `source` only after the subclass is constructed. The
     * client always takes the config's default search headers and cookies, not later changes to
     * the fields above.
     */
    private val httpSession: Lazy<HttpClient> = lazy {
        HttpClient(
            logger = config.logger,
            retries = config.maxRetries,
            reuseSession = config.maintainSession,
            headers = config.defaultSearchHeaders,
            cookies = config.defaultSearchCookies,
            enforceCloudflareCooldown = source != "QobuzMusicClient",
        )
    }
    protected val http: HttpClient get() = httpSession.value
    protected val audioLinkTester = AudioLinkTester()
    /**
     * One semaphore per client instance, so concurrent `addParsedHits` calls on the same client
     * share these eight permits.
     */
    protected val probeLimit = Semaphore(8)

    suspend fun search(
        keyword: String,
        rule: Map<String, String> = emptyMap(),
        progress: SearchProgress = NoSearchProgress,
    ): List<SongInfo> {
        logger.info("Start to search music files using $source.")
        val searchUrls = constructSearchUrls(keyword = keyword, rule = rule)
        val searchSongs = mutableListOf<SongInfo>()
        progress.onSourceTask(source, "$source.search >>> 0/${searchUrls.size} URLs", 0, searchUrls.size)
        progress.onOverall(0, searchUrls.size, "Search From Sources")
        // URLs run one after another, and progress advances after each one, whether it succeeded
        // or failed.
        for ((idx, searchUrl) in searchUrls.withIndex()) {
            try {
                searchOne(keyword = keyword, searchUrl = searchUrl, results = searchSongs, progress = progress)
            } catch (err: Throwable) {
                // Because the catch takes every `Throwable`, this rethrows if the coroutine was
                // cancelled, so cancellation is not logged and ignored like an ordinary error.
                currentCoroutineContext().ensureActive()
                logger.error("$source._search >>> $keyword (Error: ${err.message})")
            }
            progress.onSourceTask(source, "$source.search >>> ${idx + 1}/${searchUrls.size} URLs", idx + 1, searchUrls.size)
            progress.onOverall(idx + 1, searchUrls.size, "Search From Sources")
        }
        // Deduplication runs before filtering, so the first copy of a song is the one kept, and it
        // is then either accepted or dropped.
        var unique = removeDuplicates(searchSongs)
        // One timestamped directory is computed per call, so every returned song shares it.
        val workDir = constructUniqueWorkDir(keyword)
        unique = unique
            .filter { acceptsSearchResult(it) }
            .map { it.copy(workDir = workDir) }
        logger.info("Finished searching from $source. valid items: ${unique.size}.")
        return unique
    }

    protected abstract suspend fun searchOne(
        keyword: String,
        searchUrl: String,
        results: MutableList<SongInfo>,
        progress: SearchProgress,
    )

    protected open fun acceptsSearchResult(song: SongInfo): Boolean = song.hasValidDownloadUrl

    protected abstract fun constructSearchUrls(keyword: String, rule: Map<String, String>): List<String>

    fun constructUniqueWorkDir(keyword: String): String {
        val timestamp = run {
            val fmt = java.text.SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", java.util.Locale.US)
            fmt.format(java.util.Date())
        }
        val safeKeyword = com.alsalin.core.model.PathUtils.sanitizeFileName(keyword)
        return "${config.workDir}/$source/$timestamp $safeKeyword"
    }

    /**
     * Turns one search page's [items] into tracks with [parse], in parallel under [probeLimit], and adds
     * them to [results] in page order; items that throw are logged and dropped. Stops at the page limit.
     */
    protected suspend fun <T> addParsedHits(
        items: List<T>,
        results: MutableList<SongInfo>,
        progress: SearchProgress,
        parse: suspend (T) -> SongInfo?
    ) {
        // `awaitAll` returns results in item order, not completion order, and parses that yielded
        // null or threw are removed by `filterNotNull`.
        coroutineScope {
            items.mapIndexed { index, item ->
                async {
                    probeLimit.withPermit {
                        progress.onSourceTask(source, "$source._search >>> ${index + 1}/${items.size} results", index + 1, items.size)
                        runCatching { parse(item) }
                            .onFailure { logger.error("$source._search >>> ${it.message}") }
                            .getOrNull()
                    }
                }
            }.awaitAll().filterNotNull()
        }.forEach { track ->
            results.add(track)
            // This `return` leaves `addParsedHits` entirely. The check counts everything already
            // in `results`, so with a limit of 10 and 8 earlier results, a page of 5 adds only 2.
            if (strictLimitSearchSizePerPage && results.size >= searchSizePerPage) return
        }
    }

    protected fun removeDuplicates(items: List<SongInfo>): List<SongInfo> {
        // Songs without an identifier are compared by source, name and singers, so two such
        // entries with equal values collapse into one.
        return items.distinctBy { it.identifier ?: "${it.source}:${it.songName}:${it.singers}" }
    }

    open suspend fun searchArtist(name: String, progress: SearchProgress = NoSearchProgress): List<SongInfo> {
        return search(name, progress = progress)
            .filter { ArtistIdentity.matches(it, name) }
    }

    /**
     * Songs only for [keyword]. Sources whose search can also return other kinds of items (such
     * as music videos) narrow it; for the others it is the plain [search].
     */
    open suspend fun searchSongs(keyword: String): List<SongInfo> = search(keyword)

    /**
     * A copy of [song] with a fresh download URL, since stream links expire, or null. This default
     * searches the song's artist and title again and takes the hit with the same identifier;
     * sources that can look a track up by its identifier do that instead.
     */
    open suspend fun getDownloadUrl(song: SongInfo): SongInfo? {
        // A missing or blank identifier gives null, because a re-searched hit could not be matched
        // without it.
        val id = song.identifier?.takeIf { it.isNotBlank() } ?: return null
        val query = listOfNotNull(song.singers, song.songName).joinToString(" ").trim()
        // With neither singers nor a song name there is nothing to search for.
        if (query.isEmpty()) return null
        // The fresh hit keeps its own lyric if it has one, otherwise the old song's lyric, and it
        // always takes the old song's work directory.
        return search(query).firstOrNull { it.identifier == id }
            ?.let { it.copy(lyric = it.lyric ?: song.lyric, workDir = song.workDir) }
    }

    /** Tracks this source considers related to [song]; none by default. */
    open suspend fun related(song: SongInfo): List<SongInfo> = emptyList()

    open suspend fun searchCollections(query: String, kind: CollectionKind, limit: Int = 12): List<MusicCollection> = emptyList()

    open suspend fun collectionTracks(collection: MusicCollection): List<SongInfo> = emptyList()

    @Throws(InterruptedException::class)
    open fun parsePlaylist(playlistUrl: String): List<SongInfo> {
        // This base always throws, so only sources that override it support playlists.
        throw UnsupportedOperationException("Not supported now to parse playlist from $source")
    }

    protected open fun autoSetProxies(): Map<String, String> = emptyMap()

    open suspend fun chartTracks(): List<SongInfo> = emptyList()

    open fun close() {
        // Checking `isInitialized` avoids building a client just to close it.
        if (httpSession.isInitialized()) http.close()
        audioLinkTester.close()
    }
}

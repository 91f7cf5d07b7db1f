/*
 * MusicClient sends each request to the per-source BaseMusicClient instances that init builds once
 * from MusicClientRegistry. search and searchCollections run every source at once on the shared
 * BLOCKING pool, inside a SupervisorJob scope, so one failing source does not cancel the others. A
 * failure or timeout becomes an empty list for that source. parsePlaylist and related instead call
 * sources one after another in musicSources order. close releases every source client but leaves
 * the companion's thread pool running, since all instances share it.
 */
package com.alsalin.core.source

import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.SongDownloader
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Клиент работы с музыкальными источниками.
 */
class MusicClient(
    musicSources: List<String> = DEFAULT_MUSIC_SOURCES,
    private val baseConfig: MusicClientConfig = MusicClientConfig()
) {
    val musicSources: List<String>
    private val clients: Map<String, BaseMusicClient>

    init {
        // distinct keeps the first occurrence and its order, and unregistered names are dropped.
        // For example, ["a", "a", "x"] with only "a" registered gives ["a"]. If nothing survives,
        // the defaults are used, filtered against the registry again.
        var sources = musicSources.distinct().filter { it in MusicClientRegistry.registeredModules }
        if (sources.isEmpty()) {
            sources = DEFAULT_MUSIC_SOURCES.filter { it in MusicClientRegistry.registeredModules }
        }
        this.musicSources = sources
        // Each client gets its own config, which the registry derives from baseConfig for that
        // source.
        clients = this.musicSources.associateWith { source ->
            MusicClientRegistry.require(source, MusicClientRegistry.configFor(source, baseConfig))
        }
    }

    /**
     * Ищет во всех источниках параллельно; источник, не ответивший за [timeoutMs],
     * даёт пустой список.
     */
    suspend fun search(
        keyword: String,
        progress: SearchProgress = NoSearchProgress,
        timeoutMs: Long = DEFAULT_SOURCE_TIMEOUT_MS,
        artistOnly: Boolean = false,
        onSourceResult: ((String, List<SongInfo>) -> Unit)? = null
    ): Map<String, List<SongInfo>> = withContext(Dispatchers.Default) {
        // This scope has no parent job, so cancelling the caller does not reach these coroutines
        // on its own; the finally block cancels them explicitly.
        val searchScope = CoroutineScope(SupervisorJob() + BLOCKING)
        val searches = musicSources.associateWith { source ->
            searchScope.async {
                val client = clients[source] ?: return@async emptyList()
                // Any thrown error is logged and turned into an empty list, so awaitAll below
                // never fails because of one source.
                runCatching {
                    if (artistOnly) {
                        client.searchArtist(keyword, progress = progress)
                    } else {
                        client.search(keyword = keyword, progress = progress)
                    }
                }.onFailure { error ->
                    baseConfig.logger.error("MusicClient.$source.search >>> $keyword (Error: ${error.message})")
                }.getOrDefault(emptyList())
            }
        }


        try {
            // A second coroutine per source lets every timeout run at the same time. The timeout
            // covers only the await, so a slow search keeps running until the finally block
            // cancels it. With timeoutMs 30000, a source answering at 31 s is logged and reported
            // as empty.
            val finishedSearches = searches.map { (source, search) ->
                searchScope.async {
                    val songInfos = withTimeoutOrNull(timeoutMs) { search.await() }
                        ?: emptyList<SongInfo>().also {
                            baseConfig.logger.error(
                                "MusicClient.$source.search >>> $keyword (Error: timeout after ${timeoutMs}ms)"
                            )
                        }
                    // onSourceResult fires as each source finishes, possibly from several pool
                    // threads at once. The returned map still follows musicSources order.
                    onSourceResult?.invoke(source, songInfos)
                    source to songInfos
                }
            }
            finishedSearches.awaitAll().toMap()
        } finally {
            // This runs on success, error or caller cancellation, stopping searches that outlived
            // their timeout.
            searches.values.forEach { it.cancel() }
            searchScope.cancel()
        }
    }

    suspend fun searchCollections(
        keyword: String,
        kind: CollectionKind,
        sourceTimeoutMs: Long = DEFAULT_SOURCE_TIMEOUT_MS,
        onSourceResult: ((String, List<MusicCollection>) -> Unit)? = null
    ): Map<String, List<MusicCollection>> = withContext(Dispatchers.Default) {
        val collectionScope = CoroutineScope(SupervisorJob() + BLOCKING)
        try {
        musicSources.map { source ->
            collectionScope.async {
            // The inner search is a child of the per-source coroutine, so cancelling it after the
            // wait stops a search that timed out. Unlike search, timeouts here are not logged.
            val search = async {
                runCatching {
                    clients[source]?.searchCollections(keyword, kind).orEmpty()
                }.onFailure { error ->
                    baseConfig.logger.error("MusicClient.$source.collections >>> $keyword (${error.message})")
                }.getOrDefault(emptyList())
            }
            val items = withTimeoutOrNull(sourceTimeoutMs) { search.await() }.orEmpty()
            search.cancel()
            onSourceResult?.invoke(source, items)
            source to items
            }
        }.awaitAll().toMap()
        } finally {
            collectionScope.cancel()
        }
    }

    /**
     * A timeout yields null and an error yields the default, so both end as an empty list.
     */
    suspend fun collectionTracks(collection: MusicCollection, timeoutMs: Long = 25_000L): List<SongInfo> = withContext(BLOCKING) {
        val client = clients[collection.source] ?: return@withContext emptyList()
        withTimeoutOrNull(timeoutMs) {
            runCatching { client.collectionTracks(collection) }.getOrDefault(emptyList())
        }.orEmpty()
    }

    /**
     * The first source that returns a non-empty list wins, and errors count as empty. Sources are
     * tried in turn, so the waits add up.
     */
    suspend fun parsePlaylist(playlistUrl: String): List<SongInfo> = withContext(Dispatchers.IO) {
        for (source in musicSources) {
            val client = clients[source] ?: continue
            val songInfos = runCatching { client.parsePlaylist(playlistUrl) }.getOrDefault(emptyList())
            if (songInfos.isNotEmpty()) return@withContext songInfos
        }
        emptyList()
    }

    suspend fun download(song: SongInfo): File = withContext(Dispatchers.IO) {
        // For YouTube Music the audio stream is resolved first. Its extension and URL replace the
        // song's, and its headers are combined with the song's own.
        val downloadSong = if (song.source == "YouTubeMusicClient") {
            val client = clients[song.source] as? YouTubeMusicClient
                ?: throw IOException("Источник YouTube Music недоступен")
            val stream = client.resolveAudio(song)
                ?: throw IOException("Не удалось получить аудио YouTube Music для скачивания")
            song.copy(
                ext = stream.extension,
                downloadUrl = stream.url,
                downloadHeaders = stream.headers + song.downloadHeaders
            )
        } else song
        // workDir is always overridden with the configured one, and a new downloader is made for
        // each call.
        SongDownloader(baseConfig).download(downloadSong.copy(workDir = baseConfig.workDir))
    }

    /**
     * Tracks related to [anchor] from every source of this client, in source order; a source
     * that fails adds nothing.
     */
    suspend fun related(anchor: SongInfo): List<SongInfo> = withContext(BLOCKING) {
        // Sources are queried one at a time, and their results are concatenated in source order.
        musicSources.flatMap { source ->
            runCatching { clients[source]?.related(anchor).orEmpty() }.onFailure { error ->
                baseConfig.logger.error("MusicClient.$source.related >>> ${anchor.songName} (${error.message})")
            }.getOrDefault(emptyList())
        }
    }

    /**
     * [song] with a fresh download URL from its own source, or null when that source is not
     * part of this client or gives nothing.
     */
    suspend fun refreshTrack(song: SongInfo): SongInfo? = withContext(BLOCKING) {
        val client = clients[song.source] ?: return@withContext null
        // A result without a valid download URL becomes null. Errors from getDownloadUrl are not
        // caught here.
        client.getDownloadUrl(song)?.takeIf { it.hasValidDownloadUrl }
    }

    fun close() {
        clients.values.forEach(BaseMusicClient::close)
    }

    companion object {
        /**
         * The cached pool adds threads on demand. They are daemon threads, so they do not keep the
         * JVM alive.
         */
        private val BLOCKING: ExecutorCoroutineDispatcher = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "alsalin-search").apply { isDaemon = true }
        }.asCoroutineDispatcher()
        const val DEFAULT_SOURCE_TIMEOUT_MS = 30_000L
        /**
         * This is a copy of the registry taken when the companion is initialised; modules
         * registered later are not in it.
         */
        val DEFAULT_MUSIC_SOURCES = MusicClientRegistry.registeredModules.toList()
        val LOSSLESS_QUALITY_DEFINITIONS = setOf("flac", "wav", "alac", "ape", "wv", "tta", "dsf", "dff")
    }
}

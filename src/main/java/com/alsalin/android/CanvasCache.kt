/*
 * Creates one shared disk cache on first use and wraps a media data source factory so reads go
 * through it. Callers use wrap, which runs init on the IO dispatcher, then falls back to the bare
 * upstream factory if no cache exists.
 */
package com.alsalin.android

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Disk LRU cache for canvas videos, wrapped around an upstream data source.
 */
object CanvasCache {
    /**
     * 150 MiB (157,286,400 bytes); least recently used entries are evicted beyond this.
     */
    private const val LIMIT_BYTES = 150L * 1024 * 1024
    private var cache: SimpleCache? = null

    @Synchronized
    internal fun init(context: Context) {
        if (cache != null) return
        // A failed construction leaves cache null, so the next init tries again.
        cache = runCatching {
            SimpleCache(
                File(context.cacheDir, "canvas"),
                LeastRecentlyUsedCacheEvictor(LIMIT_BYTES),
                StandaloneDatabaseProvider(context),
            )
        }.getOrNull()
    }

    suspend fun wrap(context: Context, upstream: DataSource.Factory): DataSource.Factory {
        withContext(Dispatchers.IO) { init(context.applicationContext) }
        val mediaCache = cache ?: return upstream
        // On a cache error, reads bypass the cache and go to upstream.
        return CacheDataSource.Factory()
            .setCache(mediaCache)
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }
}

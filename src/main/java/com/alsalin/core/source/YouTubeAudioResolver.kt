package com.alsalin.core.source

import com.alsalin.core.util.JsonUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.ByteString.Companion.decodeBase64
import java.io.Closeable
import java.io.IOException
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resolves a YouTube video id into a direct audio download URL.
 *
 * Two providers are tried:
 *
 * 1. cnv.cx (when enabled) as the primary provider, requesting mp3 at 320 kbit/s and polling
 *    its progress URL until a download URL appears.
 *
 * 2. thetacloud as the fallback provider, whose result we read from `downloadURL`, or
 *    `redirectURL` to `downloadURL`.
 *
 * Returns a full URL or null.
 */
internal class YouTubeAudioResolver(
    private val homeUrl: HttpUrl = "https://mp3juice.sc/".toHttpUrl(),
    private val authUrl: HttpUrl = "https://theta.thetacloud.org/api/v1/auth".toHttpUrl(),
    private val initUrl: HttpUrl = "https://theta.thetacloud.org/api/v1/init".toHttpUrl(),
    private val y2mateKeyUrl: HttpUrl = "https://cnv.cx/v2/sanity/key".toHttpUrl(),
    private val y2mateConverterUrl: HttpUrl = "https://cnv.cx/v2/converter".toHttpUrl(),
    private val y2mateEnabled: Boolean = true,
    /**
     * Host policy for download URLs returned by the providers; URLs it rejects are discarded.
     * Defaults to [DEFAULT_ALLOW].
     */
    private val allowUrl: (HttpUrl) -> Boolean = DEFAULT_ALLOW,
) : Closeable {

    private val http: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(30, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** Returns a direct stream URL for [videoId], or null if everything is unavailable. */
    suspend fun resolve(videoId: String): String? {
        if (!VIDEO_ID.matches(videoId)) return null
        cachedUrl(videoId)?.let { return it }
        val url = try {
            resolveOnce(videoId)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            null
        }
        if (url != null) {
            synchronized(URL_CACHE) {
                if (URL_CACHE.size >= 100) URL_CACHE.clear()
                URL_CACHE[videoId] = CachedUrl(url, System.currentTimeMillis())
            }
        }
        return url
    }

    private fun cachedUrl(videoId: String): String? = synchronized(URL_CACHE) {
        val c = URL_CACHE[videoId] ?: return null
        if (System.currentTimeMillis() - c.at < URL_TTL_MS) c.url else { URL_CACHE.remove(videoId); null }
    }

    private suspend fun resolveOnce(videoId: String): String? {
        if (y2mateEnabled) {
            val highQuality = try {
                resolveY2Mate(videoId)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                null
            }
            highQuality?.let { return it }
        }
        var apiKey = cachedApiKey ?: scrapeApiKey()?.also { cachedApiKey = it } ?: return null
        val authed = auth(apiKey) ?: run {
            // The site may have rotated the apiKey; fetch again once and retry.
            cachedApiKey = null
            apiKey = scrapeApiKey() ?: return null
            cachedApiKey = apiKey
            auth(apiKey) ?: return null
        }
        val init = getJson(
            initUrl.newBuilder().addQueryParameter("_", System.currentTimeMillis().toString()).build(),
            authed.headers,
        ) ?: return null
        val convertBase = JsonUtil.str(init, "convertURL")?.toHttpUrlOrNull() ?: return null
        val convert = getJson(
            convertBase.newBuilder()
                .addQueryParameter("v", videoId)
                .addQueryParameter("f", "mp3")
                .addQueryParameter("_", (System.currentTimeMillis() / 1000).toString())
                .build(),
            authed.headers,
        ) ?: return null
        // When thetacloud is ready, it returns downloadURL directly.
        JsonUtil.str(convert, "downloadURL")?.toHttpUrlOrNull()?.takeIf(allowUrl)?.let { return it.toString() }
        // Otherwise follow redirectURL, and return the downloadURL in that response.
        val redirect = getJson(
            JsonUtil.str(convert, "redirectURL")?.toHttpUrlOrNull() ?: return null, authed.headers,
        ) ?: return null
        val dl = JsonUtil.str(redirect, "downloadURL")?.toHttpUrlOrNull() ?: return null
        return dl.takeIf(allowUrl)?.toString()
    }

    private suspend fun resolveY2Mate(videoId: String): String? {
        val key = getJson(y2mateKeyUrl.newBuilder().addQueryParameter("id", videoId).build(), y2mateHeaders())
            ?.let { JsonUtil.str(it, "key") }
            ?.takeIf { it.isNotBlank() }
            ?: return null
        val form = FormBody.Builder()
            .add("link", "https://youtu.be/$videoId")
            .add("format", "mp3")
            .add("audioBitrate", "320")
            .add("videoQuality", "720")
            .add("filenameStyle", "pretty")
            .add("vCodec", "h264")
            .build()
        val headers = y2mateHeaders() + mapOf("key" to key)
        var body = JsonUtil.parseObject(postText(y2mateConverterUrl, form, headers)) ?: return null
        y2mateDownloadUrl(body)?.let { return it }
        val progressUrl = JsonUtil.str(body, "progressURL")?.toHttpUrlOrNull() ?: return null

        repeat(60) {
            delay(1_000)
            body = getJson(progressUrl, headers) ?: return null
            y2mateDownloadUrl(body)?.let { return it }
            if ((JsonUtil.long_(body, "error") ?: 0L) > 0L) return null
        }
        return null
    }

    private fun y2mateDownloadUrl(body: JsonObject): String? {
        val raw = JsonUtil.str(body, "downloadURL")?.takeIf { it.isNotBlank() }
            ?: JsonUtil.str(body, "url")?.takeIf { it.isNotBlank() }
            ?: return null
        val url = raw.replace("/tunnel?", "/tunnel/?").toHttpUrlOrNull() ?: return null
        return url.takeIf(allowUrl)?.toString()
    }

    private suspend fun auth(apiKey: String): Auth? {
        val authResp = getJson(
            authUrl.newBuilder()
                .addQueryParameter("api_key", apiKey)
                .addQueryParameter("_", System.currentTimeMillis().toString())
                .build(),
            baseHeaders(),
        ) ?: return null
        // err != 0 means auth failed app-level, and key is returned at top level as the bearer token.
        if ((JsonUtil.long_(authResp, "err") ?: 0L) != 0L) return null
        val token = JsonUtil.str(authResp, "key")?.takeIf { it.isNotBlank() } ?: return null
        return Auth(baseHeaders() + mapOf("Authorization" to "Bearer $token"))
    }

    /** Scrapes the API key from the homepage, from `decodeKey('...')` or `var apiKey = '...'`. */
    private suspend fun scrapeApiKey(): String? {
        val html = getText(homeUrl, baseHeaders()) ?: return null
        // decodeKey carries base64(reverse(apiKey)); otherwise fall back to a plain `var apiKey = "..."`.
        Regex("""decodeKey\(\s*['"]([^'"]+)['"]\s*\)""").find(html)?.groupValues?.get(1)?.let { scrambled ->
            val decoded = scrambled.reversed().decodeBase64()?.utf8()?.trim()
            return decoded?.takeIf { it.isNotBlank() }
        }
        return Regex("""var\s+apiKey\s*=\s*['"]([^'"]+)['"]""").find(html)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
    }

    private suspend fun getJson(url: HttpUrl, headers: Map<String, String>): JsonObject? =
        JsonUtil.parseObject(getText(url, headers))

    private suspend fun getText(url: HttpUrl, headers: Map<String, String>): String? =
        execute(Request.Builder().url(url).get().apply { headers.forEach { (k, v) -> header(k, v) } }.build())

    private suspend fun postText(url: HttpUrl, body: FormBody, headers: Map<String, String>): String? =
        execute(Request.Builder().url(url).post(body).apply { headers.forEach { (k, v) -> header(k, v) } }.build())

    // Non-2xx responses fail with IOException; an unreadable body yields null.
    private suspend fun execute(request: Request): String? {
        val call = http.newCall(request)
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(c: Call, e: IOException) = cont.resumeWithException(e)
                override fun onResponse(c: Call, r: Response) {
                    val text = runCatching { r.use { it.body?.string() } }.getOrNull()
                    if (!r.isSuccessful) cont.resumeWithException(IOException("YouTube resolver: HTTP ${r.code}"))
                    else cont.resume(text)
                }
            })
        }
    }

    override fun close() {
        http.dispatcher.cancelAll()
        http.connectionPool.evictAll()
        http.dispatcher.executorService.shutdown()
    }

    private data class Auth(val headers: Map<String, String>)

    private data class CachedUrl(val url: String, val at: Long)

    companion object {
        private val VIDEO_ID = Regex("""[A-Za-z0-9_-]{11}""")

        // API key scraped from the homepage, shared across instances until auth rejects it.
        @Volatile private var cachedApiKey: String? = null

        private val URL_CACHE = LinkedHashMap<String, CachedUrl>()
        private const val URL_TTL_MS = 10 * 60 * 1000L

        // Clears process-wide resolver state.
        internal fun clearCache() {
            cachedApiKey = null
            synchronized(URL_CACHE) { URL_CACHE.clear() }
        }

        private val DEFAULT_ALLOW: (HttpUrl) -> Boolean = { url ->
            url.isHttps && (
                url.host.endsWith(".thetacloud.org") ||
                    url.host.endsWith(".mp3juice.sc") ||
                    url.host.endsWith(".yt-dl.click")
                )
        }

        // Browser-like headers sent to the homepage and thetacloud endpoints.
        private fun baseHeaders(): Map<String, String> = mapOf(
            "User-Agent" to USER_AGENT,
            "Referer" to "https://mp3juice.sc/",
            "Origin" to "https://mp3juice.sc",
        )

        private fun y2mateHeaders(): Map<String, String> = mapOf(
            "User-Agent" to USER_AGENT,
            "Referer" to "https://frame.y2meta-uk.com/",
            "Origin" to "https://frame.y2meta-uk.com",
        )

        private const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    }
}

package com.alsalin.core.net

import com.alsalin.core.util.LoggerHandle
import java.io.IOException
import java.net.Inet6Address
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Dns
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * A small, synchronous OkHttp wrapper providing the features the platform modules
 * rely on: error-tolerant retries, an optional persistent cookie session with
 * default headers/cookies, and convenience request helpers.
 *
 * @param reuseConnections When true, build on a single shared [OkHttpClient]
 *   (and its connection pool) across every instance, so hosts are reached over
 *   keep-alive connections instead of a fresh TCP/TLS handshake per instance.
 * @param connectTimeoutSeconds Connect timeout; the other timeouts use [timeoutSeconds].
 * @param followRedirects Follow redirects, including between http and https.
 * @param preferIpv6 Try a host's IPv6 addresses before its IPv4 ones.
 * @param enforceCloudflareCooldown After a Cloudflare rate-limit answer (429/503) from a host,
 *   wait out its cooldown (Retry-After, else [CLOUDFLARE_COOLDOWN_MS]) before the next request
 *   to that host from any client that enforces it.
 */
class HttpClient(
    private val logger: LoggerHandle = LoggerHandle.SILENT,
    private val retries: Int = 3,
    private val reuseSession: Boolean = false,
    headers: Map<String, String> = emptyMap(),
    cookies: Map<String, String> = emptyMap(),
    timeoutSeconds: Long = 20L,
    private val reuseConnections: Boolean = false,
    connectTimeoutSeconds: Long = timeoutSeconds,
    followRedirects: Boolean = true,
    preferIpv6: Boolean = false,
    private val enforceCloudflareCooldown: Boolean = false,
) {

    /** Headers applied to every request. */
    var headers: Map<String, String> = headers
        private set

    /** Cookies seeded into the session for every request. */
    var cookies: Map<String, String> = cookies
        private set

    private val cookieJar = MemoryCookieJar()

    /**
     * newBuilder shares the shared pool, but the timeouts and cookie jar stay per instance. The
     * call timeout of 20 + 5 = 25 seconds bounds a whole call.
     */
    private val client: OkHttpClient = (
        if (reuseConnections) sharedTransport.newBuilder() else OkHttpClient.Builder()
    )
        .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
        .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .callTimeout(maxOf(timeoutSeconds, connectTimeoutSeconds) + 5, TimeUnit.SECONDS)
        .followRedirects(followRedirects)
        .followSslRedirects(followRedirects)
        .apply {
            if (preferIpv6) dns { host -> Dns.SYSTEM.lookup(host).sortedBy { it !is Inet6Address } }
        }
        .cookieJar(cookieJar)
        // Recover from stale pooled connections; execute() turns any
        // failure into a null response rather than throwing.
        .retryOnConnectionFailure(true)
        .build()

    /** Per-app [Proxy] override, used by every HttpClient. Null = honour the JVM
     *  default (typically a direct connection). Applied per-request, so it takes
     *  effect for clients created before the value is assigned. */
    companion object {
        // Volatile so a proxy set on one thread is seen by requests on others.
        @Volatile private var applicationProxy: Proxy? = null

        /** Sets (or with null clears) the proxy every HttpClient uses from its next request on. */
        fun setApplicationProxy(proxy: Proxy?) {
            applicationProxy = proxy
        }

        /** Default wait after a Cloudflare rate-limit answer without a Retry-After header. */
        private const val CLOUDFLARE_COOLDOWN_MS = 5_000L
        private const val MAX_COOLDOWN_MS = 30_000L

        /** Host → time (ms) before which enforcing clients send it nothing. */
        private val cooldownUntil = java.util.concurrent.ConcurrentHashMap<String, Long>()

        /** Shared transport backing every `reuseConnections` client: a single
         *  connection pool so hosts are reused across instances like a session. */
        private val sharedTransport = OkHttpClient()

        /** Statuses treated as a final answer over a reused connection. */
        private val CLIENT_ERROR_CODES = setOf(400, 404, 405, 410, 422)
    }

    @Volatile private var proxiedClient: OkHttpClient? = null
    private fun transport(): OkHttpClient {
        val proxy = applicationProxy ?: return client
        // The proxied client is rebuilt only when the proxy differs from the cached one, and it
        // keeps this client's settings.
        return proxiedClient?.takeIf { it.proxy == proxy }
            ?: client.newBuilder().proxy(proxy).build().also { proxiedClient = it }
    }

    fun updateHeaders(extra: Map<String, String>) {
        // Keys in extra override existing ones; the map is replaced rather than mutated.
        headers = headers + extra
    }

    fun updateCookies(extra: Map<String, String>) {
        cookies = cookies + extra
        extra.forEach { (k, v) -> cookieJar.putAll(mapOf(k to v)) }
    }

    /** GET with optional query params, optional forced headers, and a log tag. */
    fun get(
        url: String,
        params: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        tag: String = "get",
    ): Response? = execute("GET", url, params, null, headers, tag)

    /** Plain GET by URL with the given headers — returns the bare [Response]
     *  (or null on I/O error), without retries or the default headers. */
    internal fun getResponse(url: String, extraHeaders: Map<String, String>): Response? = try {
        // Unlike execute: no default headers, no cookie map header and a single attempt. Jar
        // cookies still apply.
        transport().newCall(Request.Builder().url(url).apply {
            for ((k, v) in extraHeaders) header(k, v)
        }.build()).execute()
    } catch (_: IOException) { null }

    /** POST an application/x-www-form-urlencoded body. */
    fun postForm(
        url: String,
        form: Map<String, String>,
        headers: Map<String, String> = emptyMap(),
        tag: String = "post",
    ): Response? {
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        return execute("POST", url, emptyMap(), body, headers, tag)
    }

    /** POST a JSON body. */
    fun postJson(
        url: String,
        json: String,
        headers: Map<String, String> = emptyMap(),
        tag: String = "post",
    ): Response? {
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        return execute("POST", url, emptyMap(), body, headers, tag)
    }

    /** HEAD — returns only status/headers (e.g. a [Response.request] URL after redirects), no body. */
    fun head(url: String, headers: Map<String, String> = emptyMap(), tag: String = "head"): Response? =
        execute("HEAD", url, emptyMap(), null, headers, tag)

    /** POST a raw byte body with an explicit media type. */
    fun postBytes(
        url: String,
        bytes: ByteArray,
        contentType: String,
        headers: Map<String, String> = emptyMap(),
        tag: String = "post",
    ): Response? = execute("POST", url, emptyMap(),
        bytes.toRequestBody(contentType.toMediaTypeOrNull()), headers, tag)

    private fun execute(
        method: String,
        url: String,
        query: Map<String, String>,
        body: RequestBody?,
        extraHeaders: Map<String, String>,
        tag: String,
    ): Response? {
        var lastError: Throwable? = null
        // retries counts total attempts, not extra ones: 3 gives three tries, and 0 or a
        // negative value still makes one.
        val attempts = retries.coerceAtLeast(1)
        // repeat is inline, so each return inside it leaves execute directly.
        repeat(attempts) { attempt ->
            if (!reuseSession && attempt > 0) {
                // Without a persistent session, retries drop the cookies held by the jar;
                // the [cookies] map is still sent as a header.
                cookieJar.clearTransient()
            }

            // A URL that does not parse fails at once, with no log line and no retry.
            val httpUrl = buildUrl(url, query) ?: return null
            val request = Request.Builder().url(httpUrl).apply {
                headers.forEach { (k, v) -> header(k, v) }
                // These come after the defaults, and header() replaces, so a caller's value wins
                // over a default of the same name.
                extraHeaders.forEach { (k, v) -> header(k, v) }
                // The map is sent only when the caller gave no Cookie header of its own, in any
                // case; {a=1, b=2} becomes "a=1; b=2".
                if (cookies.isNotEmpty() && extraHeaders.keys.none { it.equals("Cookie", true) }) {
                    header("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
                }
                // Any other method string leaves the builder's default GET; a POST with no body
                // gets an empty form.
                when (method) {
                    "GET" -> get()
                    "HEAD" -> head()
                    "POST" -> post(body ?: FormBody.Builder().build())
                }
            }.build()

            if (enforceCloudflareCooldown) awaitCooldown(httpUrl.host)
            val response = try {
                transport().newCall(request).execute()
            } catch (e: Throwable) {
                logger.error("HttpClient.$tag >>> $url (Error: ${e.message})")
                lastError = e
                null
            }
            if (response != null) {
                // A 2xx response is handed back open; the caller must close it.
                if (response.isSuccessful) return response
                // The listed client errors are final over a reused connection, so fail
                // fast instead of retrying.
                logger.error("HttpClient.$tag >>> $url (Error: HTTP ${response.code})")
                if (enforceCloudflareCooldown) noteCloudflare(response)
                // Closed before retrying so its connection is released.
                response.close()
                if (reuseConnections && response.code in CLIENT_ERROR_CODES) return null
            }
        }
        // Logged only when an attempt threw; runs of HTTP errors leave only the per-attempt lines.
        lastError?.let { logger.error("HttpClient.$tag >>> $url exhausted $retries retries (${it.message})") }
        return null
    }

    private fun awaitCooldown(host: String) {
        val wait = (cooldownUntil[host] ?: return) - System.currentTimeMillis()
        if (wait > 0) Thread.sleep(wait) else cooldownUntil.remove(host)
    }

    /** Records a cooldown for the host when Cloudflare answered 429 or 503. */
    private fun noteCloudflare(response: Response) {
        if (response.code != 429 && response.code != 503) return
        val cloudflare = response.header("Server")?.contains("cloudflare", true) == true ||
            response.header("CF-RAY") != null
        if (!cloudflare) return
        val ms = response.header("Retry-After")?.trim()?.toLongOrNull()?.times(1000) ?: CLOUDFLARE_COOLDOWN_MS
        cooldownUntil[response.request.url.host] = System.currentTimeMillis() + ms.coerceIn(0, MAX_COOLDOWN_MS)
    }

    private fun buildUrl(url: String, query: Map<String, String>): HttpUrl? {
        val base = url.toHttpUrlOrNull() ?: return null
        if (query.isEmpty()) return base
        // Appended after any query already in url, encoded, with duplicates kept.
        return base.newBuilder().apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
    }

    /** Releases the pooled connections and thread pool of a per-instance
     *  client. A `reuseConnections` client borrows the shared pool, so it is a
     *  no-op there. */
    fun close() {
        if (reuseConnections) return
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    /** A simple in-memory cookie jar: retains whatever the server sets for the
     *  lifetime of this client, and can be cleared between retries. */
    private class MemoryCookieJar : CookieJar {
        /**
         * Keyed by name alone, so a cookie from any host replaces one of the same name.
         */
        private val store = mutableMapOf<String, Cookie>()

        /** Cookies seeded through updateCookies, sent to every host. */
        private val seeded = mutableSetOf<Cookie>()

        fun putAll(cookies: Map<String, String>) {
            cookies.forEach { (k, v) ->
                Cookie.parse("https://localhost/".toHttpUrlOrNull()!!, "$k=$v")?.let { store[k] = it; seeded.add(it) }
            }
        }

        /**
         * Also drops cookies seeded through updateCookies.
         */
        fun clearTransient() {
            store.clear()
            seeded.clear()
        }

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            cookies.forEach { store[it.name] = it }
        }

        /**
         * Seeded cookies go to every host; server-set ones only to matching, unexpired requests.
         */
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val now = System.currentTimeMillis()
            return store.values.filter { it in seeded || (it.expiresAt > now && it.matches(url)) }
        }
    }
}

package com.obdenix.innertubex

import com.obdenix.innertubex.models.YouTubeLocale
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray

/**
 * An InnerTube session: the ktor client its requests go through, and the locale and visitor id
 * they are made with.
 */
class InnerTube(val httpClient: HttpClient = HttpClient(OkHttp)) {
    var locale: YouTubeLocale = YouTubeLocale.default()
    /** The visitor id YouTube issued to this session; null until one was issued. */
    var visitorData: String? = null

    /** The locale and visitor id as they are now, for a request that must not see later changes. */
    fun sessionSnapshot(): SessionSnapshot = SessionSnapshot(locale, visitorData)

    data class SessionSnapshot(val locale: YouTubeLocale, val visitorData: String?)
}

/**
 * The body as UTF-8 text, or null when it is longer than [limit] bytes; the rest of an
 * oversized body is not read.
 */
internal suspend fun HttpResponse.bodyAsTextLimited(limit: Int): String? {
    val channel = bodyAsChannel()
    val bytes = channel.readRemaining(limit + 1L).readByteArray()
    if (bytes.size > limit) {
        channel.cancel(null)
        return null
    }
    return bytes.decodeToString()
}

/*
 * Sends one player request for a video to the youtubei v1 player endpoint, authorized with a TV
 * bearer token, and returns the response text, or null on a non-success status. Locale, visitor
 * data and user agent all come from the session snapshot, so the headers and the body context
 * describe the same session. A separate HttpClient on the shared engine is built for each call and
 * closed afterwards.
 */
package com.obdenix.innertubex

import com.obdenix.innertubex.models.YouTubeClient
import com.obdenix.innertubex.models.body.PlayerBody
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.userAgent
import kotlinx.serialization.json.Json

@Suppress("ReturnCount")
internal suspend fun InnerTube.playerWithTvBearerSessionBound(
    bearerToken: String,
    client: YouTubeClient,
    requestSession: InnerTube.SessionSnapshot,
    videoId: String,
    signatureTimestamp: Int?,
): String? {
    // Up to 4096 printable ASCII characters, no spaces or control characters
    require(bearerToken.length in 1..4096 && bearerToken.all { it >= '!' && it < '\u007f' }) {
        "TV bearer credential is not header-safe"
    }

    // A "{language}" placeholder in the user agent is filled with the session's hl through a copy
    // of the client, so the passed client is left unchanged; for example, with hl "de", "X
    // {language}" becomes "X de".
    val requestClient = if (client.userAgent.contains("{language}")) {
        client.copy(
            userAgent = client.userAgent.replace(
                "{language}",
                requestSession.locale.hl,
            ),
        )
    } else {
        client
    }
    val body = PlayerBody(
        context = requestClient.toContext(
            requestSession.locale,
            requestSession.visitorData,
            null,
        ),
        videoId = videoId,
        null,
        playbackContext = if (requestClient.useSignatureTimestamp || requestClient.isEmbedded) {
            // A playback context is sent only for clients that use signature timestamps or are
            // embedded; music-endpoint clients leave out html5Preference, and the timestamp is
            // dropped unless the client uses it.
            PlayerBody.PlaybackContext(
                PlayerBody.PlaybackContext.ContentPlaybackContext(
                    html5Preference = "HTML5_PREF_WANTS".takeUnless { requestClient.useMusicPlayerEndpoint },
                    signatureTimestamp = signatureTimestamp.takeIf { requestClient.useSignatureTimestamp },
                ),
            )
        } else {
            null
        },
        null,
        null,
        contentCheckOk = true,
        racyCheckOk = true,
        serviceIntegrityDimensions = true.takeUnless { requestClient.useMusicPlayerEndpoint },
    )
    val directClient = HttpClient(httpClient.engine) {
        // Error statuses return normally instead of throwing, and redirects are not followed, so a
        // 3xx answer also ends up as null below.
        expectSuccess = false
        followRedirects = false
        install(HttpTimeout)
    }
    return try {
        val response = directClient.post("https://www.youtube.com/youtubei/v1/player") {
            contentType(ContentType.Application.Json)
            headers {
                append("X-Goog-Api-Format-Version", "1")
                append("X-YouTube-Client-Name", requestClient.clientId)
                append("X-YouTube-Client-Version", requestClient.clientVersion)
                append("Origin", "https://www.youtube.com")
                append("X-Origin", "https://www.youtube.com")
                append("Referer", "https://www.youtube.com/")
                append("Accept-Language", requestSession.locale.acceptLanguageHeader())
                // The visitor id header is left out when the visitor data is null or blank.
                requestSession.visitorData?.takeIf(String::isNotBlank)?.let {
                    append("X-Goog-Visitor-Id", it)
                }
                append(HttpHeaders.Authorization, "Bearer $bearerToken")
            }
            parameter("prettyPrint", false)
            setBody(Json.encodeToString(PlayerBody.serializer(), body))
            userAgent(requestClient.userAgent)
            timeout {
                requestTimeoutMillis = 8_000
                connectTimeoutMillis = 8_000
                socketTimeoutMillis = 8_000
            }
        }
        if (!response.status.isSuccess()) {
            // The error body is cancelled unread, and the call reports failure as null.
            response.bodyAsChannel().cancel(null)
            null
        } else {
            // A successful body is read as text with a limit of 4_194_304 passed to
            // bodyAsTextLimited.
            response.bodyAsTextLimited(4_194_304)
        }
    } finally {
        // Closing in finally releases the per-call client even when the post or the body read
        // throws.
        directClient.close()
    }
}

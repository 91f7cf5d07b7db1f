/*
 * Sends one request body by HTTP POST, reads the whole response into memory and hands it to
 * processResponse along with the caller's Ref holders. State stays in caller-owned Ref objects, so
 * the request counter, response status, byte count and failure counters written here remain
 * visible to the caller after return. The result compares lastSequenceNumber before and after
 * processing.
 */
package com.obdenix.innertubex.sabr

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.utils.io.readRemaining
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.io.readByteArray

// Posts one SABR request and handles the UMP response; true when a new sequence number arrived.
internal suspend fun SabrMediaStream.retryResponse(
    client: HttpClient,
    streamingUrl: Ref.ObjectRef<String>,
    requestNumber: Ref.IntRef,
    request: ByteArray,
    lastResponseStatus: Ref.ObjectRef<Int?>,
    lastResponseContentType: Ref.ObjectRef<String?>,
    lastResponseBytes: Ref.LongRef,
    consecutiveTransientFailures: Ref.IntRef,
    transientRetryCount: Ref.IntRef,
    lastSequenceNumber: Ref.ObjectRef<Int?>,
    requestsWithoutProgress: Ref.IntRef,
    bufferedRanges: Ref.ObjectRef<List<SabrBufferedRange>>,
    protectionPending: Ref.BooleanRef,
    protectionRetryCount: Ref.IntRef,
    protectionRetryLimit: Ref.ObjectRef<Int?>,
    currentRequestNumber: Int,
    requestPlayerTimeMs: Long,
    observedPlaybackPositionMs: Long?,
    playbackCookie: Ref.ObjectRef<ByteArray?>,
    contexts: MutableMap<Int, SabrContext>,
    activeContextTypes: MutableSet<Int>,
    targetAudioReadaheadMs: Ref.LongRef,
    minAudioReadaheadMs: Ref.LongRef,
    maxTimeSinceLastRequestMs: Ref.LongRef,
    backoffTimeMs: Ref.LongRef,
    cumulativeMediaBytes: Ref.LongRef,
    cumulativeSegmentCount: Ref.IntRef,
    ended: Ref.BooleanRef,
    playerTimeMs: Ref.LongRef,
    initialization: Ref.ObjectRef<SabrFormatInitialization?>,
    initialized: Ref.BooleanRef,
    initSegmentEmitted: Ref.BooleanRef,
    channel: ProducerScope<SabrChunk>,
    cumulativeStreamBytes: Ref.LongRef,
    seekStartEstablished: Ref.BooleanRef,
    firstSequenceNumber: Ref.ObjectRef<Int?>,
    retainedContextBytes: Ref.LongRef,
): Boolean {
    // Post-increment: if the counter holds 3, the URL carries 3 and the Ref holds 4 afterwards, so
    // the number is used up even when this request then fails.
    val url = withRequestNumber(streamingUrl.element, requestNumber.element++)
    return client.preparePost(url) {
        attributes.put(SABR_REQUEST_ATTRIBUTE, Unit)
        contentType(ContentType.parse("application/x-protobuf"))
        header(HttpHeaders.Accept, "application/vnd.yt-ump")
        // Asks for an uncompressed body, so the bytes read below are the stream as sent.
        header(HttpHeaders.AcceptEncoding, "identity")
        bootstrap.requestUserAgent?.let { userAgent -> header(HttpHeaders.UserAgent, userAgent) }
        // Referrer is the origin followed by "/", set only when an origin is configured.
        bootstrap.requestOrigin?.let { origin ->
            header(HttpHeaders.Origin, origin)
            header(HttpHeaders.Referrer, "$origin/")
        }
        setBody(request)
    }.execute { response ->
        lastResponseStatus.element = response.status.value
        lastResponseContentType.element = response.headers[HttpHeaders.ContentType]
        val input = response.bodyAsChannel()
        // The whole body is buffered, and its size is recorded even when it is 0.
        val body = input.readRemaining().readByteArray().also { lastResponseBytes.element = it.size.toLong() }
        // Only a non-empty body clears the transient counters; an empty one leaves them for the
        // caller's retry logic.
        if (body.isNotEmpty()) {
            consecutiveTransientFailures.element = 0
            transientRetryCount.element = 0
        }
        // Snapshot taken before processResponse, which receives lastSequenceNumber and can
        // overwrite it.
        val previousSequenceNumber = lastSequenceNumber.element
        // Passes the Ref holders themselves, so readahead, cookie, URL and end state changes land
        // in the caller's copies.
        processResponse(
            request.size,
            currentRequestNumber,
            requestPlayerTimeMs,
            observedPlaybackPositionMs,
            body,
            playbackCookie,
            contexts,
            activeContextTypes,
            targetAudioReadaheadMs,
            minAudioReadaheadMs,
            maxTimeSinceLastRequestMs,
            backoffTimeMs,
            cumulativeMediaBytes,
            cumulativeSegmentCount,
            ended,
            playerTimeMs,
            initialization,
            initialized,
            initSegmentEmitted,
            channel,
            cumulativeStreamBytes,
            seekStartEstablished,
            firstSequenceNumber,
            lastSequenceNumber,
            streamingUrl,
            protectionPending,
        )
        val completedSequenceNumber = lastSequenceNumber.element
        // With 5 before and 7 after this yields true; 5 and 5, or null after, yield false.
        completedSequenceNumber != null && completedSequenceNumber != previousSequenceNumber
    }
}

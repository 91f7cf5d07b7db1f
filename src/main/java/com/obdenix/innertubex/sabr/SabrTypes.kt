package com.obdenix.innertubex.sabr

import io.ktor.util.AttributeKey

/** Marks a request as a SABR media request, whose raw UMP body must reach the caller unchanged. */
internal val SABR_REQUEST_ATTRIBUTE = AttributeKey<Unit>("SabrRequest")

/** What a SABR stream's requests are sent as; null parts leave their headers out. */
data class SabrBootstrap(
    val requestUserAgent: String? = null,
    /** The page origin ("https://www.youtube.com"); also sent, with a trailing slash, as Referer. */
    val requestOrigin: String? = null,
)

/** Media of one format the player already holds, reported so the server does not send it again. */
data class SabrBufferedRange(
    val itag: Int,
    val startTimeMs: Long,
    val durationMs: Long,
    val startSegmentIndex: Int,
    val endSegmentIndex: Int,
)

/** A context value the server asked to be sent back with later requests ([type] names it). */
class SabrContext(val type: Int, val value: ByteArray)

/** The server's description of the streamed format. */
data class SabrFormatInitialization(
    val itag: Int?,
    val mimeType: String?,
    /** The number of the format's last segment; null when not known. */
    val endSegmentNumber: Int?,
    val durationMs: Long?,
)

/**
 * One piece of the stream handed to the consumer: the init segment, or a media segment with its
 * [sequenceNumber] and time span.
 */
class SabrChunk(
    val data: ByteArray,
    val isInitSegment: Boolean,
    val sequenceNumber: Int?,
    val startMs: Long?,
    val durationMs: Long?,
)

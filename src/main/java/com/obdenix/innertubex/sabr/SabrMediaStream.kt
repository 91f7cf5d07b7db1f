/*
 * Turns the UMP reply bodies of a SABR format stream into media chunks. [withRequestNumber] stamps
 * each request URL with its number. [processResponse] then walks a reply part by part, builds up
 * each segment's bytes per header id between MEDIA_HEADER and MEDIA_END, and sends each finished
 * segment to a producer channel. State that must outlive one reply is held in the caller's refs
 * and map, so successive replies must be processed with the same refs. This covers sequence
 * numbers, byte counts, server policies, contexts, the redirect URL and the protection flag. The
 * companion's decoders read UMP varints and flat protobuf messages.
 */
package com.obdenix.innertubex.sabr

import io.ktor.http.URLBuilder
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

/**
 * One format streamed over SABR: each request's reply is a UMP body (a run of
 * `type, size, payload` parts) whose media segments are handed on as [SabrChunk]s. The stream's
 * running state lives in the caller's refs, which [processResponse] updates.
 */
internal class SabrMediaStream(internal val bootstrap: SabrBootstrap) {

    /** [url] with its request number (`rn`) set to [number]. */
    internal fun withRequestNumber(url: String, number: Int): String =
        URLBuilder(url).apply { parameters["rn"] = number.toString() }.buildString()

    // A media segment's header, as read from a MEDIA_HEADER part.
    private class Header(
        val isInit: Boolean, val sequenceNumber: Int?, val startMs: Long?, val durationMs: Long?,
    ) {
        // MEDIA payloads for this header id are appended here until its MEDIA_END arrives.
        val data = ByteArrayOutputStream()
    }

    /**
     * Reads one UMP [body]: media segments go to [channel] (the init segment once; segments
     * ending before the start position are dropped until the first one is taken), and the
     * server's policies, contexts, redirects and format data go into the refs. A SABR error part
     * throws.
     */
    @Suppress("LongParameterList", "CyclomaticComplexMethod")
    internal suspend fun processResponse(
        requestSize: Int,
        currentRequestNumber: Int,
        requestPlayerTimeMs: Long,
        observedPlaybackPositionMs: Long?,
        body: ByteArray,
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
        lastSequenceNumber: Ref.ObjectRef<Int?>,
        streamingUrl: Ref.ObjectRef<String>,
        protectionPending: Ref.BooleanRef,
    ) {
        // Headers live only for this body and are keyed by the header id byte that MEDIA and
        // MEDIA_END parts refer to.
        val headers = HashMap<Int, Header>()
        // This is the position that segments must reach before the first one is taken; an observed
        // position wins over the time sent in the request.
        val startMs = observedPlaybackPositionMs ?: requestPlayerTimeMs
        var pos = 0
        while (pos < body.size) {
            // A varint cut short ends the walk, and whatever parts were already read stay applied.
            val (type, afterType) = umpVarint(body, pos) ?: break
            val (size, afterSize) = umpVarint(body, afterType) ?: break
            // A part cut short is the end of what can be read.
            if (afterSize + size > body.size) break
            val part = body.copyOfRange(afterSize, afterSize + size.toInt())
            // Each part type is handled in turn, and types without a branch are skipped whole.
            pos = afterSize + size.toInt()
            when (type.toInt()) {
                MEDIA_HEADER -> {
                    val f = proto(part)
                    // A missing id field counts as 0; reusing an id replaces both the header and
                    // its buffer.
                    headers[f.long(1)?.toInt() ?: 0] = Header(
                        isInit = f.long(8) == 1L,
                        sequenceNumber = f.long(9)?.toInt(),
                        startMs = f.long(11),
                        durationMs = f.long(12),
                    )
                }
                // The first byte names the header; the rest is segment data.
                MEDIA -> if (part.isNotEmpty()) headers[part[0].toInt() and 0xff]?.data?.write(part, 1, part.size - 1)
                MEDIA_END -> {
                    // The first byte names the header. Removing it frees the id, and an unknown id
                    // or empty part is skipped.
                    val header = part.firstOrNull()?.let { headers.remove(it.toInt() and 0xff) } ?: continue
                    val data = header.data.toByteArray()
                    if (header.isInit) {
                        // Only the first init segment of the whole stream is sent, because the
                        // flag lives in a ref.
                        if (initSegmentEmitted.element) continue
                        channel.send(SabrChunk(data, true, null, null, null))
                        initSegmentEmitted.element = true
                        cumulativeStreamBytes.element += data.size
                        continue
                    }
                    val sequence = header.sequenceNumber
                    // A segment already handed on (or older) comes again after a retry.
                    val last = lastSequenceNumber.element
                    // For example, with last = 7, segments 7 and 5 are dropped. Segments without a
                    // number are never dropped here.
                    if (sequence != null && last != null && sequence <= last) continue
                    // A missing start or duration counts as 0.
                    val end = (header.startMs ?: 0L) + (header.durationMs ?: 0L)
                    if (!seekStartEstablished.element) {
                        // With startMs = 30000, a segment at 25000 lasting 5000 ends at 30000 and
                        // is dropped. The next one, at 30000 lasting 5000, is taken and fixes the
                        // first sequence number. A segment without a start is taken at once.
                        if (header.startMs != null && end <= startMs) continue
                        seekStartEstablished.element = true
                        firstSequenceNumber.element = sequence
                    }
                    channel.send(SabrChunk(data, false, sequence, header.startMs, header.durationMs))
                    // Only numbered segments advance the duplicate check.
                    if (sequence != null) lastSequenceNumber.element = sequence
                    cumulativeMediaBytes.element += data.size
                    cumulativeStreamBytes.element += data.size
                    cumulativeSegmentCount.element++
                    if (header.startMs != null) playerTimeMs.element = maxOf(playerTimeMs.element, end)
                    val lastSegment = initialization.element?.endSegmentNumber
                    // The stream is marked ended once a sequence number reaches the end segment
                    // from the format metadata. Before that metadata arrives, this never fires.
                    if (sequence != null && lastSegment != null && sequence >= lastSegment) ended.element = true
                }
                NEXT_REQUEST_POLICY -> {
                    val f = proto(part)
                    // Absent fields leave their ref unchanged, except the backoff, which falls
                    // back to 0 for each policy.
                    f.long(1)?.let { targetAudioReadaheadMs.element = it }
                    f.long(3)?.let { maxTimeSinceLastRequestMs.element = it }
                    backoffTimeMs.element = f.long(4) ?: 0L
                    f.long(5)?.let { minAudioReadaheadMs.element = it }
                    f.bytes(7)?.let { playbackCookie.element = it }
                }
                FORMAT_INITIALIZATION_METADATA -> {
                    val f = proto(part)
                    // The duration comes from units and timescale when both are present, e.g.
                    // 441000 × 1000 / 44100 = 10000 ms. Otherwise it is taken from field 3.
                    val units = f.long(9)
                    val timescale = f.long(10)
                    initialization.element = SabrFormatInitialization(
                        itag = f.bytes(2)?.let { proto(it).long(1)?.toInt() },
                        mimeType = f.bytes(5)?.decodeToString(),
                        endSegmentNumber = f.long(4)?.toInt(),
                        durationMs = if (units != null && timescale != null && timescale > 0) units * 1000 / timescale else f.long(3),
                    )
                    initialized.element = true
                }
                // A blank redirect URL is ignored, so the current URL stays.
                SABR_REDIRECT -> proto(part).bytes(1)?.decodeToString()?.takeIf { it.isNotBlank() }
                    ?.let { streamingUrl.element = it }
                SABR_ERROR -> {
                    val f = proto(part)
                    // The throw ends the walk, but segments from earlier parts of this body have
                    // already been sent.
                    throw IOException(
                        "SABR error ${f.bytes(1)?.decodeToString()} code ${f.long(2)} " +
                            "(request #$currentRequestNumber, $requestSize bytes)",
                    )
                }
                SABR_CONTEXT_UPDATE -> {
                    val f = proto(part)
                    // An update missing its type or value is skipped.
                    val contextType = f.long(1)?.toInt() ?: continue
                    val value = f.bytes(3) ?: continue
                    // Write policy 2 keeps a value already held.
                    if (f.long(5) == 2L && contextType in contexts) continue
                    contexts[contextType] = SabrContext(contextType, value)
                    if (f.long(4) == 1L) activeContextTypes += contextType
                }
                SABR_CONTEXT_SENDING_POLICY -> {
                    val f = proto(part)
                    // Types are added, then removed. Discards come last, so a type both added and
                    // discarded ends up neither held nor active.
                    activeContextTypes += f.longs(1).map { it.toInt() }
                    activeContextTypes -= f.longs(2).map { it.toInt() }.toSet()
                    f.longs(3).forEach { discarded ->
                        contexts.remove(discarded.toInt())
                        activeContextTypes -= discarded.toInt()
                    }
                }
                // Status 1 clears the pending flag and 2 sets it. Any other value leaves the flag
                // alone.
                STREAM_PROTECTION_STATUS -> when (proto(part).long(1)) {
                    1L -> protectionPending.element = false
                    2L -> protectionPending.element = true
                    3L -> throw IOException("SABR stream needs attestation")
                }
            }
        }
    }

    /**
     * These are UMP part type ids, as matched in [processResponse].
     */
    private companion object {
        const val MEDIA_HEADER = 20
        const val MEDIA = 21
        const val MEDIA_END = 22
        const val NEXT_REQUEST_POLICY = 35
        const val FORMAT_INITIALIZATION_METADATA = 42
        const val SABR_REDIRECT = 43
        const val SABR_ERROR = 44
        const val SABR_CONTEXT_UPDATE = 57
        const val STREAM_PROTECTION_STATUS = 58
        const val SABR_CONTEXT_SENDING_POLICY = 59

        /**
         * A UMP varint at [at]: the leading one bits of the first byte give the length (1–5
         * bytes); returns the value and the position after it, or null when cut short.
         */
        fun umpVarint(b: ByteArray, at: Int): Pair<Long, Int>? {
            if (at >= b.size) return null
            val first = b[at].toInt() and 0xff
            val size = when {
                first < 0x80 -> 1
                first < 0xC0 -> 2
                first < 0xE0 -> 3
                first < 0xF0 -> 4
                else -> 5
            }
            // A length running past the buffer returns null, and the caller stops reading.
            if (at + size > b.size) return null
            fun byte(i: Int) = b[at + i].toLong() and 0xff
            val value = when (size) {
                1 -> first.toLong()
                // Bytes 0x85 0x02 give a length of 2, so the value is (0x85 and 0x3f) = 5 plus 2
                // shl 6 = 128, which is 133.
                2 -> (first and 0x3f) + (byte(1) shl 6)
                3 -> (first and 0x1f) + (byte(1) shl 5) + (byte(2) shl 13)
                4 -> (first and 0x0f) + (byte(1) shl 4) + (byte(2) shl 12) + (byte(3) shl 20)
                else -> byte(1) + (byte(2) shl 8) + (byte(3) shl 16) + (byte(4) shl 24)
            }
            return value to at + size
        }

        /** The fields of protobuf message [b]: varints as Long, length-delimited as ByteArray. */
        fun proto(b: ByteArray): Map<Int, List<Any>> {
            // Repeated fields keep every value in arrival order under their field number.
            val out = HashMap<Int, MutableList<Any>>()
            var pos = 0
            fun varint(): Long {
                var result = 0L
                var shift = 0
                while (pos < b.size) {
                    val byte = b[pos++].toInt() and 0xff
                    // Bytes 0xAC 0x02 give 0x2C or (2 shl 7) = 44 + 256 = 300.
                    result = result or ((byte and 0x7f).toLong() shl shift)
                    if (byte < 0x80) return result
                    shift += 7
                }
                // Unlike the UMP reader, a truncated protobuf throws, and the exception propagates
                // out of [processResponse].
                throw IOException("Truncated protobuf varint")
            }
            while (pos < b.size) {
                val key = varint()
                // A key of 0x0A is field 1 with wire type 2.
                val field = (key ushr 3).toInt()
                val value: Any = when ((key and 7).toInt()) {
                    0 -> varint()
                    // Fixed 64-bit and 32-bit fields are skipped by their width rather than
                    // stored.
                    1 -> { pos += 8; continue }
                    2 -> {
                        val length = varint().toInt()
                        if (length < 0 || pos + length > b.size) throw IOException("Truncated protobuf field")
                        b.copyOfRange(pos, pos + length).also { pos += length }
                    }
                    5 -> { pos += 4; continue }
                    else -> throw IOException("Unsupported protobuf wire type")
                }
                out.getOrPut(field) { mutableListOf() }.add(value)
            }
            return out
        }

        /**
         * The last value wins when a field repeats; a value of the other wire kind gives null.
         */
        fun Map<Int, List<Any>>.long(field: Int) = get(field)?.lastOrNull() as? Long
        fun Map<Int, List<Any>>.longs(field: Int) = get(field).orEmpty().filterIsInstance<Long>()
        fun Map<Int, List<Any>>.bytes(field: Int) = get(field)?.lastOrNull() as? ByteArray
    }
}

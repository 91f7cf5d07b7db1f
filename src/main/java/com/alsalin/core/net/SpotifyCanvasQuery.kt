package com.alsalin.core.net

import com.alsalin.core.util.JsonUtil
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Wire formats of the two Spotify canvas lookups used by [SpotifyCanvasProvider]: the Pathfinder
 * persisted "canvas" query (JSON) and the spclient canvaz-cache request (protobuf).
 */
object SpotifyCanvasQuery {

    /** Outcome of one Pathfinder query. */
    sealed interface Answer {
        data class Found(val url: String) : Answer

        /** [staleHash]: Pathfinder no longer knows the query hash, so a fresh one may help. */
        data class Failed(val reason: String, val staleHash: Boolean = false) : Answer
    }

    /**
     * The sha256 hash of the persisted "canvas" query, read from the web player's script bundles
     * (fetched through [fetch]) and kept until a refresh is asked for.
     */
    class QueryHashes(
        private val homeUrl: String = "https://open.spotify.com/",
        private val fetch: (String) -> String?,
    ) {
        @Volatile private var cached: String? = null

        /** The known hash, or a newly scraped one when [refresh] is set or none is known; "" if none is found. */
        @Synchronized
        fun canvasHash(refresh: Boolean): String {
            if (!refresh) cached?.let { return it }
            val home = fetch(homeUrl).orEmpty()
            val scripts = SCRIPT_SRC.findAll(home).map { it.groupValues[1] }
                .filter { "web-player" in it || "xpui" in it }.toList()
            val found = scripts.firstNotNullOfOrNull { src ->
                val url = if (src.startsWith("http")) src else homeUrl.trimEnd('/') + "/" + src.trimStart('/')
                fetch(url)?.let { CANVAS_HASH.find(it)?.groupValues?.get(1) }
            }
            if (found != null) cached = found
            return found ?: cached.orEmpty()
        }
    }

    private val SCRIPT_SRC = Regex("<script[^>]+src=\"([^\"]+\\.js)\"")
    private val CANVAS_HASH = Regex("\"canvas\",\\s*\"query\",\\s*\"([0-9a-f]{64})\"")

    /** Pathfinder body asking for the canvas of track [uri] ("spotify:track:…") by query [hash]. */
    fun requestBody(uri: String, hash: String): String = buildJsonObject {
        putJsonObject("variables") { put("trackUri", uri) }
        put("operationName", "canvas")
        putJsonObject("extensions") {
            putJsonObject("persistedQuery") {
                put("version", 1)
                put("sha256Hash", hash)
            }
        }
    }.toString()

    /** Reads `data.trackUnion.canvas.url` from a Pathfinder answer. */
    fun parse(body: String): Answer {
        val root = JsonUtil.parseObject(body) ?: return Answer.Failed("json")
        val errors = (root["errors"] as? JsonArray)?.mapNotNull { JsonUtil.str(it as? JsonObject, "message") }.orEmpty()
        if (errors.any { it.contains("PersistedQueryNotFound", true) || it.contains("persisted query", true) }) {
            return Answer.Failed("stale hash", staleHash = true)
        }
        val url = JsonUtil.extract(root, listOf("data", "trackUnion", "canvas", "url"))
        return if (url != null && url.startsWith("https://")) Answer.Found(url)
        else Answer.Failed(errors.firstOrNull() ?: "no canvas")
    }

    /** canvaz-cache request: `entities { entity_uri = uri }` (field 1 holding field 1). */
    fun canvasCacheRequest(uri: String): ByteArray = lengthField(1, lengthField(1, uri.toByteArray()))

    /** The first https `url` (field 2) of the answer's `canvases` (field 1), or null. */
    fun canvasCacheUrl(bytes: ByteArray): String? =
        fields(bytes).filter { it.first == 1 }.firstNotNullOfOrNull { (_, canvas) ->
            fields(canvas).firstOrNull { it.first == 2 }?.second?.toString(Charsets.UTF_8)
                ?.takeIf { it.startsWith("https://") }
        }

    private fun lengthField(number: Int, value: ByteArray): ByteArray = ByteArrayOutputStream().apply {
        varint(number shl 3 or 2)
        varint(value.size)
        write(value)
    }.toByteArray()

    private fun ByteArrayOutputStream.varint(value: Int) {
        var v = value
        while (v and 0x7F.inv() != 0) { write(v and 0x7F or 0x80); v = v ushr 7 }
        write(v)
    }

    /** Length-delimited fields of a protobuf message as (number, bytes); a malformed tail ends the list. */
    private fun fields(bytes: ByteArray): List<Pair<Int, ByteArray>> {
        val out = mutableListOf<Pair<Int, ByteArray>>()
        var pos = 0
        fun varint(): Long? {
            var result = 0L
            var shift = 0
            while (pos < bytes.size && shift < 64) {
                val b = bytes[pos++].toInt()
                result = result or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
            }
            return null
        }
        while (pos < bytes.size) {
            val key = varint() ?: break
            when ((key and 7).toInt()) {
                0 -> varint() ?: break
                1 -> pos += 8
                5 -> pos += 4
                2 -> {
                    val length = varint()?.toInt() ?: break
                    if (length < 0 || pos + length > bytes.size) break
                    out += (key ushr 3).toInt() to bytes.copyOfRange(pos, pos + length)
                    pos += length
                }
                else -> break
            }
        }
        return out
    }
}

/** Stands in for the Qobuz API (www.qobuz.com/api.json/0.2: track search, track/get, signed track/getFileUrl); [Media] serves the stream and sample links. */
package stubs

import java.security.MessageDigest

object Qobuz {
    private fun fail(code: Int, message: String) = json(obj("status" to "error", "code" to code, "message" to message), code)

    /** Every call needs the app id; a user token, when sent, must be the known one. getFileUrl checks the signature and gives a sample without a token. */
    fun api(req: Req): Res? {
        val k = Data.c.keys
        if ((req.q("app_id") ?: req.header("X-App-Id")) != k.qobuzAppId) return fail(400, "Invalid or missing app_id parameter")
        val token = req.header("X-User-Auth-Token")
        if (token != null && token != k.qobuzToken) return fail(401, "User authentication is required.")
        val t = Data.track(req.q("track_id")?.toLongOrNull())
        return when (req.path) {
            "/api.json/0.2/track/search" -> {
                val hits = Data.search(req.q("query"))
                val offset = req.q("offset")?.toIntOrNull() ?: 0
                json(obj("tracks" to obj("total" to hits.size, "items" to hits.drop(offset).take(req.q("limit")?.toIntOrNull() ?: 50).map(::track))))
            }
            "/api.json/0.2/track/get" -> t?.let { json(track(it)) } ?: fail(404, "No result matching given argument")
            "/api.json/0.2/track/getFileUrl" -> {
                t ?: return fail(404, "No result matching given argument")
                val plain = "trackgetFileUrlformat_id${req.q("format_id")}intent${req.q("intent")}track_id${t.id}${req.q("request_ts")}${k.qobuzSecret}"
                val sig = MessageDigest.getInstance("MD5").digest(plain.toByteArray()).joinToString("") { "%02x".format(it) }
                if (req.q("request_sig") != sig) return fail(400, "Invalid Request Signature parameter (request_sig)")
                // Here format_id only enters the signature, and a token always gets FLAC at 44.1
                // kHz; Qobuz picks the file by format_id, such as MP3 for 5.
                json(if (token == null) obj("url" to "https://streaming-qobuz-sample.akamaized.net/sample/${t.id}.mp3", "mime_type" to "audio/mpeg", "sampling_rate" to 44.1, "sample" to true)
                else obj("url" to "https://streaming-qobuz-std.akamaized.net/file/${t.id}.flac?fmt=6", "mime_type" to "audio/flac", "sampling_rate" to 44.1, "sample" to false))
            }
            else -> null
        }
    }

    private fun track(t: Track) = Data.albumOf(t).let { al ->
        val img = "https://static.qobuz.com/images/covers/${Data.hex("qa${al.id}", 13)}"
        obj("id" to t.id, "title" to t.title, "duration" to t.dur, "streamable" to true, "performer" to obj("name" to Data.artistLine(t)),
            "album" to obj("title" to al.title, "artist" to obj("name" to Data.artist(al.artist).name), "genre" to obj("name" to al.genre),
                "image" to obj("small" to "${img}_230.jpg", "large" to "${img}_600.jpg")))
    }
}

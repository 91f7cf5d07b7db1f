/** Stands in for the CDNs of audio, covers, photos and clips: any host not otherwise handled, by the file type in the path (HEAD and Range work). */
package stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

object Media {
    val types = mapOf(
        "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "wav" to "audio/wav", "flac" to "audio/flac", "ogg" to "audio/ogg", "mp4" to "video/mp4",
    )
    private val cache = ConcurrentHashMap<String, ByteArray>()
    private val imageHosts = Regex("(googleusercontent\\.com|ggpht\\.com|ytimg\\.com)$")

    /** A shipped file of stubs/data/media. */
    fun file(name: String) = cache.getOrPut(name) { Data.media(name).readBytes() }

    /** An audio or video file by type ("mp3", "m4a", …, "mp4" is the clip). */
    fun audio(req: Req, ext: String, name: String = "media.$ext") =
        ranged(req, file(if (ext == "mp4") "clip.mp4" else "tone.$ext"), types.getValue(ext)).with("Content-Disposition", "inline; filename=\"$name\"")

    fun serve(req: Req): Res? {
        if (req.method != "GET" && req.method != "HEAD") return null
        val name = req.path.substringAfterLast('/')
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext in types) return audio(req, ext, name)
        if (ext == "m3u8") return text("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\n${name.substringBeforeLast('.')}.mp3\n#EXT-X-ENDLIST\n", "application/vnd.apple.mpegurl")
        val image = ext in setOf("jpg", "jpeg", "png", "webp") || "/img/" in req.path || "/images/" in req.path ||
            imageHosts.containsMatchIn(req.host) || Regex("/\\d{2,4}x\\d{2,4}$").containsMatchIn(req.path)
        return if (image) image(req, req.path, if (ext == "png") "png" else "jpg") else null
    }

    /** One of the shipped tiny covers (picked by [key] without its size part), drawn at the size the path names. */
    fun image(req: Req, key: String, format: String = "jpg", sized: Int? = null): Res {
        val m = Regex("(\\d{2,4})x\\d{2,4}|=[ws](\\d{2,4})").find(req.path)
        val side = (sized ?: m?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }?.toInt() ?: if ("-large" in req.path) 100 else 300).coerceIn(16, 1600)
        val seed = key.replace(Regex("(-large|-t\\d+x\\d+|\\d{2,4}x\\d{2,4}|=[ws]\\d+)[^/]*$"), "")
        val body = cache.getOrPut("$seed|$side|$format") {
            val out = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
            out.createGraphics().apply { drawImage(ImageIO.read(Data.media("cover${Math.floorMod(seed.hashCode(), 4) + 1}.png")), 0, 0, side, side, null); dispose() }
            ByteArrayOutputStream().also { ImageIO.write(out, format, it) }.toByteArray()
        }
        return ranged(req, body, "image/$format".replace("jpg", "jpeg"))
    }

    /** The body whole (200) or the asked byte range (206); a range past the end gives 416. */
    fun ranged(req: Req, body: ByteArray, type: String): Res {
        val (a, b) = req.header("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").find(it)?.destructured }
            ?: return bytes(body, type).with("Accept-Ranges", "bytes")
        val size = body.size
        val start = if (a.isEmpty()) (size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0) else a.toInt()
        val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toInt(), size - 1)
        if (start >= size || end < start) return Res(416).with("Content-Range", "bytes */$size")
        return bytes(body.copyOfRange(start, end + 1), type, 206).with("Accept-Ranges", "bytes").with("Content-Range", "bytes $start-$end/$size")
    }
}

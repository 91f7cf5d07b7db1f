/** Stands in for the YouTube-to-MP3 converters the app falls back on: cnv.cx (key, converter, progress), mp3juice.sc with theta.thetacloud.org, and their download hosts. */
package stubs

import java.util.concurrent.ConcurrentHashMap

object Converters {
    private val apiKey = Data.hex("mp3juice-api-key", 24)
    private val bearer = Data.hex("theta-bearer", 40)
    private val cnvKey = Data.hex("cnv-key", 32)
    private val converted = ConcurrentHashMap.newKeySet<String>()
    /** cnv.cx jobs: job id → (video id, polls so far). */
    private val jobs = ConcurrentHashMap<String, Pair<String, Int>>()

    private fun known(video: String?) = Data.byVideoId(video) != null
    private fun download(video: String) = json(obj("error" to 0, "downloadURL" to "https://dl1.thetacloud.org/download/$video.mp3?token=${Data.hex("dl$video", 16)}"))

    fun mp3juice(req: Req): Res? = if (req.path != "/") null else html("<form id=\"search\"></form><script>var apiKey = '$apiKey';</script>")

    /** auth (api key → bearer), init (→ convertURL), convert (a new video goes through redirectURL, a converted one gives downloadURL at once). */
    fun theta(req: Req): Res? {
        if (req.path == "/api/v1/auth") return json(if (req.q("api_key") == apiKey) obj("err" to 0, "key" to bearer) else obj("err" to 1))
        if (req.bearer != bearer) return json(obj("error" to 1, "message" to "unauthorized"), 401)
        val v = req.q("v")
        return when (req.path) {
            "/api/v1/init" -> json(obj("error" to 0, "convertURL" to "https://theta.thetacloud.org/api/v1/convert"))
            "/api/v1/convert" -> if (!known(v) || req.q("f") != "mp3") json(obj("error" to 1))
                else if (converted.add(v!!)) json(obj("error" to 0, "redirectURL" to "https://theta.thetacloud.org/api/v1/redirect?v=$v")) else download(v)
            "/api/v1/redirect" -> if (known(v)) download(v!!) else json(obj("error" to 1))
            else -> null
        }
    }

    /** key (only for the y2meta frame origin), converter (→ progressURL), progress (two polls of progress, then the link). */
    fun cnv(req: Req): Res? = when {
        req.header("Origin") != "https://frame.y2meta-uk.com" -> json(obj("error" to "forbidden"), 403)
        req.path == "/v2/sanity/key" -> json(obj("key" to cnvKey))
        req.header("key") != cnvKey -> json(obj("error" to "invalid key"), 403)
        req.path == "/v2/converter" -> req.formValue("link")?.removePrefix("https://youtu.be/")?.takeIf(::known)?.let { video ->
            val id = Data.hex("job$video${System.nanoTime()}", 16)
            jobs[id] = video to 0
            json(obj("status" to "tunnel", "progressURL" to "https://cnv.cx/v2/progress/$id"))
        } ?: json(obj("status" to "error", "error" to 1))
        req.path.startsWith("/v2/progress/") -> jobs.computeIfPresent(req.path.substringAfterLast('/')) { _, (v, n) -> v to n + 1 }?.let { (video, polls) ->
            if (polls < 3) json(obj("error" to 0, "progress" to polls * 40))
            else json(obj("error" to 0, "downloadURL" to "https://cdn1.yt-dl.click/tunnel?id=$video&exp=${System.currentTimeMillis() / 1000 + 3600}"))
        } ?: json(obj("error" to 4))
        else -> null
    }

    /** The tunnel link names no file type in its path, so it is served here as MP3. */
    fun tunnel(req: Req): Res? = if (req.path.trimEnd('/') == "/tunnel" && known(req.q("id"))) Media.audio(req, "mp3", "${req.q("id")}.mp3") else null
}

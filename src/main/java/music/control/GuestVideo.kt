/*
 * Fetches direct stream URLs for a video as a signed-out client. resolve reads the stored visitor
 * id, posts one player request carrying it, and saves any new id the reply returns. It then hands
 * the adaptive formats to pick, which chooses one audio and one video format and wraps both URLs,
 * with USER_AGENT, in a ResolvedVideo. The stored visitor id is the only state kept between calls:
 * each call reads it before its request and may replace it afterwards.
 */
package music.control

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Resolves a YouTube video without an account: one InnerTube `player` request as a signed-out
 * client, whose adaptive formats come with plain stream URLs. The visitor id YouTube hands out is
 * kept, so later requests continue the same guest session.
 */
object GuestVideo {
    private const val PLAYER_URL = "https://www.youtube.com/youtubei/v1/player?prettyPrint=false"
    private const val CLIENT_NAME = "ANDROID_VR"
    private const val CLIENT_ID = "28"
    private const val CLIENT_VERSION = "1.60.19"
    /**
     * Built from CLIENT_VERSION, so the two change together; the same string goes to ResolvedVideo
     * for the stream requests.
     */
    private const val USER_AGENT = "com.google.android.apps.youtube.vr.oculus/$CLIENT_VERSION " +
        "(Linux; U; Android 12L; eureka-user Build/SQ3A.220605.009.A1) gzip"
    private const val PREFS = "music_control_guest"
    private const val KEY_VISITOR = "visitor_data"

    /**
     * The 20-second call timeout bounds the whole exchange, including reading the body, because
     * resolve reads the body before the response is closed.
     */
    private val http = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The video [videoId] at the largest height not above [maxHeight] (the smallest offered when
     * all are larger), with the best audio; null when the video can't be played as a guest.
     */
    suspend fun resolve(context: Context, videoId: String, maxHeight: Int): ResolvedVideo? =
        withContext(Dispatchers.IO) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val visitorData = prefs.getString(KEY_VISITOR, null)
            val body = buildJsonObject {
                putJsonObject("context") {
                    putJsonObject("client") {
                        put("clientName", CLIENT_NAME)
                        put("clientVersion", CLIENT_VERSION)
                        put("deviceMake", "Oculus")
                        put("deviceModel", "Quest 3")
                        put("androidSdkVersion", 32)
                        put("osName", "Android")
                        put("osVersion", "12L")
                        put("hl", "en")
                        put("gl", "US")
                        // Left out when no id is stored yet, as on the first call; the reply then
                        // supplies one.
                        visitorData?.let { put("visitorData", it) }
                    }
                }
                put("videoId", videoId)
                put("contentCheckOk", true)
                put("racyCheckOk", true)
            }
            val request = Request.Builder().url(PLAYER_URL)
                .header("User-Agent", USER_AGENT)
                .header("X-YouTube-Client-Name", CLIENT_ID)
                .header("X-YouTube-Client-Version", CLIENT_VERSION)
                .apply { visitorData?.let { header("X-Goog-Visitor-Id", it) } }
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // A non-2xx reply throws IOException, so network and HTTP failures reach the caller as
            // exceptions, while an unplayable video gives null; use closes the response either
            // way.
            val text = http.newCall(request).execute().use {
                if (!it.isSuccessful) throw IOException("YouTube player: HTTP ${it.code}")
                it.body.string()
            }
            val root = json.parseToJsonElement(text).jsonObject
            // Saved before the status check, so even an unplayable reply updates the stored id; a
            // blank id, or one equal to the id just sent, causes no write.
            root.obj("responseContext")?.str("visitorData")
                ?.takeIf { it.isNotBlank() && it != visitorData }
                ?.let { prefs.edit().putString(KEY_VISITOR, it).apply() }
            // A missing playabilityStatus, or any status other than exactly OK, gives null.
            if (root.obj("playabilityStatus")?.str("status") != "OK") return@withContext null
            pick(root.obj("streamingData")?.get("adaptiveFormats") as? JsonArray, maxHeight)
        }

    // Formats without a plain URL (ciphered) are skipped; MP4 is preferred for video and audio.
    private fun pick(formats: JsonArray?, maxHeight: Int): ResolvedVideo? {
        val usable = formats.orEmpty().mapNotNull { it as? JsonObject }.filter { it.str("url") != null }
        fun mime(f: JsonObject) = f.str("mimeType").orEmpty()
        val videos = usable.filter { mime(it).startsWith("video/") && (it.int("height") ?: 0) > 0 }
        // MP4 audio wins over any other type, and then the higher bitrate wins, with a missing
        // bitrate counting as 0. So audio/webm at 160000 loses to audio/mp4 at 128000. No audio
        // format at all gives null, even when video exists.
        val audio = usable.filter { mime(it).startsWith("audio/") }
            .maxWithOrNull(compareBy<JsonObject> { mime(it).startsWith("audio/mp4") }.thenBy { it.long("bitrate") ?: 0L })
            ?: return null
        val heights = videos.mapNotNull { it.int("height") }.distinct().sortedDescending()
        // With heights 1080, 720 and 360, a maxHeight of 480 picks 360. A maxHeight of 240 finds
        // no height at or below it, so the smallest, 360, is used. No video formats at all gives
        // null.
        val height = heights.firstOrNull { it <= maxHeight } ?: heights.lastOrNull() ?: return null
        val video = videos.filter { it.int("height") == height }
            .maxWithOrNull(compareBy<JsonObject> { mime(it).startsWith("video/mp4") }.thenBy { it.long("bitrate") ?: 0L })
            ?: return null
        // The non-null assertions hold because usable kept only formats whose url is a string.
        return ResolvedVideo(video.str("url")!!, audio.str("url")!!, height, heights, USER_AGENT)
    }

    private fun JsonObject.obj(key: String) = get(key) as? JsonObject
    private fun JsonObject.str(key: String) = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.int(key: String) = (get(key) as? JsonPrimitive)?.intOrNull
    /**
     * Gives null unless the value's text is a whole number that fits a Long, quoted or not.
     */
    private fun JsonObject.long(key: String) = (get(key) as? JsonPrimitive)?.let { it.longOrNull ?: it.content.toLongOrNull() }
}

/** Stands in for the app's own server (app.example: Telegram sign-in, sessions, library sync, update manifest), the Telegram bot link (t.me) and updates.example. */
package stubs

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

object AppServer {
    const val BOT = "StubLoginBot"
    /** Seconds a sign-in link stays valid; tests may shorten it. */
    @Volatile var loginLifetime = 300

    private class Attempt(val code: String, val secret: String, val expires: Long) {
        @Volatile var user: TelegramUser? = null
    }
    private class Library(var revision: Long = 0, val items: MutableMap<String, JsonElement> = sortedMapOf(), val operations: MutableSet<String> = HashSet())

    private val attempts = ConcurrentHashMap<String, Attempt>()
    private val sessions = ConcurrentHashMap<String, TelegramUser>()
    private val libraries = ConcurrentHashMap<String, Library>()
    private fun token(seed: String, n: Int) = Data.hex("$seed${System.nanoTime()}", n)

    /** Sign-in: start → (user confirms in the bot) → poll gives the session once; 202 while pending, 410 when expired. */
    fun api(req: Req): Res? = when ("${req.method} ${req.path}") {
        "POST /api/telegram/start" -> {
            val a = Attempt(token("code", 10), token("secret", 32), System.currentTimeMillis() + loginLifetime * 1000L)
            attempts[a.code] = a
            json(obj("url" to "https://t.me/$BOT?start=${a.code}", "expiresIn" to loginLifetime, "code" to a.code, "secret" to a.secret))
        }
        "POST /api/telegram/poll" -> {
            val a = attempts[req.json.at("code")]
            val user = a?.user
            when {
                a == null || a.secret != req.json.at("secret") -> json(obj("error" to "unknown sign-in"), 404)
                System.currentTimeMillis() > a.expires -> { attempts.remove(a.code); json(obj("error" to "expired"), 410) }
                user == null -> json(obj("status" to "pending"), 202)
                else -> {
                    attempts.remove(a.code)
                    val session = token("session", 48)
                    sessions[session] = user
                    json(obj("id" to user.id, "name" to user.name, "session" to session, "avatar" to Base64.getEncoder().encodeToString(Media.file("avatar.png"))))
                }
            }
        }
        "POST /api/telegram/logout" -> { req.bearer?.let { sessions.remove(it) }; json(obj("ok" to true)) }
        "POST /api/library/sync" -> sync(req)
        "GET /downloads/latest.json" -> {
            val r = Data.c.release
            val apk = Media.file(r.file)
            val entry = obj("versionCode" to r.versionCode, "versionName" to r.versionName, "path" to "/downloads/${r.file}", "sha256" to Data.sha256(apk), "size" to apk.size, "changes" to r.changes)
            json(listOf("arm64-v8a", "armeabi-v7a", "x86_64", "x86").associateWith { entry })
        }
        else -> null
    }

    /** Applies the changes once per operation id (null deletes a key, each new operation raises the revision), then answers the whole library. */
    private fun sync(req: Req): Res {
        val user = req.bearer?.let { sessions[it] } ?: return json(obj("error" to "unauthorized"), 401)
        val changes = req.json?.get("changes") as? JsonObject
        val operation = req.json.at("operation")
        if (changes != null && operation == null) return json(obj("error" to "operation missing"), 400)
        val lib = libraries.getOrPut(user.id) { Library() }
        synchronized(lib) {
            if (changes != null && changes.isNotEmpty() && lib.operations.add(operation!!)) {
                changes.forEach { (k, v) -> if (v is JsonNull) lib.items.remove(k) else lib.items[k] = v }
                lib.revision++
            }
            return json(obj("revision" to lib.revision, "items" to JsonObject(lib.items.toMap())))
        }
    }

    /** The user pressing Start in the bot: the link's code is confirmed for the first (or `as`) account. */
    fun telegram(req: Req): Res? = if (req.path != "/$BOT") null
        else if (confirm(req.q("start").orEmpty(), req.q("as"))) html("Вход подтверждён, вернитесь в приложение.") else html("Ссылка недействительна.", 404)

    /** Confirms sign-in [code] for the Telegram account [userId] (the first one when null). */
    fun confirm(code: String, userId: String? = null): Boolean {
        val a = attempts[code]?.takeIf { System.currentTimeMillis() <= it.expires } ?: return false
        a.user = Data.c.telegram.firstOrNull { userId == null || it.id == userId } ?: return false
        return true
    }

    /** The release file the manifest names, with its real size and hash. */
    fun updates(req: Req): Res? = if (req.path != "/downloads/${Data.c.release.file}") null
        else Media.ranged(req, Media.file(Data.c.release.file), "application/vnd.android.package-archive")
}

/** Stands in for Google's OAuth device flow (oauth2.googleapis.com device/code and token) and the device page where the user approves a code. */
package stubs

import java.util.concurrent.ConcurrentHashMap

object GoogleAuth {
    /** Seconds a client must wait between polls, and a code's lifetime; tests may shorten them. */
    @Volatile var interval = 5
    @Volatile var lifetime = 1800

    private class Device(val code: String, val userCode: String, val client: String, val expires: Long) {
        @Volatile var state = "pending" // pending → approved | denied → used
        @Volatile var lastPoll = 0L
    }

    private val devices = ConcurrentHashMap<String, Device>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    /** Access tokens handed out; the YouTube stand-in accepts only these. */
    val accessTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private fun token(seed: String) = Data.hex("$seed${System.nanoTime()}", 48)
    private fun error(code: String, status: Int) = json(obj("error" to code, "error_description" to code.replace('_', ' ')), status)

    fun oauth(req: Req): Res? {
        val client = req.formValue("client_id").orEmpty()
        if (req.method != "POST") return null
        if (client.isBlank()) return error("invalid_client", 401)
        return when (req.path) {
            "/device/code" -> {
                // Any non-blank scope is accepted here, and tokens always report the YouTube
                // scope, whereas Google checks the scopes asked for and grants only those.
                if (req.formValue("scope").isNullOrBlank()) return error("invalid_scope", 400)
                val userCode = token("uc").filter(Char::isLetter).uppercase().padEnd(8, 'X').take(8).chunked(4).joinToString("-")
                val d = Device(token("dc"), userCode, client, System.currentTimeMillis() + lifetime * 1000L)
                devices[d.code] = d
                json(obj("device_code" to d.code, "user_code" to userCode, "expires_in" to lifetime, "interval" to interval, "verification_url" to "https://www.google.com/device"))
            }
            "/token" -> when (req.formValue("grant_type")) {
                "urn:ietf:params:oauth:grant-type:device_code" -> {
                    if (req.formValue("client_secret").isNullOrBlank()) return error("invalid_client", 401)
                    val d = devices[req.formValue("device_code")]?.takeIf { it.client == client } ?: return error("invalid_grant", 400)
                    val now = System.currentTimeMillis()
                    val tooSoon = now - d.lastPoll < interval * 500L
                    d.lastPoll = now
                    when {
                        d.state == "used" -> error("invalid_grant", 400)
                        now > d.expires -> error("expired_token", 400)
                        d.state == "denied" -> error("access_denied", 403)
                        tooSoon -> error("slow_down", 429)
                        d.state == "pending" -> error("authorization_pending", 428)
                        else -> { d.state = "used"; tokens(client, true) }
                    }
                }
                "refresh_token" -> if (refreshTokens[req.formValue("refresh_token")] == client) tokens(client, false) else error("invalid_grant", 400)
                else -> error("unsupported_grant_type", 400)
            }
            else -> null
        }
    }

    private fun tokens(client: String, withRefresh: Boolean): Res {
        val access = "ya29." + token("at")
        // Nothing removes a token from accessTokens, so each one stays valid for the whole run
        // despite expires_in 3599; Google's access tokens lapse after that time.
        accessTokens += access
        val refresh = if (withRefresh) "1//" + token("rt").also { refreshTokens["1//$it"] = client } else null
        return json(obj("access_token" to access, "expires_in" to 3599, "refresh_token" to refresh, "scope" to "https://www.googleapis.com/auth/youtube", "token_type" to "Bearer"))
    }

    /** The user's side: `user_code` approves the code, with `action=deny` refuses it. */
    fun devicePage(req: Req): Res? {
        if (req.path != "/device") return null
        val code = req.q("user_code") ?: req.formValue("user_code") ?: return html("<form method=\"post\"><input name=\"user_code\"><button>Далее</button></form>")
        val action = req.q("action") ?: req.formValue("action") ?: "allow"
        return if (decide(code, action)) html(if (action == "deny") "Доступ отклонён." else "Устройство подключено.") else html("Код не найден или устарел.", 404)
    }

    /** Approves ([action] "allow") or refuses a pending [userCode] as the user would on the device page. */
    fun decide(userCode: String, action: String = "allow"): Boolean {
        val d = devices.values.firstOrNull { it.userCode.equals(userCode.trim(), true) && it.state == "pending" && System.currentTimeMillis() <= it.expires } ?: return false
        d.state = if (action == "deny") "denied" else "approved"
        return true
    }
}

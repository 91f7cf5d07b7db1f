/*
 * Runs Google's OAuth device authorization flow over OkHttp: requestDeviceCode gets a device code
 * and a user code to show, pollToken is then called repeatedly with that device code until it
 * yields a token, and refresh later exchanges a refresh token for a new access token. Each public
 * call first checks the credentials, builds a form POST and sends it through execute, which turns
 * OkHttp's callback API into a cancellable suspension. requestToken maps token responses onto
 * YouTubeTokenResult states, so OAuth protocol errors such as a pending grant come back as values,
 * not exceptions. The shared OkHttpClient stays open until close releases it.
 */
package com.alsalin.core.source

import com.alsalin.core.util.JsonUtil
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Клиент Google OAuth (device flow) для YouTube.
 */
class YouTubeOAuth(
    private val credentials: YouTubeOAuthCredentials,
    private val deviceCodeUrl: HttpUrl = DEVICE_CODE_URL,
    private val tokenUrl: HttpUrl = TOKEN_URL,
) : Closeable {

    /**
     * Each instance builds its own client, which lets close shut down the dispatcher and
     * connection pool. callTimeout caps a whole call, retries included, at 25 seconds.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(25, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** Шаг 1: запросить device code для пользователя. */
    suspend fun requestDeviceCode(): YouTubeDeviceCode {
        // Throws before any network traffic if the client ID or the secret is blank, even though
        // this request sends only the client ID.
        requireCredentials()
        val form = FormBody.Builder()
            .add("client_id", credentials.clientId.trim())
            .add("scope", SCOPE)
            .build()
        val request = Request.Builder().url(deviceCodeUrl).post(form).build()
        val json = JsonUtil.parseObject(execute(request))
            ?: throw IOException("YouTube OAuth: пустой ответ")
        // Unlike requestToken, an error field here becomes an exception, because without a device
        // code there is nothing to poll.
        val error = JsonUtil.str(json, "error")
        if (error != null) {
            throw IOException(JsonUtil.str(json, "error_description") ?: "YouTube OAuth: $error")
        }
        val deviceCode = JsonUtil.str(json, "device_code")
            ?: throw IOException("YouTube OAuth: нет device_code")
        val userCode = JsonUtil.str(json, "user_code")
            ?: throw IOException("YouTube OAuth: нет user_code")
        // Either spelling of the verification field is accepted, then a fixed Google URL. A
        // missing expires_in falls back to 1800 seconds and a missing interval to 5.
        val verificationUrl = JsonUtil.str(json, "verification_url")
            ?: JsonUtil.str(json, "verification_uri")
            ?: DEFAULT_VERIFICATION_URL
        return YouTubeDeviceCode(
            deviceCode = deviceCode,
            userCode = userCode,
            verificationUrl = verificationUrl,
            expiresInSeconds = JsonUtil.long_(json, "expires_in") ?: DEFAULT_CODE_LIFETIME,
            intervalSeconds = JsonUtil.long_(json, "interval") ?: DEFAULT_POLL_INTERVAL,
        )
    }

    /** Шаг 2: опрос, выдал ли пользователь доступ. */
    suspend fun pollToken(deviceCode: String): YouTubeTokenResult {
        requireCredentials()
        val form = FormBody.Builder()
            .add("client_id", credentials.clientId.trim())
            .add("client_secret", credentials.clientSecret.trim())
            .add("device_code", deviceCode)
            .add("grant_type", DEVICE_GRANT_TYPE)
            .build()
        // The caller drives the repetition, getting Pending or SlowDown back as results while the
        // user has not yet answered.
        return requestToken(form)
    }

    /** Использовать refresh_token для нового access_token. */
    suspend fun refresh(refreshToken: String): YouTubeTokenResult {
        requireCredentials()
        val form = FormBody.Builder()
            .add("client_id", credentials.clientId.trim())
            .add("client_secret", credentials.clientSecret.trim())
            .add("refresh_token", refreshToken)
            .add("grant_type", "refresh_token")
            .build()
        // The result's refreshToken is null when the response does not include one.
        return requestToken(form)
    }

    private fun requireCredentials() {
        if (!credentials.isComplete) {
            throw IOException("YouTube OAuth: укажите client ID и client secret")
        }
    }

    private suspend fun requestToken(form: FormBody): YouTubeTokenResult {
        val request = Request.Builder().url(tokenUrl).post(form).build()
        val json = JsonUtil.parseObject(execute(request))
            ?: return YouTubeTokenResult.Failure("Некорректный ответ OAuth")
        // Known device-flow codes map to their own states. Any other code becomes Failure with
        // error_description, or with the raw code if there is no description. A null error falls
        // through to read the token.
        when (JsonUtil.str(json, "error")) {
            "authorization_pending" -> return YouTubeTokenResult.Pending
            "slow_down" -> return YouTubeTokenResult.SlowDown
            "access_denied" -> return YouTubeTokenResult.Denied
            "expired_token" -> return YouTubeTokenResult.Expired
            null -> Unit
            else -> return YouTubeTokenResult.Failure(
                JsonUtil.str(json, "error_description") ?: JsonUtil.str(json, "error") ?: "Ошибка OAuth",
            )
        }
        // If the token response has no error and no access_token, the result is Failure. Missing
        // fields default to 3600 seconds, "Bearer" and an empty scope.
        val access = JsonUtil.str(json, "access_token")
            ?: return YouTubeTokenResult.Failure("OAuth не вернул access_token")
        return YouTubeTokenResult.Success(
            accessToken = access,
            refreshToken = JsonUtil.str(json, "refresh_token"),
            expiresInSeconds = JsonUtil.long_(json, "expires_in") ?: 3_600L,
            scope = JsonUtil.str(json, "scope").orEmpty(),
            tokenType = JsonUtil.str(json, "token_type") ?: "Bearer",
        )
    }

    private suspend fun execute(request: Request): String = suspendCancellableCoroutine { cont ->
        val call = http.newCall(request)
        // Cancelling the coroutine also cancels the in-flight HTTP call.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val status = response.code
                // The body is read and the response closed before the status is checked. A read
                // failure gives null, which an accepted status turns into an empty string.
                val body = runCatching { response.use { it.body?.string() } }.getOrNull()
                // OAuth error-ответы (authorization_pending и т.п.) приходят с 4xx, но
                // нужны для polling — отдаём тело выше.
                if (status !in 200..499) {
                    // Statuses below 200 or from 500 upward throw: a 428 passes its body on, while
                    // a 503 raises an IOException.
                    cont.resumeWithException(IOException("YouTube OAuth: HTTP $status"))
                    return
                }
                cont.resume(body ?: "")
            }
        })
    }

    /**
     * Cancels queued and running calls first, then drops pooled connections, then stops the
     * dispatcher's threads.
     */
    override fun close() {
        http.dispatcher.cancelAll()
        http.connectionPool.evictAll()
        http.dispatcher.executorService.shutdown()
    }

    companion object {
        const val SCOPE = "https://www.googleapis.com/auth/youtube"
        private const val DEVICE_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:device_code"
        private const val DEFAULT_POLL_INTERVAL = 5L
        private const val DEFAULT_CODE_LIFETIME = 1_800L
        private const val DEFAULT_VERIFICATION_URL = "https://www.google.com/device"

        /**
         * These endpoints are only constructor defaults, and both can be overridden per instance.
         */
        val DEVICE_CODE_URL: HttpUrl = "https://oauth2.googleapis.com/device/code".toHttpUrl()
        val TOKEN_URL: HttpUrl = "https://oauth2.googleapis.com/token".toHttpUrl()
    }
}

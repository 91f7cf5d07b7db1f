package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alsalin.core.source.YouTubeOAuth
import com.alsalin.core.source.YouTubeOAuthCredentials
import com.alsalin.core.source.YouTubeTokenResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val library = LibraryStore(application)
    private val _state = MutableStateFlow(MusicUiState())
    val state: StateFlow<MusicUiState> = _state
    /**
     * tryEmit does not suspend; up to 8 messages are buffered for slow collectors.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    private var youtubeOAuthJob: Job? = null

    fun startYoutubeOAuth(clientId: String, clientSecret: String) {
        val credentials = YouTubeOAuthCredentials(clientId.trim(), clientSecret.trim())
        if (!credentials.isComplete) {
            _messages.tryEmit("Введите client ID и client secret OAuth-клиента Google")
            return
        }
        val changed = library.youtubeOAuthClientId != credentials.clientId ||
            library.youtubeOAuthClientSecret != credentials.clientSecret
        library.youtubeOAuthClientId = credentials.clientId
        library.youtubeOAuthClientSecret = credentials.clientSecret
        // New credentials make the stored refresh token unusable, so it is cleared and the
        // connected flag below is dropped.
        if (changed) library.youtubeOAuthRefreshToken = ""
        _state.update {
            it.copy(
                youtubeClientId = credentials.clientId,
                youtubeClientSecret = credentials.clientSecret,
                youtubeOAuthConnected = it.youtubeOAuthConnected && !changed,
            )
        }

        // Only one device-code poll loop may run; starting again abandons the previous one.
        youtubeOAuthJob?.cancel()
        youtubeOAuthJob = viewModelScope.launch {
            _state.update {
                it.copy(
                    isYoutubeOAuthInProgress = true,
                    youtubeOAuthUserCode = "",
                    youtubeOAuthVerificationUrl = "",
                    youtubeOAuthMessage = "Запрашиваем код у Google…",
                )
            }
            val oauth = YouTubeOAuth(credentials)
            return@launch try {
                val deviceCode = oauth.requestDeviceCode()
                // A URL that already has a query gets "&", otherwise "?", before user_code.
                val verificationUrl =
                    deviceCode.verificationUrl + (if ('?' in deviceCode.verificationUrl) '&' else '?') +
                        "user_code=${deviceCode.userCode}"
                _state.update {
                    it.copy(
                        youtubeOAuthUserCode = deviceCode.userCode,
                        youtubeOAuthVerificationUrl = verificationUrl,
                        youtubeOAuthMessage = "Откройте страницу входа и подтвердите код",
                    )
                }
                // The server interval is clamped to 1–30 s; each SlowDown adds 5 s up to 60, e.g.
                // 28 → 33 → 38 … → 60.
                var interval = deviceCode.intervalSeconds.coerceIn(1, 30)
                // Poll until the user confirms the code or the flow ends
                while (isActive) {
                    // The wait comes before each poll, including the first.
                    delay(interval * 1_000)
                    when (val result = oauth.pollToken(deviceCode.deviceCode)) {
                        is YouTubeTokenResult.Success -> {
                            // A success without a non-blank refresh token ends the flow without
                            // storing anything.
                            val refreshToken = result.refreshToken?.takeIf(String::isNotBlank) ?: run {
                                finish("Google не вернул refresh token. Начните вход заново.")
                                return@launch
                            }
                            library.youtubeOAuthRefreshToken = refreshToken
                            finish("YouTube Music: аккаунт подключён", connected = true)
                            return@launch
                        }
                        YouTubeTokenResult.Pending -> Unit
                        YouTubeTokenResult.SlowDown -> interval = (interval + 5).coerceAtMost(60)
                        YouTubeTokenResult.Expired -> {
                            finish("Код истёк. Начните вход заново.")
                            return@launch
                        }
                        YouTubeTokenResult.Denied -> {
                            finish("Доступ к аккаунту отклонён")
                            return@launch
                        }
                        is YouTubeTokenResult.Failure -> {
                            finish("Не удалось войти: ${result.message}")
                            return@launch
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so the generic catch below never turns a cancelled job (for example,
                // one replaced by a new sign-in) into a failure message.
                throw error
            } catch (error: Exception) {
                finish("Не удалось войти: ${error.message ?: "ошибка сети"}")
            } finally {
                // NonCancellable lets the release call run even when this job ended by
                // cancellation.
                withContext(NonCancellable) { oauth.release() }
            }
        }
    }

    /**
     * Clears the code and link but keeps an earlier connection, so a failed retry never marks the
     * account disconnected.
     */
    private fun finish(message: String, connected: Boolean = false) {
        _state.update {
            it.copy(
                isYoutubeOAuthInProgress = false,
                youtubeOAuthUserCode = "",
                youtubeOAuthVerificationUrl = "",
                youtubeOAuthConnected = connected || it.youtubeOAuthConnected,
                youtubeOAuthMessage = message,
            )
        }
        _messages.tryEmit(message)
    }
}

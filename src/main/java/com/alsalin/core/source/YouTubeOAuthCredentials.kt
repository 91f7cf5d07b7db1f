package com.alsalin.core.source

/** Параметры OAuth-клиента Google для YouTube. */
data class YouTubeOAuthCredentials(
    val clientId: String,
    val clientSecret: String,
) {
    /**
     * Both values must be non-blank; whitespace-only input counts as missing.
     */
    val isComplete: Boolean
        get() = clientId.isNotBlank() && clientSecret.isNotBlank()
}

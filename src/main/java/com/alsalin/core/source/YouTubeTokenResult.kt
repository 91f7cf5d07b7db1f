/*
 * Sealed set of YouTube token request outcomes, so an exhaustive when must handle every case
 * listed here.
 */
package com.alsalin.core.source

sealed interface YouTubeTokenResult {
    /**
     * Only Success carries token data, and only its refreshToken may be null.
     */
    data class Success(
        val accessToken: String,
        val refreshToken: String?,
        val expiresInSeconds: Long,
        val scope: String,
        val tokenType: String,
    ) : YouTubeTokenResult

    data object Pending : YouTubeTokenResult

    data object SlowDown : YouTubeTokenResult

    data object Expired : YouTubeTokenResult

    data object Denied : YouTubeTokenResult

    data class Failure(val message: String) : YouTubeTokenResult
}

/*
 * Holds either a parsed link on success or a failure message.
 */
package com.alsalin.core.transfer

sealed interface SpotifyParseResult {
    data class Success(val link: SpotifyLink) : SpotifyParseResult
    data class Failure(val message: String) : SpotifyParseResult
}

/*
 * Records one provider's clip lookup outcome and elapsed milliseconds.
 */
package com.alsalin.core.net

data class ClipAttempt(
    val provider: String,
    val result: String,
    val elapsedMs: Long,
)

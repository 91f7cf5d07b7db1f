package com.alsalin.core.source

/**
 * One provider's attempt: its outcome, how many results it received and how long it took.
 */
data class ProviderAttempt(
    val source: String,
    val outcome: ProviderOutcome,
    val received: Int = 0,
    val elapsedMs: Long = 0,
    val detail: String? = null,
)

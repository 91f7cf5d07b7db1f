/*
 * Immutable holder for a device code, a user code, a verification URL and two timing values in
 * seconds.
 */
package com.alsalin.core.source

data class YouTubeDeviceCode(
    val deviceCode: String,
    val userCode: String,
    val verificationUrl: String,
    val expiresInSeconds: Long,
    val intervalSeconds: Long
)

@file:JvmName("YouTubeOAuthKt")

package com.alsalin.core.source

/** Момент истечения access_token в миллисекундах (с запасом в 60 секунд). */
fun YouTubeTokenResult.Success.expiresAtMillis(nowMillis: Long = System.currentTimeMillis()): Long =
    nowMillis + (expiresInSeconds.coerceAtLeast(60) - 60) * 1_000L

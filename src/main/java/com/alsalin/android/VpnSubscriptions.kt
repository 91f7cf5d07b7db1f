/*
 * Reads a size-capped body and builds non-blank error text from an exception.
 */
package com.alsalin.android

import okio.BufferedSource

fun BufferedSource.readBounded(limit: Int): ByteArray {
    // Buffering one byte past the limit lets the check reject an over-limit body.
    request(limit + 1L)
    require(buffer.size <= limit) { "Подписка слишком большая (лимит 2 МБ)" }
    return readByteArray()
}

fun Throwable.vpnMessage(fallback: String): String =
    message?.takeIf { it.isNotBlank() } ?: "$fallback (${javaClass.simpleName})"
@JvmName("vpnMessageOf") internal fun vpnMessage(error: Throwable, fallback: String) = error.vpnMessage(fallback)

package com.alsalin.core.util

import java.security.MessageDigest

/** Digests for cache keys. */
object Crypto {
    /** MD5 of the UTF-8 bytes of [text] as 32 lower-case hex digits. */
    fun md5Hex(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}

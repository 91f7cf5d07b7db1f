/*
 * Derives a string from a seed by hashing its UTF-8 bytes with SHA-256. It encodes the 32-byte
 * digest as unpadded URL-safe Base64, which always gives 43 characters.
 */
package com.alsalin.android

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64

object XudpKey {
    @Throws(NoSuchAlgorithmException::class)
    fun derive(seed: String): String {
        val data = seed.toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }
}

package com.alsalin.android

import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject

// Operation id: SHA-256 over device, revision and the changes with keys sorted.
internal fun syncOperationHash(changes: JsonObject, device: String, capture: CloudCapture): String {
    // Only top-level keys are sorted, so their insertion order never changes the id.
    val payload = "$device:${capture.revision}:${JsonObject(changes.toSortedMap())}".toByteArray()
    return MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }
}

/*
 * Parses text into kotlinx JSON trees leniently and reads values without throwing, so failures
 * become null or a caller default. Paths mix string keys for objects or maps with integer indexes
 * for arrays or lists. Leaf values pass through stringify.
 */
package com.alsalin.core.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

object JsonUtil {
    val lenient: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    fun parse(text: String?): JsonElement? {
        if (text.isNullOrBlank()) return null
        // Malformed input returns null, the same result as blank text.
        return runCatching { lenient.parseToJsonElement(text) }.getOrNull()
    }

    fun parseObject(text: String?): JsonObject? = parse(text) as? JsonObject

    fun extract(root: Any?, path: List<Any?>, default: String? = null): String? {
        var current: Any? = root
        for (key in path) {
            current = when {
                // Index -1 on a three-element array becomes 2, the last item; an index still out
                // of range gives null, so the default is returned.
                key is Int && current is JsonArray -> current.getOrNull(if (key < 0) current.size + key else key)
                key is Int && current is List<*> -> current.getOrNull(if (key < 0) current.size + key else key)
                current is JsonObject && key is String -> current[key]
                current is Map<*, *> && key is String -> current[key]
                else -> return default
            }
            // A JSON null is not Kotlin null, so it passes this check and reaches stringify, which
            // maps it to null, so the default still applies.
            if (current == null) return default
        }
        return stringify(current) ?: default
    }

    fun extractElement(root: Any?, path: List<Any?>): JsonElement? {
        var current: Any? = root
        for (key in path) {
            current = when {
                key is Int && current is JsonArray -> current.getOrNull(if (key < 0) current.size + key else key)
                key is Int && current is List<*> -> current.getOrNull(if (key < 0) current.size + key else key)
                current is JsonObject && key is String -> current[key]
                current is Map<*, *> && key is String -> current[key]
                else -> return null
            } ?: return null
        }
        return current as? JsonElement
    }

    fun stringify(value: Any?): String? = when (value) {
        // Primitives give their content without surrounding quotes, while containers are
        // re-serialized as JSON text.
        null, is JsonNull -> null
        is JsonPrimitive -> value.content
        is JsonArray, is JsonObject -> value.toString()
        else -> value.toString()
    }

    fun str(obj: JsonObject?, key: String): String? = stringify(obj?.get(key))

    fun long_(obj: JsonObject?, key: String): Long? {
        val value = obj?.get(key) as? JsonPrimitive ?: return null
        // 3.9 fails longOrNull and is truncated to 3 by the doubleOrNull step.
        return value.longOrNull ?: value.doubleOrNull?.toLong() ?: value.content.toLongOrNull()
    }

    fun double_(obj: JsonObject?, key: String): Double? {
        val value = obj?.get(key) as? JsonPrimitive ?: return null
        return value.doubleOrNull ?: value.longOrNull?.toDouble() ?: value.content.toDoubleOrNull()
    }

    /** Same as [long_]. */
    fun long(obj: JsonObject?, key: String): Long? = long_(obj, key)

    /**
     * toInt keeps only the low 32 bits, so values outside the Int range wrap instead of giving
     * null.
     */
    fun int(obj: JsonObject?, key: String): Int? = long_(obj, key)?.toInt()

    fun bool(obj: JsonObject?, key: String): Boolean? = (obj?.get(key) as? JsonPrimitive)?.booleanOrNull

    fun array(obj: JsonObject?, key: String): JsonArray? = obj?.get(key) as? JsonArray

    fun obj(obj: JsonObject?, key: String): JsonObject? = obj?.get(key) as? JsonObject

    fun <T, K> dedupKeepOrder(items: Iterable<T>, key: (T) -> K?): List<T> {
        val seen = LinkedHashSet<K>()
        val out = ArrayList<T>()
        for (item in items) {
            // Items with a null key are dropped, and for a repeated key only the first item is
            // kept, in input order.
            val k = key(item) ?: continue
            if (seen.add(k)) out.add(item)
        }
        return out
    }
}

package com.alsalin.core.net

import com.alsalin.core.util.JsonUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Navigation over JSON response bodies for module fetch code. Wraps the
 * [JsonUtil] helpers so callers don't repeat the parse → extract → cast →
 * `str()` chain at every step.
 */
internal object JsonUtilObject {

    /** Lenient-parses [body], or null when it is not valid JSON. */
    fun parse(body: String): JsonElement? = runCatching { JsonUtil.lenient.parseToJsonElement(body) }.getOrNull()

    /** Extracts the value at [keys] from a JSON [body], or null. */
    fun path(body: String, keys: List<Any>): JsonElement? = JsonUtil.extractElement(parse(body), keys)

    /** Extracts the value at [keys] from an already-parsed [root], or null.
     *  Use this to walk several paths over one parsed document. */
    fun path(root: JsonObject, keys: List<Any>): JsonElement? = JsonUtil.extractElement(root, keys)

    /** [element] as the elements of a JSON array, kept only as objects; empty otherwise. */
    fun items(element: JsonElement?): List<JsonObject> =
        (element as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

    /** Field [key] of [obj] as text, via [JsonUtil.str]. */
    fun str(obj: JsonObject, key: String): String? = JsonUtil.str(obj, key)

    /** [element]'s text form, via [JsonUtil.stringify]. */
    fun text(element: JsonElement?): String? = JsonUtil.stringify(element)
}

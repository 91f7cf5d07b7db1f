package com.alsalin.core.source

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl

/** URL-ы страниц постраничной выборки (offset = чанкам по perPage, общий total). */
fun pagedSearchUrls(
    endpoint: String,
    query: Map<String, String>,
    total: Int,
    perPage: Int,
    limitParam: String = "limit",
    offsetParam: String = "offset",
): List<String> {
    // Zero or negative sizes yield no pages. Without this guard, step would throw on a
    // non-positive perPage.
    if (total <= 0 || perPage <= 0) return emptyList()
    return (0 until total step perPage).map { offset ->
        endpoint.toHttpUrl().newBuilder().apply {
            query.forEach { (k, v) -> setQueryParameter(k, v) }
            // The last page asks only for the remainder: total 45 with perPage 20 gives limits 20,
            // 20, 5.
            setQueryParameter(limitParam, minOf(perPage, total - offset).toString())
            // This is set after the query map, so it overrides any same-named key there.
            setQueryParameter(offsetParam, offset.toString())
        }.build().toString()
    }
}

/** Только объекты из JSON-массива (отбрасываем null/строки). */
fun JsonElement.objects(): List<JsonObject> = (this as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

/** Только объекты из JSON-массива; null или не массив дают пустой список. */
@JvmName("objectsOf")
internal fun objects(el: JsonElement?): List<JsonObject> = el?.objects().orEmpty()

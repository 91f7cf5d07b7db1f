/*
 * Converts the "items" object of an org.json response into a kotlinx.serialization JsonObject by
 * reparsing its text.
 */
package com.alsalin.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

internal fun AppServices.parseSyncItems(data: JSONObject): JsonObject =
    Json.parseToJsonElement(data.getJSONObject("items").toString()).jsonObject

/*
 * Holds a captured library snapshot, its comparison baseline and revision number.
 */
package com.alsalin.android

import kotlinx.serialization.json.JsonObject

data class CloudCapture(val items: JsonObject, val baseline: JsonObject, val revision: Long)

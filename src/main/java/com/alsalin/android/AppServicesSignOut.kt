package com.alsalin.android

import java.io.IOException
import org.json.JSONObject

/**
 * Only IOException is swallowed; other exceptions still reach the caller.
 */
internal suspend fun AppServices.signOutRequest(previous: String) {
    // Logout on the server is best effort; network failures are ignored.
    try { request("/api/telegram/logout", JSONObject(), previous) } catch (e: IOException) {}
}

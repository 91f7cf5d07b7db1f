/*
 * Closes the given YouTubeOAuth from a coroutine, suspending until close returns.
 */
package com.alsalin.android

import com.alsalin.core.source.YouTubeOAuth

internal suspend fun closeOAuth(oauth: YouTubeOAuth) {
    oauth.close()
}

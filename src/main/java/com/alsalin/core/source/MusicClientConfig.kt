package com.alsalin.core.source

import com.alsalin.core.util.LoggerHandle

/**
 * Settings shared by all music clients.
 *
 * @property maxRetries                  top-level retry count.
 * @property strictLimitSearchSizePerPage  if true, limit the results returned per page by each source.
 * @property sourceOverrides             per-source settings from the user, by key: `yandex_token`,
 *   `qobuz_app_id`, `qobuz_app_secret`, `user_auth_token` (Qobuz), `client_id` (SoundCloud),
 *   `youtube_oauth_client_id`, `youtube_oauth_client_secret`, `youtube_oauth_refresh_token`.
 *   Each client reads only its own keys; absent keys mean "not set".
 */
data class MusicClientConfig(
    val searchSizePerSource: Int = 5,
    val searchSizePerPage: Int = 10,
    val strictLimitSearchSizePerPage: Boolean = true,
    val maxRetries: Int = 3,
    val maintainSession: Boolean = false,
    val workDir: String = "alsalin_outputs",
    val logger: LoggerHandle = LoggerHandle.SILENT,

    // Default headers
    val defaultSearchHeaders: Map<String, String> = emptyMap(),
    val defaultDownloadHeaders: Map<String, String> = emptyMap(),
    val defaultParseHeaders: Map<String, String> = emptyMap(),

    // Default cookies
    val defaultSearchCookies: Map<String, String> = emptyMap(),
    val defaultDownloadCookies: Map<String, String> = emptyMap(),
    val defaultParseCookies: Map<String, String> = emptyMap(),

    val youtubeConverter: Boolean = false,
    val sourceOverrides: Map<String, String> = emptyMap(),
)

package com.alsalin.core.source

import com.alsalin.core.util.LoggerHandle

/**
 * Settings shared by all music clients.
 *
 * @property maxRetries                  top-level retry count.
 * @property strictLimitSearchSizePerPage  if true, limit the results returned per page by each source.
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
)

package com.alsalin.core.model

/**
 * Verdict of probing a download URL (see AudioLinkTester): whether it serves audio, with the
 * inferred extension, the size and the reasons behind the verdict. "NULL" marks an unknown value.
 */
data class DownloadUrlStatus(
    val ok: Boolean = false,
    val contentType: String = "NULL",
    val extension: String = "NULL",
    val originalUrl: String = "",
    val finalUrl: String = "",
    val contentSizeMb: String = "NULL",
    val contentSizeBytes: Long = 0L,
    val method: String = "",
    val statusCode: Int = 0,
    val rejectionReasons: List<String> = emptyList(),
) {
    /** The inferred extension, or null when unknown. */
    val ext: String? get() = extension.takeIf { it.isNotBlank() && it != "NULL" }

    /** The URL to download from: the one reached after redirects, else the probed one. */
    val downloadUrl: String get() = finalUrl.ifBlank { originalUrl }

    /** Size in bytes and as text, named as in [SongInfo]. */
    val fileSizeBytes: Long get() = contentSizeBytes
    val fileSize: String get() = contentSizeMb
}

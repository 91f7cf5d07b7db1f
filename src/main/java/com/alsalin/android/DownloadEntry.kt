package com.alsalin.android

/** 一次离线下载的一组产物（音频必有，其余可为空）。 */
data class DownloadEntry(
    val key: String,
    val path: String, val bytes: Long,
    val coverPath: String? = null, val coverBytes: Long = 0,
    val lyricsPath: String? = null, val lyricsBytes: Long = 0,
    val clipPath: String? = null, val clipBytes: Long = 0,
    val at: Long = System.currentTimeMillis(),
    // 元数据：歌名、歌手、远程封面地址
    val title: String = "", val artist: String = "", val remoteCover: String? = null,
) { val totalBytes get() = bytes + coverBytes + lyricsBytes + clipBytes }

package com.alsalin.android

import com.alsalin.core.model.SongInfo

/**
 * Устный ли это контент — аудиокнига или подкаст.
 */
fun SongInfo.isSpokenAudio(): Boolean =
    source == "InternetArchiveAudiobooks" || source == "PodcastIndex"

package com.alsalin.android

/** Visual treatment for the synced lyrics. */
internal enum class LyricsStyle { DEFAULT, SPOTIFY, YANDEX }

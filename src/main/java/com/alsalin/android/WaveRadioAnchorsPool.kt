package com.alsalin.android

import com.alsalin.core.model.SongInfo

// Keys songs of the radio anchor pool by this wave's recording key.
internal fun Wave.radioAnchorsPoolKey(): (SongInfo) -> String = this::recordingKey

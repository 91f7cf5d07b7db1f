package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.ClipResolution

// Разрезолв клипа для песни.
internal suspend fun SearchViewModel.resolveClip(song: SongInfo): ClipResolution =
  clipResolver().resolve(song)

package com.alsalin.android

import com.alsalin.core.model.SongInfo

// Фоновый разрезолв клипа следующей песни; ошибки игнорируются, результат не используется.
internal suspend fun SearchViewModel.resolveClipResult(next: SongInfo) {
  // The result is discarded, and any Throwable from resolve is swallowed.
  runCatching { clipResolver().resolve(next) }
}

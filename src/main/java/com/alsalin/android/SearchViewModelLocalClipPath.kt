package com.alsalin.android

import android.app.Application
import com.alsalin.core.model.SongInfo
import java.io.File

// Путь к локальной копии клипа песни в хранилище приложения.
internal suspend fun SearchViewModel.localClipPath(song: SongInfo): File? =
  ClipStore.pathFor(getApplication<Application>(), key(song))

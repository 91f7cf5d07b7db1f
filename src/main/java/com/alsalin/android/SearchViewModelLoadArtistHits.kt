package com.alsalin.android

import kotlinx.coroutines.flow.update

// Фоновая догрузка фото артистов для запроса.
internal suspend fun SearchViewModel.loadArtistHitsFor(keyword: String) {
  // Пользователь мог сменить запрос, пока шёл поиск — не
  // клеим фото не от того исполнителя.
  val hits = ArtistPhotos.search(keyword)
  // Callers must pass the already trimmed keyword, or these hits are always dropped.
  if (_state.value.keyword.trim() == keyword) {
    _state.update { it.copy(artistHits = hits) }
  }
}

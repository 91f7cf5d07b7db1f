/*
 * Fetches a song's lyrics in the background and writes them into state only if the request still
 * matches the current lyrics key and the playing song.
 */
package com.alsalin.android

import com.alsalin.core.lyrics.Lyrics
import com.alsalin.core.lyrics.LyricsFetcher
import com.alsalin.core.model.SongInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

// Фоновое подтягивание текста песни; показываем только если актуально.
internal suspend fun SearchViewModel.loadLyrics(song: SongInfo, expectedKey: String) {
  // Ошибка загрузки даёт null; отмену пробрасываем дальше.
  val fetched = try {
    LyricsFetcher.fetch(song, logger)
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    null
  }
  // A stale key or a different track silently discards the fetched result.
  if (lyricsKey != expectedKey) return
  val current = _state.value.player.song ?: return
  if (key(current) != expectedKey) return
  // A null fetch also clears any earlier lyrics; a successful fetch clears the error.
  _state.update {
    it.copy(
      lyrics = fetched,
      lyricsError = if (fetched == null) {
        "Текст не найден в доступных источниках"
      } else null,
    )
  }
}

package com.alsalin.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Composable lambda singletons for the dialogs and buttons of the visual identity screen.
 */
internal object `ComposableSingletons$VisualIdentityKt` {
  internal val `lambda$392663405`: @Composable () -> Unit = {
    Text(text = "Сбросить мою волну?")
  }

  /**
   * This message tells the user which data survives the reset, so keep it in line with what the
   * reset actually clears.
   */
  internal val `lambda$_1972073042`: @Composable () -> Unit = {
    Text(text = "История прослушиваний, пропуски, дизлайки и настройки жанров будут сброшены. Любимые треки, подписки, плейлисты и скачанная музыка сохранятся и помогут собрать новую волну.")
  }

  /**
   * The RowScope receiver fits the content slot of Material button composables, while dialog
   * titles and texts take a plain composable lambda.
   */
  internal val `lambda$_1036279601`: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  internal val `lambda$_1984331567`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val `lambda$_1501323946`: @Composable () -> Unit = {
    Text(text = "Удалить скачанные обложки?")
  }

  internal val `lambda$_1975349929`: @Composable () -> Unit = {
    Text(text = "Аудиофайлы останутся на месте. Обложки снова появятся при следующем скачивании трека.")
  }

  internal val `lambda$190825800`: @Composable RowScope.() -> Unit = {
    Text(text = "Готово")
  }

  internal val `lambda$_1535425311`: @Composable () -> Unit = {
    Text(text = "Перенос из Яндекс Музыки")
  }

  // Reads the current sound config from its state holder.
  private fun soundConfig(configState: State<SoundConfig>): SoundConfig {
    // Reading the value during composition makes the calling scope recompose when the config
    // changes.
    return configState.value
  }
}

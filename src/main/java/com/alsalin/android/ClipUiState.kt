package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.ClipResolution

/** [clips] is the list of songs being shown, [index] the current one. */
data class ClipUiState(
  val clips: List<SongInfo> = emptyList(),
  val index: Int = -1,
  val resolution: ClipResolution? = null,
  val isLoading: Boolean = false,
  val error: String? = null,
) {

  /**
   * Null for the default -1 index, any out-of-range index or an empty list.
   */
  val song: SongInfo? get() = clips.getOrNull(index)
}

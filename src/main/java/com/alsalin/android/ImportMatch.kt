/*
 * Records one source track's match result; by default there is no song, confidence is NONE and the
 * note is empty.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.transfer.YandexTrack

data class ImportMatch(val source: YandexTrack, val song: SongInfo? = null, val confidence: MatchConfidence = MatchConfidence.NONE, val note: String = "")

/*
 * Orders JSON audio format objects from highest to lowest bitrate.
 */
package com.alsalin.core.source

import com.alsalin.core.util.JsonUtil
import kotlin.comparisons.compareValues
import kotlinx.serialization.json.JsonObject

/** Сравнение аудио-форматов по убыванию битрейта. */
internal class BitrateDescendingComparator<T> : Comparator<T> {
    /**
     * The arguments are swapped so larger bitrates come first, for example 128000 before 64000,
     * and a missing bitrate counts as 0.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            JsonUtil.long((b as JsonObject), "bitrate") ?: 0L,
            JsonUtil.long((a as JsonObject), "bitrate") ?: 0L
        )
}

package com.alsalin.android

import com.alsalin.core.model.SongInfo
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/** The Russian count word stays correct for 1, 2–4 and 5+, including 11–14. */
fun quantity(count: Int, one: String, few: String, many: String): String = buildString {
    append(count)
    append(' ')
    append(
        when {
            // Checked before the last digit, so 11, 12 and 111 take the many form.
            count % 100 in 11..14 -> many
            count % 10 == 1 -> one
            count % 10 in 2..4 -> few
            else -> many
        },
    )
}

fun trackCount(count: Int) = quantity(count, "трек", "трека", "треков")

/**
 * Формирует аккуратную строку объёма плейлиста: «42 трека · 2,7 ч», «12 треков · 45 мин» или
 * «8 треков · 10 с» — вместе с числом треков. Суммируем лишь известную длительность и при
 * неизвестных треках помечаем её «≥».
 */
fun playlistTrackSummary(tracks: List<SongInfo>): String {
    var knownSeconds = 0L
    var hasUnknown = false
    for (song in tracks) {
        // Приоритет — секунды из метаданных; раскладываем строку «m:ss» только как запасной путь.
        // Каждый компонент должен быть неотрицательным целым.
        val secs = song.durationSeconds.takeIf { it > 0 }
            ?: song.duration.split(':')
                .map { it.toLongOrNull() }
                .takeIf { it.size in 2..3 && it.all { part -> part != null && part >= 0 } }
                ?.fold(0L) { acc, part -> acc * 60 + (part ?: 0L) } ?: 0L
        // Fallback example: "1:02:03" folds to 3723 s, while "4" or "4:x" yields 0.
        knownSeconds += secs
        // A zero, whether parsed or unparsable, makes the total only a lower bound.
        if (secs == 0L) hasUnknown = true
    }
    val count = trackCount(tracks.size)
    // With no known duration at all, only the count is shown.
    if (knownSeconds == 0L) return count
    val duration = when {
        knownSeconds >= 3600 -> {
            // Часы — дробное значение с одним знаком после запятой; ru даёт запятую вместо точки.
            // При неизвестных треках округляем вниз: сумма — лишь нижняя граница.
            val formatter = NumberFormat.getNumberInstance(Locale.forLanguageTag("ru")).apply {
                maximumFractionDigits = 1
                if (hasUnknown) roundingMode = RoundingMode.DOWN
            }
            // Example: 9720 s gives 2.7, printed as "2,7 ч".
            val hours = formatter.format(knownSeconds / 3600.0)
            "$hours ч"
        }
        // Whole minutes, truncated: 2759 s gives "45 мин".
        knownSeconds >= 60 -> "${knownSeconds / 60} мин"
        else -> "$knownSeconds с"
    }
    val approx = if (hasUnknown) "≥ " else ""
    return "$count · $approx$duration"
}

package com.alsalin.android

import com.alsalin.core.model.SongInfo

/**
 * 20,000 ms, the same as one clip fill attempt.
 */
private const val SEARCH_TIMEOUT_MS = 20_000L

private const val MOBILE_BROWSER_UA =
    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/145.0.0.0 Mobile Safari/537.36"

/** Time budget for one wave row. */
private const val WAVE_BUDGET_MS = 60_000L

/** Time budget for one clip fill attempt. */
private const val CLIP_BUDGET_MS = 20_000L

/** Time budget for the first batch of a list. */
private const val FIRST_BATCH_BUDGET_MS = 25_000L

/** Sources left out of waves. */
internal val WAVE_EXCLUDED_SOURCES = setOf("QobuzMusicClient")

/** Charts we expose; RU first. */
val CHARTS = listOf(
    ChartDef("xxw-ru-charts", "Топ России", "Top Russia", "Чарт Deezer"),
    ChartDef("xxw-chart-world", "Топ мира", "Top Worldwide", "Чарт Deezer"),
    ChartDef("xxw-chart-kz", "Топ Казахстана", "Top Kazakhstan", "Чарт Deezer"),
    ChartDef("xxw-chart-usa", "Топ США", "Top USA", "Чарт Deezer"),
)

const val RELEASES_URL =
    "https://music.yandex.ru/playlists/b54811f9-4c5c-9f92-900a-ba8979dd5216"
const val RELEASES_ID = "xxw-new-releases"
const val RELEASES_TITLE = "Новые релизы"

/** Cache lifetimes: 6 hours for charts, 12 hours for releases. */
const val CHARTS_TTL_MS = 6 * 60 * 60 * 1000L
/**
 * 12 × 60 × 60 × 1000 = 43,200,000 ms, twice the charts lifetime.
 */
const val RELEASES_TTL_MS = 12 * 60 * 60 * 1000L

/** Identity of a song within its source: `source:identifier`, falling back to the song name. */
fun SongInfo.key(): String = "$source:${identifier ?: songName}"

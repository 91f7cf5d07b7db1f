package com.alsalin.android

import com.alsalin.core.source.MusicClientRegistry

/*
 * Single place that decides which download sources the app exposes.
 *
 * `core` registers its adapters in [MusicClientRegistry]; the app exposes fewer of them.
 *
 * A raw user selection may still name a source that is no longer exposed, so consumers
 * filter through [supportedSources].
 *
 * Selections are stored as the PascalCase class-names (`SpotifyMusicClient`).
 */

/** Sources the app offers by default to new profiles. */
private val DEFAULT_SOURCES = setOf("YouTubeMusicClient", "DeezerMusicClient", "SoundCloudMusicClient")

/** Sources that need a token to work. */
private val TOKEN_GATED_SOURCES = setOf("YandexMusicClient")

/** The preview-only source ids. Currently empty. */
val PREVIEW_SOURCES: Set<String> = emptySet()

/**
 * All registered sources minus the music sources still hidden from the app. Only what core actually
 * registered is exposed, so a source whose adapter isn't registered can't be listed.
 */
val ALL_SOURCES: Set<String> =
    MusicClientRegistry.registeredModules - setOf("VKMusicClient", "YandexMusicClient")

/**
 * Sources the app offers by default. Derived from [DEFAULT_SOURCES]: a source that isn't registered
 * simply isn't offered.
 */
val RECOMMENDED_SOURCES: Set<String> = DEFAULT_SOURCES.filter { it in ALL_SOURCES }.toSet()

/** What a fresh profile starts with — exactly the recommended set (see [RECOMMENDED_SOURCES]). */
val DEFAULT_SELECTION: Set<String> = RECOMMENDED_SOURCES

/** Registered sources beyond the recommended set. */
val EXTRA_SOURCES: Set<String> = ALL_SOURCES - RECOMMENDED_SOURCES

/** True when [source] is one of the preview-only ids. */
fun isPreviewSource(source: String): Boolean = source in PREVIEW_SOURCES

/** Previews are never allowed, whatever the selection. */
fun allowsPreviews(sources: Set<String>): Boolean = false

/** Readable name for a source id: `SpotifyMusicClient` -> `Spotify`. */
fun sourceName(source: String): String =
    when (source) {
        "YouTubeMusicClient" -> "YouTube Music"
        else -> source.removeSuffix("MusicClient")
    }

/** Whether [source] is gated behind a token. */
fun needsToken(source: String): Boolean = source in TOKEN_GATED_SOURCES

/**
 * The safe contract for any consumer of a (possibly stale) selection: drops removed/unknown ids and
 * refuses an empty result (falls back to [DEFAULT_SELECTION]). [sources] may be null.
 */
fun supportedSources(sources: Set<String>?): Set<String> =
    ((sources ?: emptySet()) intersect ALL_SOURCES).ifEmpty { DEFAULT_SELECTION }
@JvmName("supportedSourcesOf") fun Set<String>?.supportedSources(): Set<String> = supportedSources(this)

package com.alsalin.core.net

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicClientConfig
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Перебирает провайдеры вертикального видео по порядку и возвращает первый найденный клип. Ничего
 * не найдено — отдаёт [ClipSpec.Motion] с обложкой.
 *
 * Дефолтная цепочка:
 *  - без Spotify-токена:   Apple Motion → Tidal → Community Canvas → Apple video.
 *  - со Spotify-токеном:   … → Community Canvas → Spotify canvas → Apple video.
 *  - spotifyFirst=true:    Spotify canvas первым, дальше та же цепочка.
 */
class VerticalClipResolver(
    private val config: MusicClientConfig,
    private val spotifyTokenProvider: (suspend () -> String?)? = null,
    private val spotifyFirst: Boolean = false,
    private val spotifyDisabled: Boolean = false,
    /** Лимит одной попытки провайдера, мс. */
    private val perProviderTimeoutMs: Long = 5_000,
    private val attemptsPerProvider: Int = 2,
) {
    private val providers: List<ClipProvider> = buildList {
        // Spotify is added at most once: first, or just before Apple video, and only when a token
        // provider exists and Spotify isn't disabled.
        if (spotifyFirst && !spotifyDisabled && spotifyTokenProvider != null) {
            add(SpotifyCanvasProvider(config, spotifyTokenProvider))
        }
        add(AppleMotionClipProvider(config))
        add(TidalCanvasProvider(config))
        add(CommunityCanvasProvider(config))
        if (!spotifyFirst && !spotifyDisabled && spotifyTokenProvider != null) {
            add(SpotifyCanvasProvider(config, spotifyTokenProvider))
        }
        add(AppleMusicVideoClipProvider(config))
    }

    // Кэш выданных ClipResolution по песне; при переполнении очищается целиком (см. remember).
    private val cacheLimit = 64
    private val cache: MutableMap<String, ClipResolution> =
        Collections.synchronizedMap(LinkedHashMap<String, ClipResolution>())

    /**
     * Without an identifier, songs with the same name from one source share a cache entry.
     */
    private fun key(song: SongInfo): String =
        "${song.source}:${song.identifier ?: song.songName}"

    private val motion = MotionClipProvider()

    suspend fun resolve(song: SongInfo): ClipResolution = withContext(Dispatchers.IO) {
        val k = key(song)
        // Из кэша отдаём только успех (Video); Motion-фолбэк перебирается заново.
        cache[k]?.let { if (it.clip is ClipSpec.Video) return@withContext it }
        val attempts = mutableListOf<ClipAttempt>()
        for (provider in providers) {
            var probed: ClipSpec.Video? = null
            for (attempt in 1..attemptsPerProvider.coerceAtLeast(1)) {
                val start = System.currentTimeMillis()
                var answered = false
                try {
                    // По тайм-ауту попытка считается «нет клипа».
                    probed = withTimeoutOrNull(perProviderTimeoutMs) {
                        provider.load(song).also { answered = true }
                    }
                    val ms = System.currentTimeMillis() - start
                    attempts += ClipAttempt(
                        provider.name,
                        if (probed != null) "ок" else "нет клипа",
                        ms,
                    )
                } catch (e: CancellationException) {
                    // CancellationException is an Exception, so without this catch the generic handler
                    // below would swallow cancellation. A timeout here yields null from
                    // withTimeoutOrNull rather than reaching this catch.
                    throw e          // отмену пробрасываем вверх.
                } catch (e: Exception) {
                    val ms = System.currentTimeMillis() - start
                    attempts += ClipAttempt(provider.name, "ошибка: ${e.message?.take(48) ?: "сеть"}", ms)
                    config.logger.warning("Clip.${provider.name} >>> ${song.songName} (${e.message})")
                }
                // Повтор только после ошибки или тайм-аута; ответ провайдера завершает попытки.
                if (probed != null || answered) break
            }
            // The first hit stops the loop, so later providers are never tried. The attempt list
            // keeps only the providers probed so far.
            if (probed != null) return@withContext remember(song, ClipResolution(probed, attempts))
        }
        // Only the provider name from the motion lookup is used; the clip always uses the song
        // cover.
        val fallback = motion.load(song)?.provider ?: "Обложка"
        // Движение по обложке как последний рубеж.
        remember(song, ClipResolution(ClipSpec.Motion(fallback, song.coverUrl), attempts))
    }

    private fun remember(song: SongInfo, resolution: ClipResolution): ClipResolution {
        // The cache is emptied all at once when it holds 64 entries, not trimmed per entry, so the
        // 65th distinct song drops every cached result.
        if (cache.size >= cacheLimit) cache.clear()
        cache[key(song)] = resolution
        return resolution
    }
}

/*
 * Resolves a playable stream for an already found song by trying its own provider first, then
 * searching the other sources of the cascade, and finally falling back to a Deezer preview. Each
 * step appends ProviderAttempt records to one shared list, which is merged with the search's own
 * history into the returned CascadeResult. Every client created here is closed on every exit path,
 * and close errors are ignored. The work runs on the IO dispatcher, and each network call is
 * capped by the cascade's per-provider timeout.
 */
package com.alsalin.core.source

import com.alsalin.core.model.SongInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Резолвит воспроизводимый поток для уже найденного трека с каскадным фолбэком.
 *
 * Попытки по порядку:
 * 1. «родной» для песни клиент (если не [skipOriginal]):
 *    - Qobuz без аккаунта — анонимный стрим;
 *    - Qobuz с аккаунтом — стрим по аккаунту с таймаутом;
 *    - Deezer и SoundCloud — свежий byId по идентификатору песни;
 *    - если byId ничего не дал — однократное свежее получение с таймаутом.
 * 2. Поиск по остальным источникам каскада.
 * 3. При [allowPreview] и источнике `DeezerMusicClient` — однократное превью.
 *
 * Все попытки собираются в историю результата.
 */
suspend fun streamable(
    song: SongInfo,
    cascade: ProviderCascade,
    allowPreview: Boolean = true,
    skipOriginal: Boolean = false,
): CascadeResult<SongInfo> = withContext(Dispatchers.IO) {
    // Attempt history from the original-provider phase; it is prepended to the search history in
    // every result returned below.
    val attempts = mutableListOf<ProviderAttempt>()

    // With skipOriginal set, or when the registry builds no client for the source, the
    // original-provider phase is skipped and only the search and preview steps run.
    val own: BaseMusicClient? = if (skipOriginal) null else newOriginalClient(song, cascade)
    if (own != null) {
        val started = System.currentTimeMillis()
        try {
            if (own is QobuzMusicClient) {
                val playable: SongInfo? = if (own.hasAccount) {
                    withTimeoutOrNull(cascade.perProviderTimeoutMs) {
                        own.streamWithAccount(song)
                    }
                } else {
                    own.anonymousStream(song)
                }
                when {
                    // A fragment is accepted only when previews are allowed. Otherwise a Qobuz
                    // account result is logged as TIMEOUT and control falls through to the search,
                    // while the anonymous path throws.
                    playable != null && (allowPreview || isFullStream(playable)) -> {
                        attempts += ProviderAttempt(song.source, ProviderOutcome.OK, 0,
                            System.currentTimeMillis() - started)
                        return@withContext CascadeResult(playable, song.source, attempts)
                    }
                    own.hasAccount -> {
                        attempts += ProviderAttempt(song.source, ProviderOutcome.TIMEOUT, 0,
                            System.currentTimeMillis() - started)
                    }
                    else -> throw QobuzPlaybackFailure(
                        "зеркало не предоставило рабочий поток"
                    )
                }
            } else {
                // Deezer и SoundCloud отдают свежую ссылку по идентификатору песни
                val byId = song.identifier?.takeIf { it.isNotBlank() }?.let { id ->
                    when (own) {
                        is DeezerMusicClient ->
                            withTimeoutOrNull(cascade.perProviderTimeoutMs) { own.trackById(id) }
                        is SoundCloudMusicClient ->
                            withTimeoutOrNull(cascade.perProviderTimeoutMs) { own.trackById(id) }
                        else -> null
                    }
                }?.takeIf { it.hasValidDownloadUrl }
                    ?.let { it.copy(lyric = it.lyric ?: song.lyric, workDir = song.workDir) }
                // If byId produced no valid URL, a second, fresh client is built for the generic
                // download-URL path, under the same timeout.
                val playable = byId ?: withTimeoutOrNull(cascade.perProviderTimeoutMs) {
                    fetchFreshPlayable(song, cascade)
                }
                // OK is logged even for a fragment; such a result is still not returned here.
                attempts += ProviderAttempt(
                    song.source,
                    if (playable != null) ProviderOutcome.OK else ProviderOutcome.EMPTY,
                    0,
                    System.currentTimeMillis() - started,
                )
                // Фрагмент здесь не годится: дальше пробуются другие источники
                if (playable != null && isFullStream(playable)) {
                    return@withContext CascadeResult(playable, song.source, attempts)
                }
            }
        } catch (e: QobuzPlaybackFailure) {
            // The failure message is kept, and the duration is recorded as 0 rather than measured.
            attempts += ProviderAttempt(song.source, ProviderOutcome.ERROR, 0, 0L, e.message)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch, so cancelling the coroutine still
            // stops the whole cascade.
            throw e
        } catch (e: Exception) {
            attempts += ProviderAttempt(song.source, ProviderOutcome.ERROR, 0,
                System.currentTimeMillis() - started)
        } finally {
            // This runs on every exit, including the early returns above, so the client is
            // released before the search starts.
            runCatching { own.close() }
        }
    }

    // The song's own source is excluded and duplicates are removed, e.g. sources [A, B, A, C] with
    // song.source A gives [B, C].
    val rest = cascade.sources.filterNot { it == song.source }.distinct()
    // The search runs in a new cascade that keeps the original config, timeout and attempts per
    // provider; only the source list differs.
    val found = if (rest.isEmpty()) CascadeResult<SongInfo>(null) else
        ProviderCascade(
            rest,
            cascade.baseConfig,
            cascade.perProviderTimeoutMs,
            cascade.attemptsPerProvider,
        ).find(
            song.songName,
            song.singers,
            true,
            song.durationSeconds,
        )

    // A preview is tried only as a last resort: search found nothing, and the song came from
    // Deezer.
    if (allowPreview && found.value == null && song.source == "DeezerMusicClient") {
        val id = song.identifier?.takeIf { it.isNotBlank() }
        val preview = id?.let {
            val client = DeezerMusicClient(
                MusicClientRegistry.configFor(song.source, cascade.baseConfig)
            )
            // Any error other than cancellation is turned into null, so a failed preview falls
            // through to the empty final result.
            try {
                withTimeoutOrNull(cascade.perProviderTimeoutMs) { client.previewSong(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            } finally {
                runCatching { client.close() }
            }
        }
        // The preview is returned under the song's own source, and no separate attempt is recorded
        // for it.
        if (preview != null && preview.hasValidDownloadUrl) {
            return@withContext CascadeResult(
                preview.copy(workDir = song.workDir),
                song.source,
                attempts + found.attempts,
            )
        }
    }

    // The provider comes from the search, so it is null when nothing was found.
    CascadeResult(found.value, found.provider, attempts + found.attempts)
}

/** Клиент исходного источника песни с его конфигом. */
private fun newOriginalClient(song: SongInfo, cascade: ProviderCascade): BaseMusicClient? =
    MusicClientRegistry.build(song.source, MusicClientRegistry.configFor(song.source, cascade.baseConfig))

/** Стрим через аккаунт Qobuz: свежая ссылка по идентификатору песни. */
private suspend fun QobuzMusicClient.streamWithAccount(song: SongInfo): SongInfo? {
    // With a blank or missing identifier, no request is made and null is returned.
    if (!song.identifier.isNullOrBlank()) {
        // Errors from the request become null, so the caller logs this case as TIMEOUT, not ERROR.
        val fresh = runCatching { getDownloadUrl(song) }.getOrNull()
        if (fresh != null && fresh.hasValidDownloadUrl) {
            return fresh.copy(
                lyric = fresh.lyric ?: song.lyric,
                workDir = song.workDir,
            )
        }
    }
    return null
}

/** Свежая ссылка на песню через новый клиент её источника; клиент закрывается здесь же. */
private suspend fun fetchFreshPlayable(song: SongInfo, cascade: ProviderCascade): SongInfo? {
    // No client for this source means no fresh link, so null is returned.
    val client = newOriginalClient(song, cascade) ?: return null
    try {
        return client.getDownloadUrl(song)
    } finally {
        runCatching { client.close() }
    }
}

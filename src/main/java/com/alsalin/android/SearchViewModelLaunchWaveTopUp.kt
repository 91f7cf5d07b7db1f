package com.alsalin.android

import com.alsalin.core.model.SongInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Фоновая догрузка «Моей волны»: пока в очереди есть треки текущей сессии волны,
 * добавляем новые пачки треков.
 */
internal suspend fun CoroutineScope.launchWaveTopUp(epoch: Int, model: SearchViewModel, profile: TasteProfile?) {
    var failures = 0
    while (true) {
        if (epoch != model.waveEpoch) return
        // Догружаем ТОЛЬКО пока в очереди осталась хотя бы одна волновая дорожка этой сессии.
        val sessionKeys = model.waveSessionKeys
        if (model.playbackQueue.items.none { Wave.recordingKey(it) in sessionKeys }) return

        // Ждём, когда пора добирать треки.
        combine(model._state, model.foreground) { ui, fg -> ui to fg }
            .first { (_, fg) ->
                val waiting = model.waitingForWave.value != null
                val remaining = model.playbackQueue.items.size
                // The wait ends when fewer than 3 tracks remain, playback is waiting, or the app
                // is in the background.
                remaining < 3 || waiting || !fg
            }
        // После паузы эпоху/сессию перепроверяем ещё раз перед долгим прогревом.
        if (epoch != model.waveEpoch) return
        val currentSessionKeys = model.waveSessionKeys
        if (model.playbackQueue.items.none { Wave.recordingKey(it) in currentSessionKeys }) return

        // Only the last 150 history tracks are excluded, so older plays may come back.
        val avoid = (
            model._state.value.wave.map { Wave.recordingKey(it) } +
                model.playbackQueue.items.map { Wave.recordingKey(it) } +
                model.playbackQueue.historyItems.map { Wave.recordingKey(it) }.takeLast(150)
            ).toSet()

        // Если вкус посчитать не удалось — используем уже посчитанный профиль.
        val taste = runCatching { model.computeTaste() }.getOrNull()
            ?: profile?.let { emptyList<SongInfo>() to it }

        ensureActive()
        // runCatching also swallows cancellation, so the ensureActive calls around it rethrow it
        // if the scope was cancelled. A timeout after 30 s gives null and counts as a failed
        // batch.
        val built = if (taste != null) runCatching { withTimeoutOrNull(30_000) { WaveTopUpBuild(model, taste.second, avoid, taste.first, model.playbackQueue.items.takeLast(3))() } }.getOrNull() else null
        ensureActive()
        // За время прогрева «Моя волна» могли закрыть или выключить: поздний пакет не добавляем.
        if (epoch != model.waveEpoch) return
        // This checks the keys captured before the build, so tracks that joined the session during
        // the build don't keep a closed session alive.
        if (model.playbackQueue.items.none { Wave.recordingKey(it) in currentSessionKeys }) return
        val fresh = (built?.tracks ?: emptyList())
            .filter { !model.hasDislikedArtist(it) && Wave.recordingKey(it) !in avoid }
            .take(10)
        model.waveStore.generation++
        if (fresh.isEmpty()) {
            // Добрать не удалось: на 3-м провале подряд сообщаем пользователю,
            // ждём с нарастающей паузой и пробуем снова.
            if (++failures == 3) model._messages.tryEmit("\u0412\u043e\u043b\u043d\u0430: \u043d\u0435 \u0443\u0434\u0430\u0451\u0442\u0441\u044f \u043f\u043e\u0434\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u043d\u043e\u0432\u044b\u0435 \u0442\u0440\u0435\u043a\u0438, \u043f\u0440\u043e\u0431\u0443\u044e \u0435\u0449\u0451")
            // failures keeps growing, but the shift stops at 4, so the delay never exceeds the cap
            // and the message fires only once per run of failures.
            val backoff = 2_000L * (1L shl minOf(failures, 4)) // 4s,8s,16s,32s → потолок 30s
            delay(minOf(30_000L, backoff))
            continue
        }
        failures = 0

        // Ждало ли воспроизведение текущего трека догрузки волны.
        val wasWaiting = model.waitingForWave.value == model.playbackQueue.current?.let { key(it) } &&
            model.waitingForWave.value != null
        // New keys go in before the append, so the next pass counts them as this session's tracks.
        model.waveSessionKeys += fresh.map { Wave.recordingKey(it) }
        model.playbackQueue.append(fresh)
        model.publishQueue()
        model.persistPlayback()
        // The saved wave keeps only the 400 newest tracks.
        val full = (model._state.value.wave + fresh).takeLast(400)
        model._state.update { it.copy(wave = full) }
        // Если воспроизведение ждало волну — переходим к следующему треку.
        if (wasWaiting) model.advanceQueue()

        // Запись на диск уходит на IO.
        withContext(Dispatchers.IO) { WaveTopUpSave(model, full)() }
    }
}

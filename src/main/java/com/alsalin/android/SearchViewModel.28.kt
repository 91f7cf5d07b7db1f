package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alsalin.core.transfer.YandexAuthException
import com.alsalin.core.transfer.YandexMusicLibrary
import com.alsalin.core.util.LoggerHandle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val library = LibraryStore(application)
    private val _state = MutableStateFlow(MusicUiState())
    val state: StateFlow<MusicUiState> = _state.asStateFlow()
    private val _messages = MutableSharedFlow<String>()
    private val logger = object : LoggerHandle {}

    internal fun importYandexMusicInternal(onFinished: () -> Unit) {
        // A second call while an import runs still calls onFinished, so the caller's completion
        // callback always fires.
        if (_state.value.isImporting) {
            onFinished()
            return
        }
        val token = library.getYandexToken()
        if (token.isBlank()) {
            _messages.tryEmit("Вставьте токен Яндекс Музыки в настройках")
            onFinished()
            return
        }
        // The flag is set before launching, so a call arriving before the coroutine starts is
        // already turned away by the guard above.
        _state.update { it.copy(isImporting = true, importReport = null, importStatus = "Яндекс: подключаемся") }
        viewModelScope.launch {
            val yandex = runCatching { YandexMusicLibrary(token, logger) }.getOrNull()
            if (yandex == null) {
                _state.update {
                    it.copy(
                        importReport = YandexImportReport("", error = "Не удалось создать клиент Яндекса"),
                        isImporting = false,
                        importStatus = ""
                    )
                }
                onFinished()
                return@launch
            }
            try {
                try {
                    // 45_000 ms is 45 s; a timeout becomes an exception, which the generic catch
                    // below turns into a report and a message.
                    val data = withTimeoutOrNull(45_000) {
                        loadYandexLibrary(yandex)
                    } ?: throw YandexAuthException("Яндекс не ответил вовремя")
                    val client = buildClient(_state.value.activeSources.supportedSources())
                    try {
                        // At most three searches run at the same time.
                        val slots = Semaphore(3)
                        val report = YandexImporter.match(
                            data,
                            { query -> slots.withPermit { client.search(query) } },
                            onProgress = { done, total ->
                                _state.update { it.copy(importStatus = "Яндекс: $done из $total") }
                            }
                        )
                        // Saving runs on the IO dispatcher. A failure keeps the matched report and
                        // attaches the error to it.
                        val applied = withContext(Dispatchers.IO) { runCatching { applyImportReport(report) } }
                        applied.exceptionOrNull()?.let { exception ->
                            _state.update {
                                it.copy(
                                    importReport = report.copy(
                                        error = exception.message ?: "Перенос получен, но сохранить его не удалось"
                                    )
                                )
                            }
                        }
                    } finally {
                        // runCatching keeps a failure while closing from replacing an error thrown
                        // by matching or saving.
                        runCatching { withContext(Dispatchers.IO) { client.closeClient() } }
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Throwable) {
                    _state.update {
                        it.copy(
                            importReport = YandexImportReport("", error = exception.message ?: "Импорт не удался")
                        )
                    }
                    _messages.tryEmit(exception.message ?: "Импорт не удался")
                }
            } finally {
                // This block runs on success, failure and cancellation, so isImporting is always
                // cleared and onFinished is called once.
                runCatching { yandex.close() }
                _state.update { it.copy(importStatus = "", isImporting = false) }
                onFinished()
            }
        }
    }
}

package com.alsalin.core.source

/**
 * Результат каскада провайдеров: значение (или null, если не дал результата ни один) +
 * имя сработавшего источника и журнал попыток. Полный провал сигналится через [value]==null.
 */
data class CascadeResult<T>(
    val value: T?,
    val provider: String? = null,
    val attempts: List<ProviderAttempt> = emptyList(),
) {
    /** Все провайдеры не дали результата. */
    val failed: Boolean get() = value == null

    /** Однострочная сводка для сообщений/тостов: `Deezer: пусто · Napster: таймаут · Qobuz: ок`. */
    fun summary(): String =
        if (attempts.isEmpty()) "нет источников"
        else attempts.joinToString(" · ") { a ->
            val verdict = when (a.outcome) {
                ProviderOutcome.OK -> "ок"
                ProviderOutcome.EMPTY -> "пусто"
                ProviderOutcome.TIMEOUT -> "таймаут"
                // ERROR shows the provider's own detail when it has one and falls back to a
                // generic word otherwise. This way the summary carries the actual failure reason.
                ProviderOutcome.ERROR -> a.detail ?: "ошибка"
            }
            "${a.source.removeSuffix("MusicClient")}: $verdict"
        }
}

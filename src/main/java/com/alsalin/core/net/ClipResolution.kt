package com.alsalin.core.net

/** Результат каскадного резолва клипа: сам клип + по-провайдерные попытки для диагностики. */
data class ClipResolution(
    val clip: ClipSpec,
    val attempts: List<ClipAttempt> = emptyList(),
) {
    /** Однострочная сводка попыток: «провайдер: результат · провайдер: результат». */
    fun summary(): String = attempts.joinToString(" · ") { "${it.provider}: ${it.result}" }
}

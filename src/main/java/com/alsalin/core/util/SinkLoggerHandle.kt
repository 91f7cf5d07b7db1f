package com.alsalin.core.util

/**
 * A [LoggerHandle] backed by a plain callback: every message is forwarded to [sink] together
 * with its [Level].
 */
class SinkLoggerHandle(private val sink: (level: Level, message: String) -> Unit) : LoggerHandle {
    enum class Level { INFO, WARNING, ERROR }

    /**
     * The sink runs synchronously on the caller's thread, and anything it throws propagates.
     */
    override fun info(message: String) = sink(Level.INFO, message)
    override fun warning(message: String) = sink(Level.WARNING, message)
    override fun error(message: String) = sink(Level.ERROR, message)
}

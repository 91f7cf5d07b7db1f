/*
 * Declares three severity methods for logging, and the companion's shared SILENT instance lets
 * code that needs a logger run without output.
 */
package com.alsalin.core.util

/** Logging sink; [SILENT] discards all messages. */
interface LoggerHandle {
    fun info(message: String)
    fun warning(message: String)
    fun error(message: String)

    companion object {
        val SILENT: LoggerHandle = object : LoggerHandle {
            override fun info(message: String) {}
            override fun warning(message: String) {}
            override fun error(message: String) {}
        }
    }
}

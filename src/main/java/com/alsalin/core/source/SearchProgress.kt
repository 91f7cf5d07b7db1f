package com.alsalin.core.source

/**
 * Receives progress while sources are searched: per-source task steps and the overall count.
 */
interface SearchProgress {
    /** [completed] of [total] steps of [source]'s current task, described by [message]. */
    fun onSourceTask(source: String, message: String, completed: Int, total: Int)

    /** [completed] of [total] steps of the whole search, described by [message]. */
    fun onOverall(completed: Int, total: Int, message: String)
}

package com.alsalin.core.source

/** A [SearchProgress] that discards all updates. */
object NoSearchProgress : SearchProgress {
    /**
     * Holds no state, so this one instance can serve every search.
     */
    override fun onSourceTask(source: String, message: String, completed: Int, total: Int) {}

    override fun onOverall(completed: Int, total: Int, message: String) {}
}

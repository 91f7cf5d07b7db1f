package com.alsalin.core.source

import okhttp3.Call

/** Отмена сетевого вызова при отмене корутины. */
internal class CallCancelHandler(private val call: Call) : (Throwable?) -> Unit {
    /**
     * Runs for any cause, including null, so the call is cancelled on every completion.
     */
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}

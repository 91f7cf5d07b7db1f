/*
 * Bridges an asynchronous OkHttp call to a suspended coroutine. A network failure, a
 * non-successful HTTP status or a body that does not parse as an object resumes it with an
 * IOException. A parsed JSON object resumes it normally.
 */
package com.alsalin.core.source

import com.alsalin.core.util.JsonUtil
import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Callback OkHttp, возобновляющий корутину. */
internal class ResponseCallback(
    private val continuation: CancellableContinuation<JsonObject>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        runCatching {
            response.use { r ->
                if (!r.isSuccessful) throw IOException("YouTube API: HTTP ${r.code}")
                // A null body, or a null result from parseObject, becomes an error.
                JsonUtil.parseObject(r.body?.string())
                    ?: throw IOException("Некорректный ответ YouTube")
            }
        }.also {
            // Resumes with either the parsed object or whatever runCatching caught.
            continuation.resumeWith(it)
        }
    }
}

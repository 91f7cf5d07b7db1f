@file:JvmName("HttpClientKt")

package com.alsalin.core.net

import okhttp3.Response

/** Reads the body as text, or null when absent/unreadable. */
fun Response.textOrNull(): String? = runCatching { body?.string() }.getOrNull()

package com.alsalin.android

import android.util.Log
import com.alsalin.core.util.LoggerHandle

/**
 * All levels share the "alsalin" tag; info is logged at debug level.
 */
class SearchViewModelLogger : LoggerHandle {
  override fun info(message: String) { Log.d("alsalin", message) }
  override fun warning(message: String) { Log.w("alsalin", message) }
  override fun error(message: String) { Log.e("alsalin", message) }
}

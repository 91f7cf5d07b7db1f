/** Stands in for gomobile's go.Seq, which hands the Android context to the Xray core (libv2ray); the stand-in core needs none. */
package go

import android.content.Context

object Seq {
    @Volatile var context: Context? = null
        private set

    @JvmStatic
    fun setContext(context: Context?) {
        this.context = context
    }
}

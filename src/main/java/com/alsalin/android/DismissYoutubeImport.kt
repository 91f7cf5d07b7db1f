/*
 * Holds dismissYoutubeImport of a bound SearchViewModel as a no-argument function value, so it can
 * be passed as a callback that runs on that model.
 */
package com.alsalin.android

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissYoutubeImport(receiver: SearchViewModel?) : FunctionReferenceImpl( 0, receiver, SearchViewModel::class.java, "dismissYoutubeImport", "dismissYoutubeImport()V", 0),
    Function0<Any?> {
    override operator fun invoke() {
        return (this.receiver as SearchViewModel).dismissYoutubeImport()
    }
}

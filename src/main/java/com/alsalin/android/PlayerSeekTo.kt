/*
 * Wraps seekTo of a bound SearchViewModel as a one-argument function value; the Float given to
 * invoke goes straight to that method.
 */
package com.alsalin.android

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PlayerSeekTo(receiver: SearchViewModel?) : FunctionReferenceImpl( 1, receiver, SearchViewModel::class.java, "seekTo", "seekTo(F)V", 0),
    Function1<Float, Any?> {
    override operator fun invoke(p1: Float) {
        return (this.receiver as SearchViewModel).seekTo(p1)
    }
}

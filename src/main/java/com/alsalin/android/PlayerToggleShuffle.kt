/*
 * Holds toggleShuffle of a bound SearchViewModel as a no-argument function value; each invoke
 * calls it on that model.
 */
package com.alsalin.android

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PlayerToggleShuffle(receiver: SearchViewModel?) : FunctionReferenceImpl( 0, receiver, SearchViewModel::class.java, "toggleShuffle", "toggleShuffle()V", 0),
    Function0<Any?> {
    override operator fun invoke() {
        return (this.receiver as SearchViewModel).toggleShuffle()
    }
}

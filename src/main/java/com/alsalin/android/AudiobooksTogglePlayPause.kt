/*
 * Holds togglePlayPause of a bound SearchViewModel as a no-argument function value that calls that
 * method on the model each time it is invoked.
 */
package com.alsalin.android

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AudiobooksTogglePlayPause(receiver: SearchViewModel?) : FunctionReferenceImpl( 0, receiver, SearchViewModel::class.java, "togglePlayPause", "togglePlayPause()V", 0),
    Function0<Any?> {
    override operator fun invoke() {
        return (this.receiver as SearchViewModel).togglePlayPause()
    }
}

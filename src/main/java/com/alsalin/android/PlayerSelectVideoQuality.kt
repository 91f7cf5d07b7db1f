/*
 * Wraps selectVideoQuality of a bound SearchViewModel as a one-argument function value; the
 * nullable Int given to invoke, null included, is passed on unchanged.
 */
package com.alsalin.android

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PlayerSelectVideoQuality(receiver: SearchViewModel?) : FunctionReferenceImpl( 1, receiver, SearchViewModel::class.java, "selectVideoQuality", "selectVideoQuality(Ljava/lang/Integer;)V", 0),
    Function1<Int?, Any?> {
    override operator fun invoke(p1: Int?) {
        return (this.receiver as SearchViewModel).selectVideoQuality(p1)
    }
}

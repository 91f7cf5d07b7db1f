/*
 * Wraps a bound SearchViewModel as a one-argument function value: each invoke hands the given Book
 * to toggleBookLike on that model.
 */
package com.alsalin.android

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AudiobooksToggleBookLike(receiver: SearchViewModel?) : FunctionReferenceImpl( 1, receiver, SearchViewModel::class.java, "toggleBookLike", "toggleBookLike(Lcom/alsalin/android/ArchiveAudiobooks\$Book;)V", 0),
    Function1<ArchiveAudiobooks.Book, Any?> {
    override operator fun invoke(p1: ArchiveAudiobooks.Book) {
        return (this.receiver as SearchViewModel).toggleBookLike(p1)
    }
}

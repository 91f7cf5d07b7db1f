/*
 * Wraps togglePodcastLike of a bound SearchViewModel as a one-argument function value: each invoke
 * hands the given Show to that method on the model.
 */
package com.alsalin.android

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PodcastsTogglePodcastLike(receiver: SearchViewModel?) : FunctionReferenceImpl( 1, receiver, SearchViewModel::class.java, "togglePodcastLike", "togglePodcastLike(Lcom/alsalin/android/PodcastIndex\$Show;)V", 0),
    Function1<PodcastIndex.Show, Any?> {
    override operator fun invoke(p1: PodcastIndex.Show) {
        return (this.receiver as SearchViewModel).togglePodcastLike(p1)
    }
}

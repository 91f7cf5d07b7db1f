/*
 * Wraps playSpokenAudio of a bound SearchViewModel as a three-argument function value that
 * forwards a SongInfo list, an Int and a String to it, in that order.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PodcastsPlaySpokenAudio(receiver: SearchViewModel?) : FunctionReferenceImpl( 3, receiver, SearchViewModel::class.java, "playSpokenAudio", "playSpokenAudio\$app_debug(Ljava/util/List;ILjava/lang/String;)V", 0),
    Function3<List<SongInfo>, Int, String, Any?> {
    override fun invoke(p: List<SongInfo>, p2: Int, p3: String) {
        return (this.receiver as SearchViewModel).playSpokenAudio(p, p2, p3)
    }
}

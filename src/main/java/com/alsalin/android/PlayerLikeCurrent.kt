package com.alsalin.android

import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Adapted reference: likeCurrent returns a Unit value, as its signature states, instead of void.
 */
internal class PlayerLikeCurrent(receiver: SearchViewModel?) :
    AdaptedFunctionReference(
        0,
        receiver,
        SearchViewModel::class.java,
        "likeCurrent",
        "likeCurrent()Lkotlin/Unit;",
        8
    ),
    Function0<Any?> {
    override operator fun invoke() {
        // The result of likeCurrent() is discarded by this adapted reference
        (this.receiver as SearchViewModel).likeCurrent()
    }
}

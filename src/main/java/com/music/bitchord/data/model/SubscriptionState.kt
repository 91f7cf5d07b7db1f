package com.music.bitchord.data.model

/** Subscribe state for a channel. */
data class SubscriptionState(val channelId: String, val subscribed: Boolean)

package com.music.bitchord.data.model

/** A song's rating, named as YouTube's `likeStatus` values. */
enum class LikeStatus { LIKE, DISLIKE, INDIFFERENT }

/*
 * Keeps file-private category browse params, each equal to the params of one or more TopPickMood
 * entries.
 */
package com.music.bitchord.data.model

private const val ENERGIZE = "ggMPOg1uX2lRZUZiMnNrQnJW"
private const val PARTY_CATEGORY = "ggMPOg1uX0pmQ0s2V0JRclZs"
private const val GAMING_CATEGORY = "ggMPOg1uX3NmUVV4Vzl3WGQ0"
private const val ROMANCE = "ggMPOg1uX0FzQ2FhZWtUY211"
private const val SLEEP_CATEGORY = "ggMPOg1uX1MxaFQ3Z0JMZkN4"
private const val WORKOUT = "ggMPOg1uX09LWkhnTjRGRUJh"
private const val FEEL_GOOD_CATEGORY = "ggMPOg1uXzZQbDB5eThLRTQ3"
/**
 * Eight TopPickMood entries share this value and are told apart by their shelf words.
 */
private const val CHILL_CATEGORY = "ggMPOg1uX1JOQWZFeDByc2Jm"
private const val SAD = "ggMPOg1uX0JLQ0gySWZKZVY1"
private const val FOCUS_CATEGORY = "ggMPOg1uX0NvNGNhWThMYWRh"
private const val COMMUTE = "ggMPOg1uX044Z2o5WERLckpU"

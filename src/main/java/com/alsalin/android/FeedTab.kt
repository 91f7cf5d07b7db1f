/*
 * Fixed set of five feed tabs, kept in declaration order.
 */
package com.alsalin.android

enum class FeedTab { SEARCH, WAVE, LIKES, ARTISTS, SETTINGS }

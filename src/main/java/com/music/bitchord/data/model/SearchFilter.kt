package com.music.bitchord.data.model

/**
 * A search restricted to one kind of result; [params] is the token sent as the `search`
 * request's `params`, null for an unfiltered search.
 */
enum class SearchFilter(val params: String?) {
    VIDEOS("EgWKAQIQAWoMEA4QChADEAQQCRAF"),
}

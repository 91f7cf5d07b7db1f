/*
 * Immutable value grouping a genre's id, label, query and keyword list.
 */
package com.alsalin.android

data class Genre(
    val id: String,
    val label: String,
    val query: String,
    val keywords: List<String>,
)

/*
 * Declares five glyph constants; they carry no properties or behavior.
 */
package com.alsalin.android

internal enum class NavigationGlyph { WAVE, SEARCH, LIBRARY, ARTIST, SETTINGS }

package com.alsalin.core.net

/** Источник медиа-клипа с отображаемой меткой. */
enum class ClipSource(val label: String) {
    SPOTIFY("Spotify Canvas"),
    APPLE("Apple Motion"),
    TIDAL("Tidal"),
    COMMUNITY("Community"),
    /**
     * Default source of ClipSpec.Video when a provider passes none.
     */
    OTHER("Клип"),
}

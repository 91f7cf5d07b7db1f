package com.alsalin.android

/**
 * The visual player themes.
 */
enum class PlayerTheme(val branded: Boolean = false) {
    /**
     * YANDEX, SPOTIFY and APPLE are branded, while DEFAULT and EXPRESSIVE are not.
     */
    DEFAULT, EXPRESSIVE, YANDEX(branded = true), SPOTIFY(branded = true), APPLE(branded = true)
}

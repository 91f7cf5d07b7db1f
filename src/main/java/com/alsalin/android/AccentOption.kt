package com.alsalin.android

/** An accent color choice; `hue` may be null. */
data class AccentOption(val id: String, val label: String, val hue: Float?)

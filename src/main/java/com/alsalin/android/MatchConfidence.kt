package com.alsalin.android

/** How surely an imported track was matched to a found song, strongest first. */
enum class MatchConfidence { EXACT, DOUBTFUL, NONE }

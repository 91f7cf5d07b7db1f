package com.obdenix.innertubex.models

import java.util.Locale

/** The country ([gl]) and language ([hl], e.g. "ru" or "pt-BR") requests are made for. */
data class YouTubeLocale(val gl: String, val hl: String) {
    /** The `Accept-Language` value for [hl]: "pt-BR,pt;q=0.9", then English as the fallback. */
    fun acceptLanguageHeader(): String {
        val languages = listOf(hl, hl.substringBefore('-'), "en").distinct()
        return languages.mapIndexed { i, tag -> if (i == 0) tag else "$tag;q=0.${10 - i}" }
            .joinToString(",")
    }

    companion object {
        /** The device's locale; US English when it names no country or language. */
        fun default(): YouTubeLocale {
            val locale = Locale.getDefault()
            return YouTubeLocale(
                gl = locale.country.ifEmpty { "US" },
                hl = locale.toLanguageTag().takeUnless { locale.language.isEmpty() } ?: "en",
            )
        }
    }
}

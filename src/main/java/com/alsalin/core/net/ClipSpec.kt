package com.alsalin.core.net

/** Описание фонового клипа для подложки плеера: либо видео, либо просто обложка. */
sealed interface ClipSpec {
    /**
     * Provider name; Motion falls back to a fixed label when none is given.
     */
    val provider: String
    /**
     * Null when no cover is known; the default for both variants.
     */
    val coverUrl: String?

    /** Видео-клип. [fallbackUrl] — запасной URL; [portraitUrl] — необязательный портретный вариант. */
    data class Video(
        val url: String,
        override val provider: String,
        override val coverUrl: String? = null,
        val headers: Map<String, String> = emptyMap(),
        val source: ClipSource = ClipSource.OTHER,
        val fallbackUrl: String? = null,
        val portraitUrl: String? = null,
    ) : ClipSpec

    /** Нет видео, есть только статичная обложка. */
    data class Motion(
        override val provider: String = "Обложка",
        override val coverUrl: String? = null,
    ) : ClipSpec
}

package com.alsalin.core.source

/**
 * Factory helpers for constructing clients by name.
 *
 * Each entry in [builders] is a constructor taking a [MusicClientConfig].
 */
object MusicClientRegistry {

    /**
     * A linked map keeps insertion order, so registeredModules and the error message list sources
     * in exactly this order.
     */
    private val builders: Map<String, (MusicClientConfig) -> BaseMusicClient> = linkedMapOf(
        "YouTubeMusicClient"    to { it: MusicClientConfig -> YouTubeMusicClient(it) },
        "QobuzMusicClient"      to ::QobuzMusicClient,
        "DeezerMusicClient"     to ::DeezerMusicClient,
        "SoundCloudMusicClient" to ::SoundCloudMusicClient,
        "YandexMusicClient"     to ::YandexMusicClient,
        "VKMusicClient"         to ::VKMusicClient,
    )

    /**
     * These keys are the only names build accepts, matched exactly and case-sensitively.
     */
    val registeredModules: Set<String> get() = builders.keys

    /** Per-source MusicClientConfig; currently the base config for every source. */
    fun configFor(source: String, base: MusicClientConfig): MusicClientConfig = base

    /** Returns null if source is not registered. */
    fun build(source: String, config: MusicClientConfig): BaseMusicClient? =
        builders[source]?.invoke(config)

    /**
     * Unlike build, an unknown source throws IllegalStateException listing every registered name
     * instead of returning null.
     */
    fun require(source: String, config: MusicClientConfig): BaseMusicClient {
        return build(source, config)
            ?: throw IllegalStateException(
                """Invalid music source "$source"; expected one of (${builders.keys.joinToString(", ")})"""
            )
    }
}

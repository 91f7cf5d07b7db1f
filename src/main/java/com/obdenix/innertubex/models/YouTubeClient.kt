package com.obdenix.innertubex.models

/**
 * One InnerTube client identity: what it is sent as ([clientName], [clientVersion], the numeric
 * [clientId] of the `X-YouTube-Client-Name` header, [userAgent]) and how its player requests
 * are built.
 */
data class YouTubeClient(
    val clientName: String,
    val clientVersion: String,
    val clientId: String,
    /** May hold a `{language}` placeholder, filled with the session's `hl` per request. */
    val userAgent: String,
    /** Player requests carry the player script's signature timestamp. */
    val useSignatureTimestamp: Boolean = false,
    /** An embedded player; requests name the embedding page. */
    val isEmbedded: Boolean = false,
    /** Plays through YouTube Music's player, which takes no HTML5 or integrity preferences. */
    val useMusicPlayerEndpoint: Boolean = false,
) {
    /** The request `context` for this client in [locale], for [visitorData] and signed-in [dataSyncId]. */
    fun toContext(locale: YouTubeLocale, visitorData: String?, dataSyncId: String?): Context = Context(
        client = Context.Client(
            clientName = clientName,
            clientVersion = clientVersion,
            gl = locale.gl,
            hl = locale.hl,
            visitorData = visitorData,
        ),
        thirdParty = if (isEmbedded) Context.ThirdParty(embedUrl = "https://www.youtube.com/") else null,
        user = dataSyncId?.let { Context.User(onBehalfOfUser = it) },
    )
}

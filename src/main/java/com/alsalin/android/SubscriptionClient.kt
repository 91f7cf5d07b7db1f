package com.alsalin.android

/**
 * User-selectable client identity for the VPN subscription fetch, carrying the
 * `User-Agent` of that client.
 *
 * [AUTO] has an empty `User-Agent`; it stands for trying the identities in [AUTO_ORDER].
 */
enum class SubscriptionClient(
    val id: String,
    val label: String,
    val userAgent: String,
) {
    /**
     * AUTO is not in AUTO_ORDER, so its empty User-Agent is never among the identities tried.
     */
    AUTO("auto", "Авто", ""),
    HAPP("happ", "Happ", "Happ/2.9.0"),
    V2RAYNG("v2rayng", "v2rayNG", "v2rayNG/1.9.40"),
    INCY("incy", "INCY", "INCY/1.0.0"),
    ;

    /**
     * A null or unmatched stored id also resolves to AUTO.
     */
    companion object {
        /** The concrete identities tried, in order, for [AUTO]. */
        val AUTO_ORDER: List<SubscriptionClient> = listOf(HAPP, V2RAYNG, INCY)

        /** The client with the given [id], or [AUTO] if none matches. */
        fun byId(id: String?): SubscriptionClient = entries.firstOrNull { it.id == id } ?: AUTO
    }
}

package com.obdenix.innertubex.models

import kotlinx.serialization.Serializable

/** The `context` object of an InnerTube request; null parts are left out. */
@Serializable
data class Context(
    val client: Client,
    val thirdParty: ThirdParty? = null,
    val user: User? = null,
) {
    @Serializable
    data class Client(
        val clientName: String,
        val clientVersion: String,
        val gl: String,
        val hl: String,
        val visitorData: String? = null,
    )

    @Serializable
    data class ThirdParty(val embedUrl: String)

    @Serializable
    data class User(val onBehalfOfUser: String)
}

/*
 * Describes one VPN profile; subscriptionUrl defaults to null when it is not given.
 */
package com.alsalin.android

data class VpnProfile(
    val id: String,
    val name: String,
    val protocol: String,
    val server: String,
    val port: Int,
    val shareUri: String,
    val subscriptionUrl: String? = null,
)

/*
 * Lists the two pages the VPN menu can show: MAIN and SERVERS.
 */
package com.alsalin.android

internal enum class VpnMenuPage { MAIN, SERVERS }

/*
 * Computes CIDR blocks that together cover all IPv4 and IPv6 addresses except the given ones.
 * routesExcluding sorts the inputs by family and starts split at prefix zero, and split halves
 * each block until it holds no excluded address.
 */
package com.alsalin.android

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

object VpnRoutes {
    data class Route(val address: InetAddress, val prefix: Int)

    fun routesExcluding(excluded: Collection<InetAddress>): List<Route> {
        val ipv4 = excluded.filterIsInstance<Inet4Address>().map { it.address }
        val ipv6 = excluded.filterIsInstance<Inet6Address>().map { it.address }
        return buildList {
            split(ByteArray(4), 0, ipv4, this)
            split(ByteArray(16), 0, ipv6, this)
        }
    }

    /**
     * A block with no excluded address is emitted whole, and a full-length block is itself an
     * excluded address, so it is dropped. Excluding one IPv4 host yields 32 routes.
     */
    private fun split(base: ByteArray, prefix: Int, excluded: List<ByteArray>, out: MutableList<Route>) {
        val crossing = excluded.filter { it.startsWith(base, prefix) }
        if (crossing.isEmpty()) {
            out += Route(InetAddress.getByAddress(base.copyOf()), prefix)
            return
        }
        if (prefix == base.size * 8) return
        val right = base.copyOf()
        // Setting the bit just after the prefix gives the upper half block.
        right[prefix / 8] = (right[prefix / 8].toInt() or (0x80 shr (prefix % 8))).toByte()
        split(base.copyOf(), prefix + 1, crossing, out)
        split(right, prefix + 1, crossing, out)
    }

    private fun ByteArray.startsWith(prefix: ByteArray, bits: Int): Boolean {
        for (bit in 0 until bits) {
            val mask = 0x80 shr (bit % 8)
            if ((this[bit / 8].toInt() and mask) != (prefix[bit / 8].toInt() and mask)) return false
        }
        return true
    }
}

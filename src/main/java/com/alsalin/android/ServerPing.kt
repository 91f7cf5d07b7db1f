package com.alsalin.android

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * TCP-пинг конфигов: меряем время TCP-коннекта до порта сервера.
 */
object ServerPing {

    /** Не удалось измерить (порт закрыт/фильтруется, таймаут, неразрешимый хост). */
    const val UNREACHABLE = -1L

    /** Протокол идёт по UDP — TCP-пингом не измеряется. */
    const val UNSUPPORTED = -3L

    private val udpProtocols = setOf("hysteria", "hysteria2", "tuic", "wireguard")

    /**
     * Case-insensitive. Any protocol not listed counts as TCP-measurable.
     */
    fun isMeasurable(protocol: String): Boolean = protocol.lowercase() !in udpProtocols

    /** Лучший из [attempts] попыток TCP-коннекта в мс, либо [UNREACHABLE]. */
    suspend fun tcpPing(host: String, port: Int, timeoutMs: Int = 3000, attempts: Int = 2): Long =
        withContext(Dispatchers.IO) {
            // Resolved once, before timing starts, so DNS lookup time never counts toward the RTT.
            // A failed lookup returns UNREACHABLE without any connect attempt.
            val address = runCatching {
                // Предпочитаем IPv4, иначе берём первый адрес.
                InetAddress.getAllByName(host).let { all -> all.firstOrNull { it is Inet4Address } ?: all.first() }
            }.getOrNull() ?: return@withContext UNREACHABLE
            var best = Long.MAX_VALUE
            repeat(attempts) {
                val start = System.nanoTime()
                val ok = runCatching {
                    Socket().use { it.connect(InetSocketAddress(address, port), timeoutMs) }
                }.isSuccess
                if (ok) {
                    val rtt = (System.nanoTime() - start) / 1_000_000
                    // Clamped to at least 1 ms so a successful sub-millisecond connect is never
                    // reported as 0.
                    if (rtt < best) best = maxOf(rtt, 1L)
                }
            }
            // Also UNREACHABLE when every attempt failed, or when attempts is zero or negative.
            if (best == Long.MAX_VALUE) UNREACHABLE else best
        }

    /** Пинг одного профиля (с учётом UDP-протоколов). */
    suspend fun ping(profile: VpnProfile): Long {
        if (!isMeasurable(profile.protocol)) return UNSUPPORTED
        return tcpPing(profile.server, profile.port)
    }

    /** Пингует список параллельно, не более [parallelism] одновременно. */
    suspend fun pingAll(
        profiles: List<VpnProfile>,
        parallelism: Int = 6,
        onResult: (profileId: String, ms: Long) -> Unit,
    ) {
        coroutineScope {
            val gate = Semaphore(parallelism)
            profiles.map { p ->
                async {
                    // Results arrive in completion order, not list order. A parallelism below 1
                    // makes Semaphore throw.
                    gate.withPermit { onResult(p.id, ping(p)) }
                }
            }.awaitAll()
        }
    }
}

package com.alsalin.android

import com.alsalin.core.net.HttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.net.URLConnection

object MusicProxySelector : ProxySelector() {
    @Volatile
    private var localProxy: Proxy? = null
    private var systemSelector: ProxySelector? = null
    private val connecting = MutableStateFlow(false)

    fun beginConnection() {
        connecting.value = true
    }

    suspend fun awaitConnection() {
        withTimeoutOrNull(CONNECTION_WAIT_MS) {
            // Returns at once if nothing is pending; a timeout also returns normally, so callers
            // cannot tell it apart from success.
            connecting.first { !it }
        }
    }

    fun openConnection(url: URL): URLConnection =
        localProxy?.let { url.openConnection(it) } ?: url.openConnection()

    fun install() {
        val current = getDefault()
        // Skipping a second install keeps systemSelector from pointing at this object, which would
        // make select call itself.
        if (current === this) return
        systemSelector = current
        setDefault(this)
    }

    fun usePort(port: Int) {
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))
        localProxy = proxy
        HttpClient.setApplicationProxy(proxy)
        connecting.value = false
    }

    fun clear() {
        localProxy = null
        HttpClient.setApplicationProxy(null)
        connecting.value = false
    }

    override fun select(uri: URI): List<Proxy> {
        val proxy = localProxy
        return if (proxy != null &&
            (uri.scheme == "http" || uri.scheme == "https")
        ) {
            listOf(proxy)
        } else {
            systemSelector?.select(uri) ?: listOf(Proxy.NO_PROXY)
        }
    }

    override fun connectFailed(
        uri: URI,
        address: SocketAddress,
        failure: IOException,
    ) {
        if (address != localProxy?.address()) systemSelector?.connectFailed(uri, address, failure)
    }
}

private const val CONNECTION_WAIT_MS = 15_000L

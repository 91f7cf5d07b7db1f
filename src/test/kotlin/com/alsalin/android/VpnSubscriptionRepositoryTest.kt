/*
 * Checks two things in the VPN code: a subscription link found inside free text is fetched,
 * decoded into profiles and kept, and an Xray config is built from one parsed share link. The
 * local server answers /sub with the base64 of the current [links], joined by newlines. The body
 * is built on each request, so reassigning [links] in the middle of a test changes what the next
 * refresh downloads. Every step uses a new repository instance, so the final assertion reads only
 * what persisted between instances.
 */
package com.alsalin.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VpnSubscriptionRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private var links = listOf(
        "vless://11111111-2222-3333-4444-555555555555@a.example:443?security=tls&sni=a.example#Первый",
        "trojan://secret@b.example:8443#Second",
    )
    /**
     * Port 0 lets the system choose a free loopback port, and [url] reads that port back from the
     * started server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/sub") { exchange ->
            val body = Base64.getEncoder().encode(links.joinToString("\n").toByteArray())
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/sub"

    @After
    fun stop() = server.stop(0)

    @Test
    fun subscriptionProfilesAreParsedAndKept() {
        // The "Ссылка: " prefix shows that add finds the URL inside the surrounding text. Each
        // profile's name comes from the part after '#' in its link.
        val added = VpnSubscriptionRepository(context).add("Ссылка: $url")
        assertEquals(listOf("Первый" to "Vless", "Second" to "Trojan"), added.map { it.name to it.protocol })
        assertEquals(listOf(url, url), added.map { it.subscriptionUrl })

        // The vmess link carries base64 JSON whose "ps" field is expected to become the profile
        // name "Third".
        links = links + ("vmess://" + Base64.getEncoder().encodeToString("""{"ps":"Third","add":"c.example","port":"443","id":"x"}""".toByteArray()))
        val refreshed = VpnSubscriptionRepository(context).refresh(url)
        // Refreshing keeps the ids of the two unchanged profiles and appends the new profile after
        // them.
        assertEquals(added.map { it.id }, refreshed.take(2).map { it.id })
        assertEquals(listOf("Первый", "Second", "Third"), VpnSubscriptionRepository(context).profiles.map { it.name })
    }

    @Test
    fun xrayConfigListensOnTheAskedPort() {
        val profile = VpnShareLinkParser.parse(links.first()).single()
        // The second argument of build is the inbound port. The test then reads inbounds[0].port,
        // along with outbounds[0]'s protocol and its first vnext address.
        val config = Json.parseToJsonElement(XrayConfigFactory.build(profile, 10809)).jsonObject
        assertEquals(10809, config["inbounds"]!!.jsonArray[0].jsonObject["port"]!!.jsonPrimitive.int)
        val proxy = config["outbounds"]!!.jsonArray[0].jsonObject
        assertEquals("vless", proxy["protocol"]!!.jsonPrimitive.content)
        val server = proxy["settings"]!!.jsonObject["vnext"]!!.jsonArray[0].jsonObject
        assertEquals("a.example", server["address"]!!.jsonPrimitive.content)
    }
}

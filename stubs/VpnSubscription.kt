/** Stands in for a VPN provider's subscription URL (vpn.example/sub/<token>): share links, base64 or Xray JSON, with servers on this machine. */
package stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID

object VpnSubscription {
    /** A local port nothing listens on, for the servers marked dead. */
    val deadPort: Int by lazy { ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort } }

    /** Live servers sit on the stub proxy's port (so pings and the core stand-in's outbound reach it), dead ones on a closed port. */
    private fun port(s: VpnServer) = if (s.alive) StubProxy.port else deadPort
    private fun id(s: VpnServer) = UUID.nameUUIDFromBytes(s.name.toByteArray()).toString()

    /** A browser gets the provider's page, VPN clients (by User-Agent) the list; `format=base64|json` picks the encoding. */
    fun sub(req: Req): Res? {
        if (req.path != "/sub/${Data.c.keys.vpn}") return null
        if (listOf("Happ/", "v2rayNG/", "INCY/").none { req.header("User-Agent").orEmpty().startsWith(it) }) return html("Откройте ссылку в приложении VPN.")
        val links = Data.c.vpn.joinToString("\n") { s ->
            "${s.protocol}://${id(s)}@127.0.0.1:${port(s)}?security=tls&type=tcp#${URLEncoder.encode(s.name, "UTF-8").replace("+", "%20")}"
        }
        return when (req.q("format")) {
            "base64" -> text(Base64.getEncoder().encodeToString(links.toByteArray()))
            "json" -> json(Data.c.vpn.map { s ->
                val server = obj("address" to "127.0.0.1", "port" to port(s))
                val settings = if (s.protocol == "trojan") obj("servers" to listOf(server + obj("password" to id(s))))
                    else obj("vnext" to listOf(server + obj("users" to listOf(obj("id" to id(s))))))
                obj("remarks" to s.name, "outbounds" to listOf(obj("protocol" to s.protocol, "settings" to settings), obj("protocol" to "freedom")))
            })
            else -> text(links)
        }
    }
}

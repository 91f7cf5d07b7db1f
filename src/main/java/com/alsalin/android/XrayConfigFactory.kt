package com.alsalin.android

import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Builds the Xray config that MusicVpnService starts for a profile: one HTTP inbound on
 * 127.0.0.1 at [build]'s port, and the profile's server as the first (default) outbound, then a
 * direct one. Profiles from an Xray-JSON subscription bring their own outbounds.
 */
object XrayConfigFactory {
    fun build(profile: VpnProfile, port: Int): String = buildJsonObject {
        putJsonObject("log") { put("loglevel", "warning") }
        putJsonArray("inbounds") {
            add(buildJsonObject {
                put("tag", "http-in"); put("listen", "127.0.0.1"); put("port", port); put("protocol", "http")
            })
        }
        val outbounds = if (profile.shareUri.startsWith(VpnShareLinkParser.XRAY_JSON_PREFIX)) {
            Json.parseToJsonElement(VpnShareLinkParser.xrayJsonOutbounds(profile.shareUri)) as JsonArray
        } else buildJsonArray {
            add(outbound(profile))
            add(buildJsonObject { put("tag", "direct"); put("protocol", "freedom") })
        }
        put("outbounds", outbounds)
    }.toString()

    private fun outbound(profile: VpnProfile): JsonObject {
        val scheme = profile.shareUri.substringBefore("://").lowercase()
        if (scheme == "vmess") return vmess(profile)
        val uri = URI(profile.shareUri)
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        val user = decode(uri.rawUserInfo.orEmpty().replace("+", "%2B"))
        return when (scheme) {
            "vless" -> proxy("vless", query["type"], query["security"] ?: "none", query) {
                put("vnext", server(profile) {
                    put("id", user); put("encryption", query["encryption"] ?: "none")
                    query["flow"]?.let { put("flow", it) }
                })
            }
            "trojan" -> proxy("trojan", query["type"], query["security"] ?: "tls", query) {
                put("servers", buildJsonArray {
                    add(buildJsonObject { address(profile); put("password", user) })
                })
            }
            "ss", "shadowsocks" -> {
                // SIP002 keeps "method:password" plain or in base64 before the '@'.
                val credentials = if (':' in user) user
                else String(Base64.getUrlDecoder().decode(user.trimEnd('=').replace('+', '-').replace('/', '_')))
                proxy("shadowsocks", null, "none", query) {
                    put("servers", buildJsonArray {
                        add(buildJsonObject {
                            address(profile)
                            put("method", credentials.substringBefore(':'))
                            put("password", credentials.substringAfter(':'))
                        })
                    })
                }
            }
            else -> error("Протокол ${profile.protocol} не поддерживается")
        }
    }

    private fun vmess(profile: VpnProfile): JsonObject {
        val encoded = profile.shareUri.substringAfter("://").filterNot(Char::isWhitespace)
        val text = String(runCatching { Base64.getDecoder().decode(encoded) }
            .getOrElse { Base64.getUrlDecoder().decode(encoded) })
        val fields = Json.parseToJsonElement(text).jsonObject
            .mapValues { it.value.jsonPrimitive.contentOrNull.orEmpty() }.filterValues { it.isNotEmpty() }
        val security = if (fields["tls"] == "tls") "tls" else "none"
        // Share-link names for the same settings: host, sni and fp as in vless links.
        val query = mapOf("host" to fields["host"], "path" to fields["path"], "sni" to fields["sni"],
            "fp" to fields["fp"], "alpn" to fields["alpn"], "serviceName" to fields["path"])
            .filterValues { it != null }.mapValues { it.value!! }
        return proxy("vmess", fields["net"], security, query) {
            put("vnext", server(profile) {
                put("id", fields["id"].orEmpty()); put("alterId", fields["aid"]?.toIntOrNull() ?: 0)
                put("security", fields["scy"] ?: "auto")
            })
        }
    }

    private fun proxy(
        protocol: String,
        network: String?,
        security: String,
        query: Map<String, String>,
        settings: JsonObjectBuilder.() -> Unit,
    ): JsonObject = buildJsonObject {
        put("tag", "proxy")
        put("protocol", protocol)
        putJsonObject("settings", settings)
        putJsonObject("streamSettings") {
            val net = network ?: "tcp"
            put("network", net)
            put("security", security)
            val sni = query["sni"] ?: query["peer"]
            when (security) {
                "tls" -> putJsonObject("tlsSettings") {
                    sni?.let { put("serverName", it) }
                    query["fp"]?.let { put("fingerprint", it) }
                    query["alpn"]?.let { alpn -> putJsonArray("alpn") { alpn.split(',').forEach { add(it) } } }
                }
                "reality" -> putJsonObject("realitySettings") {
                    sni?.let { put("serverName", it) }
                    put("fingerprint", query["fp"] ?: "chrome")
                    query["pbk"]?.let { put("publicKey", it) }
                    query["sid"]?.let { put("shortId", it) }
                    query["spx"]?.let { put("spiderX", it) }
                }
            }
            when (net) {
                "ws", "httpupgrade", "xhttp" -> putJsonObject("${net}Settings") {
                    put("path", query["path"] ?: "/")
                    query["host"]?.let { put("host", it) }
                }
                "grpc" -> putJsonObject("grpcSettings") { put("serviceName", query["serviceName"].orEmpty()) }
            }
        }
    }

    private fun server(profile: VpnProfile, user: JsonObjectBuilder.() -> Unit) = buildJsonArray {
        add(buildJsonObject {
            address(profile)
            putJsonArray("users") { add(buildJsonObject(user)) }
        })
    }

    private fun JsonObjectBuilder.address(profile: VpnProfile) {
        put("address", profile.server)
        put("port", profile.port)
    }

    private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")
}

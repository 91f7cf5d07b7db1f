/*
 * Turns pasted text or a downloaded subscription body into a deduplicated list of VpnProfile, and
 * finds a subscription address to download. parse tries Xray JSON first. If that yields nothing,
 * it scans the text and its base64-decoded form line by line, sending vmess links to parseVmess
 * and other schemes to parseUri. extractSubscriptionUrl looks for an http(s) address inside an app
 * import link or in plain text. explainEmpty and preview build user messages when nothing parsed.
 * Failures on the parse path yield null or an empty list instead of exceptions.
 */
package com.alsalin.android

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object VpnShareLinkParser {
    const val ENCRYPTED_LINK_MESSAGE =
        "Это зашифрованная ссылка (happ://crypt… / incy://crypt…): провайдер скрыл в ней адрес подписки, " +
            "и она открывается только в приложении Happ или INCY. " +
            "Попросите у провайдера обычную ссылку подписки https://… и вставьте её сюда."

    private val supported = setOf(
        "vless",
        "vmess",
        "trojan",
        "ss",
        "shadowsocks",
        "hysteria",
        "hysteria2",
        "hy2",
        "tuic",
        "anytls",
        "wireguard",
        "wg",
        "socks",
        "socks5",
    )

    /**
     * Anchored with ^, so it only matches when the first non-blank line itself begins with one of
     * these client import schemes.
     */
    private val importSchemes = Regex("""(?i)^(?:v2raytun|happ|incy|v2box|hiddify|clash|clashmeta|sing-box|v2rayn|v2rayng|streisand|karing|flclash|shadowrocket|nekoray|husi|exclave)://\S*""")
    /**
     * Matches a share-link scheme at the start of the text or after whitespace; "hysteria2?"
     * covers hysteria and hysteria2, "socks5?" covers socks and socks5.
     */
    private val shareSchemes = Regex("""(?i)(?:^|\s)(?:vless|vmess|trojan|ss|shadowsocks|hysteria2?|hy2|tuic|anytls|wireguard|wg|socks5?)://""")
    private val httpUrl = Regex("""(?i)https?://[^\s"'<>]+""")
    // Зашифрованные ссылки провайдеров вида happ://crypt5/, incy://crypt/, v2raytun://crypt4/...
    private val encryptedLink = Regex("""(?i)\b(?:happ://crypt\d*|incy://crypt\d*|v2raytun://crypt\d*)/""")

    /** Протоколы outbound'ов, которые берутся из Xray-JSON подписки. */
    private val xrayProxyProtocols = setOf("vless", "vmess", "trojan", "shadowsocks")

    fun extractSubscriptionUrl(input: String): String? {
        val text = input.trim()
        if (text.isEmpty()) return null
        // Поддержка двух форматов:
        // 1) provider://... (Happ/INCY и др.)
        // 2) текст с обычной http(s)-ссылкой (но не share-ссылки vless/vmess/trojan...)
        val firstLine = text.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        if (importSchemes.containsMatchIn(firstLine)) {
            // The parameter value ends at the next & or whitespace; a bad percent escape makes
            // URLDecoder throw, and the raw value is used instead.
            Regex("""(?i)[?&]url=([^&\s]+)""").find(firstLine)?.let { param ->
                val decoded = runCatching { URLDecoder.decode(param.groupValues[1], "UTF-8") }
                    .getOrDefault(param.groupValues[1])
                httpUrl.find(decoded)?.value?.cleanUrl()?.let { return it }
            }
            // Covers import links without a url parameter, or whose parameter holds no http(s)
            // address, by decoding and searching the whole first line.
            val fallbackDecoded = runCatching { URLDecoder.decode(firstLine, "UTF-8") }.getOrDefault(firstLine)
            httpUrl.find(fallbackDecoded)?.value?.cleanUrl()?.let { return it }
        }
        // Runs only after the import-link branch, so an import link still wins. Otherwise any
        // share link in the text means null, so an http address inside such links is not mistaken
        // for a subscription.
        if (shareSchemes.containsMatchIn(text)) return null
        return httpUrl.find(text)?.value?.cleanUrl()
    }

    private fun String.cleanUrl(): String = trimEnd(*charArrayOf())

    /** true, если во входе есть зашифрованная ссылка провайдера. */
    fun isEncryptedProviderLink(input: String): Boolean = encryptedLink.containsMatchIn(input)

    /** Короткое превью ответа (с base64-декодированием) для сообщений об ошибках. */
    internal fun preview(content: String): String {
        // The decoded text replaces the original only when decodeBase64 accepts it (it contains
        // "://" or starts with "{"). It is cut to 160 chars before cleaning and to 90 after. Tab,
        // LF and CR survive the control-char filter and are then collapsed into single spaces.
        val decoded = decodeBase64(content.trim())?.takeIf { it.isNotBlank() } ?: content
        return decoded.trim().take(160)
            .replace(Regex("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]"), "")
            .replace(Regex("\\s+"), " ")
            .take(90)
    }

    /**
     * Человекочитаемое объяснение, почему из ответа не вышло ни одного профиля.
     * [downloaded] — было ли загружено тело ответа.
     */
    fun explainEmpty(content: String, downloaded: Boolean): String {
        // Only the first 300 chars, lowercased, are inspected. The checks run in order: HTML, then
        // Clash YAML, then JSON, then the generic fallback.
        val head = content.trimStart().take(300).lowercase()
        val isHtml = head.startsWith("<!doctype") || head.startsWith("<html") || head.contains("<head")
        if (isHtml) {
            return "По ссылке открылась веб-страница, а не подписка. " +
                "Скопируйте именно ссылку подписки из панели."
        }
        // Clash is recognised by a top-level proxies key at the start or at a line start, or by a
        // leading port/mixed-port key.
        val isClash = head.startsWith("proxies:") || head.contains("\nproxies:") ||
            head.startsWith("port:") || head.startsWith("mixed-port:")
        if (isClash) {
            return "Подписка в формате Clash (YAML), он не поддерживается. " +
                "Выберите в панели формат «V2Ray / base64» или Xray-JSON."
        }
        if (head.startsWith("{") || head.startsWith("[")) {
            // JSON есть, но поддерживаемых прокси-outbound'ов в нём не нашлось.
            return "Подписка в формате JSON, но без серверов VLESS/VMess/Trojan/Shadowsocks (sing-box не поддерживается). " +
                "Выберите в панели формат «V2Ray / base64» или Xray-JSON. " +
                "Начало ответа: «${preview(content)}"
        }
        // Without a downloaded body there is nothing to preview, so the generic no-links text is
        // returned.
        return if (downloaded) {
            "Подписка загружена, но серверов в ней не нашлось (VLESS, VMess, Trojan, Shadowsocks). " +
                "Начало ответа: «${preview(content)}"
        } else {
            "Не найдены поддерживаемые VPN-ссылки (VLESS, VMess, Trojan, Shadowsocks, Hysteria2, TUIC)"
        }
    }

    /**
     * Префикс shareUri для профилей из Xray-JSON (payload — base64url
     * исходного массива outbounds).
     */
    const val XRAY_JSON_PREFIX = "xray-json://"

    /**
     * Разбирает Xray-совместимую JSON-подписку: массив [{remarks, outbounds, ...}, ...]
     * или одиночный объект. Для каждого элемента берётся первый outbound-прокси
     * (vless/vmess/trojan/shadowsocks), а массив outbounds сохраняется целиком.
     * Возвращает пустой список, если формат не Xray-JSON или в нём нигде нет
     * поддерживаемого прокси-сервера.
     */
    private fun parseXrayJson(text: String, source: String?): List<VpnProfile> {
        // Any exception discards the whole result, not just one config. For example, a "protocol"
        // or "remarks" value that is an object makes jsonPrimitive throw.
        return runCatching {
            val root = Json.parseToJsonElement(text)
            val configs: List<JsonElement> = when (root) {
                is JsonArray -> root.toList()
                is JsonObject -> listOf(root)
                else -> return@runCatching emptyList()
            }
            configs.mapNotNull { element ->
                val config = element as? JsonObject ?: return@mapNotNull null
                val outbounds = config["outbounds"] as? JsonArray ?: return@mapNotNull null
                // Outbounds whose protocol, compared case-insensitively, is outside
                // xrayProxyProtocols are skipped; a config with none of these is dropped.
                val firstProxy = outbounds.firstOrNull { outbound ->
                    outbound is JsonObject &&
                        outbound["protocol"]?.jsonPrimitive?.contentOrNull?.lowercase() in xrayProxyProtocols
                } as? JsonObject
                val settings = firstProxy?.get("settings") as? JsonObject
                // Takes "vnext" when present, otherwise "servers", and uses only the first entry
                // of that array.
                val serverNode = ((settings?.get("vnext") ?: settings?.get("servers")) as? JsonArray)
                    ?.firstOrNull() as? JsonObject
                val host = serverNode?.get("address")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                // contentOrNull reads both 443 and "443"; values such as 0, 70000 or "abc" drop
                // the config.
                val port = serverNode?.get("port")?.jsonPrimitive?.contentOrNull?.toIntOrNull()?.takeIf { it in 1..65535 }
                if (firstProxy == null || host == null || port == null) {
                    return@mapNotNull null
                }
                // Имя для UI берётся с уровня самого конфига, иначе — адрес сервера.
                val remarks = config["remarks"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: host
                val protocol = firstProxy["protocol"]?.jsonPrimitive?.contentOrNull
                // Protocols other than vmess and shadowsocks keep their own case with the first
                // letter raised: "vless" becomes "Vless", and "VLESS" stays "VLESS".
                val type = when (protocol?.lowercase()) {
                    "vmess" -> "VMess"
                    "shadowsocks" -> "Shadowsocks"
                    else -> protocol.orEmpty().replaceFirstChar { it.uppercase() }
                }
                // Сохраняем весь массив outbounds конфига.
                VpnProfile(
                    id = UUID.randomUUID().toString(),
                    name = remarks,
                    protocol = type,
                    server = host,
                    port = port,
                    shareUri = XRAY_JSON_PREFIX +
                        Base64.getUrlEncoder().withoutPadding()
                            .encodeToString(outbounds.toString().toByteArray(StandardCharsets.UTF_8)),
                    subscriptionUrl = source,
                )
            }.distinctBy { it.shareUri }
        }.getOrDefault(emptyList())
    }

    /**
     * Возвращает JSON-массив outbounds, который [parseXrayJson] сохранил в
     * [VpnProfile.shareUri] с префиксом [XRAY_JSON_PREFIX].
     */
    fun xrayJsonOutbounds(shareUri: String): String =
        String(Base64.getUrlDecoder().decode(shareUri.removePrefix(XRAY_JSON_PREFIX)), StandardCharsets.UTF_8)

    /**
     * A JSON-looking body that gives no Xray profiles still falls through to line scanning.
     */
    fun parse(input: String, subscriptionUrl: String? = null): List<VpnProfile> {
        // The BOM is removed so that a leading '[' or '{' is seen by the JSON check below.
        val content = input.trim().removePrefix("\uFEFF")
        // Xray-JSON подписку проверяем первой.
        if (content.startsWith("[") || content.startsWith("{")) {
            val fromXrayJson = parseXrayJson(content, subscriptionUrl)
            if (fromXrayJson.isNotEmpty()) return fromXrayJson
        }
        // Одиночную ссылку разбираем как есть, иначе добавляем и base64-декодированный текст.
        val looksLikeSingleLink = content.startsWith(
            "vmess://",
            ignoreCase = true,
        ) || content.startsWith(
            "vless://",
            ignoreCase = true,
        ) || content.startsWith("trojan://", ignoreCase = true) ||
            content.startsWith("ss://", ignoreCase = true)
        // A body that starts with one of these four schemes is scanned as is, with no base64
        // attempt.
        val decoded = if (looksLikeSingleLink) {
            listOf(content)
        } else {
            buildList {
                add(content)
                // The decoded text is added only if decodeBase64 accepts it and it differs from
                // the input. Profiles found in both copies are merged later by shareUri.
                decodeBase64(content)?.takeIf { it != content }?.let(::add)
            }
        }
        return decoded.asSequence()
            .flatMap { it.lineSequence() }
            .flatMap { line ->
                val trimmed = line.trim()
                if (Regex("://").findAll(trimmed).count() > 1) {
                    Regex("\\s+(?=[A-Za-z][A-Za-z0-9+.-]*://)")
                        .split(trimmed)
                        .asSequence()
                } else {
                    sequenceOf(trimmed)
                }
            }
            .mapNotNull { rawLine ->
                val line = rawLine.trim().trim(*charArrayOf())
                // Lines that are not links, including http(s) addresses, come back null from
                // parseUri because their scheme is not in supported.
                when {
                    line.startsWith("vmess://", ignoreCase = true) -> parseVmess(line, subscriptionUrl)
                    else -> parseUri(line, subscriptionUrl)
                }
            }
            .distinctBy { it.shareUri }
            .toList()
    }

    /**
     * The payload must decode to text starting with "{" or containing "://". A non-object root
     * makes jsonObject throw, which ends in null. The original link, unescaped, becomes shareUri.
     */
    private fun parseVmess(link: String, source: String?): VpnProfile? = runCatching {
        val json = decodeBase64(link.substringAfter("vmess://")) ?: return null
        val root = Json.parseToJsonElement(json).jsonObject
        val host = root["add"]?.jsonPrimitive?.content?.takeIf(String::isNotBlank) ?: return null
        val port = root["port"]?.jsonPrimitive?.content?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        VpnProfile(UUID.randomUUID().toString(), root["ps"]?.jsonPrimitive?.content?.takeIf(String::isNotBlank) ?: host, "VMess", host, port, link, source)
    }.getOrNull()

    private fun parseUri(link: String, source: String?): VpnProfile? = runCatching {
        // A link without "://" gives an empty scheme and is rejected.
        val scheme = link.substringBefore("://", "").lowercase()
        if (scheme !in supported) return null
        // java.net.URI rejects spaces and non-ASCII characters, such as readable fragment names,
        // so escaping comes first. The escaped form is also stored as shareUri.
        val escaped = escapeIllegal(link)
        val uri = URI(escaped)
        val authority = uri.rawAuthority.orEmpty()
        val hostPort = authority.substringAfterLast('@')
        // When URI cannot parse a server authority, for example "u@my_host:8443", host and port
        // are cut from the raw authority: "my_host" and 8443. Brackets are stripped from IPv6 like
        // "[::1]:443".
        val host = uri.host ?: hostPort.substringBeforeLast(':', hostPort).trim('[', ']')
        if (host.isBlank()) return null
        // uri.port is -1 when no port is parsed, which triggers the raw-authority fallback.
        val rawPort = uri.port.takeIf { it > 0 } ?: hostPort.substringAfterLast(':', "").toIntOrNull()
        val port = rawPort?.takeIf { it in 1..65535 } ?: defaultPort(scheme)
        if (port !in 1..65535) return null
        // "#My%20Server" becomes "My Server"; URLDecoder also turns '+' into a space. An empty or
        // blank name falls back to the host.
        val name = uri.rawFragment
            ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
            ?.takeIf(String::isNotBlank)
            ?: host
        VpnProfile(
            id = UUID.randomUUID().toString(),
            name = name,
            protocol = when (scheme) {
                "ss", "shadowsocks" -> "Shadowsocks"
                "hysteria2", "hy2" -> "Hysteria2"
                "hysteria" -> "Hysteria"
                "wireguard", "wg" -> "WireGuard"
                "socks", "socks5" -> "SOCKS"
                else -> scheme.replaceFirstChar { it.uppercase() }
            },
            server = host,
            port = port,
            shareUri = escaped,
            subscriptionUrl = source,
        )
    }.getOrNull()

    /**
     * Walks by code point, so a surrogate pair becomes one four-byte UTF-8 sequence. '%' and ASCII
     * control characters pass through, so existing escapes are not encoded twice. Example: a space
     * becomes %20 and 'é' becomes %C3%A9.
     */
    internal fun escapeIllegal(link: String): String {
        val out = StringBuilder()
        var index = 0
        while (index < link.length) {
            val cp = Character.codePointAt(link, index)
            val ch = String(Character.toChars(cp))
            if (cp <= 0x7F && cp.toChar() !in " \"<>\\^`{|}") {
                out.append(ch)
            } else {
                for (b in ch.toByteArray(StandardCharsets.UTF_8)) {
                    // Masking with 0xFF turns a negative byte such as -61 into C3 instead of a
                    // sign-extended value.
                    out.append("%%%02X".format(b.toInt() and 0xFF))
                }
            }
            index += Character.charCount(cp)
        }
        return out.toString()
    }

    private fun defaultPort(scheme: String): Int = 0

    private fun decodeBase64(value: String): String? {
        // Whitespace is removed first so that line-wrapped base64 bodies decode.
        val clean = value.filterNot(Char::isWhitespace)
        if (clean.isBlank()) return null
        for (decoder in listOf(Base64.getDecoder(), Base64.getUrlDecoder())) {
            // Пробуем обычный и URL-safe алфавит; результат принимаем, только если он похож на ссылки или JSON.
            val decoded = runCatching { String(decoder.decode(clean), StandardCharsets.UTF_8) }.getOrNull()
            // A successful decode is still rejected unless it looks like links or JSON. Plain text
            // that happens to be valid base64 therefore returns null, and the standard alphabet is
            // tried before the URL-safe one.
            if (decoded != null && (decoded.contains("://") || decoded.trimStart().startsWith("{"))) return decoded
        }
        return null
    }
}

package com.alsalin.android

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stored VPN profiles, from subscriptions and from pasted share links, kept in the private
 * "vpn_subscriptions" preferences. Every call blocks; the network ones belong off the main thread.
 */
class VpnSubscriptionRepository(context: Context) {
    private val prefs = context.getSharedPreferences("vpn_subscriptions", Context.MODE_PRIVATE)

    /** An unreadable store reads as no profiles. */
    val profiles: List<VpnProfile>
        get() = runCatching {
            val array = JSONArray(prefs.getString(KEY_PROFILES, "[]"))
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                VpnProfile(
                    item.getString("id"), item.getString("name"), item.getString("protocol"),
                    item.getString("server"), item.getInt("port"), item.getString("shareUri"),
                    item.optString("subscriptionUrl").ifBlank { null },
                )
            }
        }.getOrDefault(emptyList())

    /**
     * Adds a subscription link, also one wrapped in an app's import link, or pasted share links,
     * and returns every stored profile. Encrypted provider links are refused with an explanation.
     */
    fun add(input: String): List<VpnProfile> {
        require(!VpnShareLinkParser.isEncryptedProviderLink(input)) { VpnShareLinkParser.ENCRYPTED_LINK_MESSAGE }
        VpnShareLinkParser.extractSubscriptionUrl(input)?.let { return refresh(it) }
        val parsed = VpnShareLinkParser.parse(input)
        require(parsed.isNotEmpty()) { VpnShareLinkParser.explainEmpty(input, false) }
        return store(null, parsed)
    }

    /** Fetches the subscription again; what it gives replaces what it gave before. */
    fun refresh(url: String?): List<VpnProfile> {
        requireNotNull(url) { "Этот сервер добавлен ссылкой, а не подпиской" }
        return store(url, fetch(url))
    }

    fun remove(id: String): List<VpnProfile> = save(profiles.filterNot { it.id == id })

    // A profile whose share link is already stored keeps that id, so the chosen server survives
    // a refresh.
    private fun store(url: String?, fresh: List<VpnProfile>): List<VpnProfile> {
        val current = profiles
        val ids = current.associate { it.shareUri to it.id }
        val added = fresh.map { profile -> ids[profile.shareUri]?.let { profile.copy(id = it) } ?: profile }
        val shareUris = added.mapTo(HashSet()) { it.shareUri }
        return save(current.filterNot { (url != null && it.subscriptionUrl == url) || it.shareUri in shareUris } + added)
    }

    private fun save(items: List<VpnProfile>): List<VpnProfile> {
        val array = JSONArray()
        items.forEach {
            array.put(
                JSONObject().put("id", it.id).put("name", it.name).put("protocol", it.protocol)
                    .put("server", it.server).put("port", it.port).put("shareUri", it.shareUri)
                    .put("subscriptionUrl", it.subscriptionUrl ?: ""),
            )
        }
        prefs.edit().putString(KEY_PROFILES, array.toString()).apply()
        return items
    }

    // Providers answer by client: each identity of SubscriptionClient.AUTO_ORDER is tried until
    // one gets servers.
    private fun fetch(url: String): List<VpnProfile> {
        var failure: Exception = IOException("Не удалось загрузить подписку")
        for (client in SubscriptionClient.AUTO_ORDER) {
            try {
                val request = Request.Builder().url(url).header("User-Agent", client.userAgent).build()
                val body = http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Сервер подписки ответил HTTP ${response.code}")
                    String(response.body.source().readBounded(MAX_BYTES), Charsets.UTF_8)
                }
                VpnShareLinkParser.parse(body, url).takeIf { it.isNotEmpty() }?.let { return it }
                failure = IllegalStateException(VpnShareLinkParser.explainEmpty(body, true))
            } catch (error: IOException) {
                failure = error
            }
        }
        throw failure
    }

    private companion object {
        const val KEY_PROFILES = "profiles"
        const val MAX_BYTES = 2 shl 20
        val http: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}

/*
 * Converts a share link into a direct download URL through a fixed chain of requests: get a share
 * token, list the share's files, look up the target folder, save the first file there, poll the
 * save task for the new file id, then request a download link. One HttpClient per attempt carries
 * the caller's cookies and HEADERS. Each step's response is stored under its own key in an ordered
 * map that is returned with the URL. A missing required field throws, which makes parseFromUrl
 * restart the whole chain. A missing final download URL does not throw.
 */
package com.alsalin.core.util

import com.alsalin.core.net.HttpClient
import com.alsalin.core.net.textOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Turns a Quark share link into a direct download URL: the shared file is saved into the
 * account behind [parseFromUrl]'s cookies, then a download link is requested for the saved copy.
 */
object QuarkParser {
    private const val UA =
        "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/94.0.4606.71 Safari/537.36 Core/1.94.225.400 QQBrowser/12.2.5544.400"

    /**
     * These headers are given to the client when it is built and passed again on every single
     * request.
     */
    private val HEADERS = mapOf(
        "user-agent" to UA,
        "origin" to "https://pan.quark.cn",
        "referer" to "https://pan.quark.cn/",
        "accept-language" to "zh-CN,zh;q=0.9",
    )

    /**
     * Parses [url] (a Quark share link) with [cookies] and returns (extractSteps, directDownloadUrl).
     * Tries up to [maxTries] times (at least once); if every attempt fails, returns an empty map and null.
     */
    fun parseFromUrl(
        url: String,
        cookies: Map<String, String>,
        passcode: String = "",
        maxTries: Int = 3,
    ): Pair<Map<String, JsonObject>, String?> {
        // The return inside runCatching exits parseFromUrl on the first successful attempt. A
        // thrown exception is swallowed and the next attempt starts over with a new client. For
        // example, with maxTries 3 and two failures, the third attempt's result is returned.
        repeat(maxTries.coerceAtLeast(1)) {
            runCatching { return parseOnce(url, cookies, passcode) }
        }
        return emptyMap<String, JsonObject>() to null
    }

    private fun parseOnce(url: String, cookies: Map<String, String>, passcode: String): Pair<Map<String, JsonObject>, String?> {
        val parsed = url.toHttpUrlOrNull()
        // The share id is the last path segment, so a path like /s/abc123 gives abc123. A trailing
        // slash makes the last segment empty, which fails the blank check and throws.
        val pwdId = parsed?.pathSegments?.lastOrNull()?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("not a quark share link: $url")

        val http = HttpClient(followRedirects = true, headers = HEADERS, cookies = cookies)
        // A linked map keeps insertion order, so the returned map lists the steps in the order
        // they finished.
        val out = linkedMapOf<String, JsonObject>()
        // The timestamp is computed again for each request, so every __t value is current.
        fun stamp() = System.currentTimeMillis().toString()

        // 1. token
        val tokenJson = postJson(
            http,
            url = "https://drive-h.quark.cn/1/clouddrive/share/sharepage/token",
            params = mapOf("pr" to "ucpro", "fr" to "pc", "uc_param_str" to "", "__dt" to "596", "__t" to stamp()),
            payload = buildJsonObject { put("pwd_id", JsonPrimitive(pwdId)); put("passcode", JsonPrimitive(passcode)) },
        ) ?: throw IllegalStateException("quark token step failed")
        out["token_data"] = tokenJson
        // The stoken is needed later by both the detail request and the save request.
        val stoken = JsonUtil.extract(tokenJson, listOf("data", "stoken")) ?: throw IllegalStateException("quark stoken missing")

        // 2. detail
        val detailJson = getJson(
            http,
            url = "https://drive-h.quark.cn/1/clouddrive/share/sharepage/detail",
            params = mapOf(
                "pr" to "ucpro", "fr" to "pc", "uc_param_str" to "", "ver" to "2",
                "pwd_id" to pwdId, "stoken" to stoken, "pdir_fid" to "0", "force" to "0",
                "_page" to "1", "_size" to "50", "_fetch_banner" to "1", "_fetch_share" to "1",
                "fetch_relate_conversation" to "1", "_fetch_total" to "1", "_sort" to "file_type:asc,file_name:asc",
                "__dt" to "1020", "__t" to stamp(),
            ),
        ) ?: throw IllegalStateException("quark detail step failed")
        out["detail_data"] = detailJson
        // Only the first entry of page 1 is saved, after the server sorts by type and then by
        // name. Entries that are not objects are skipped, and an empty list throws.
        val firstFile: JsonObject = JsonUtil.extractElement(detailJson, listOf("data", "list")).quarkObjects()
            .firstOrNull()
            ?: throw IllegalStateException("quark detail list empty")
        val fid = JsonUtil.str(firstFile, "fid") ?: throw IllegalStateException("quark fid missing")
        // The fid and its share token come from the same entry and are sent as matching
        // one-element lists in the save step.
        val shareFidToken = JsonUtil.str(firstFile, "share_fid_token") ?: throw IllegalStateException("quark share_fid_token missing")

        // 3. path_list
        val pathJson = postJson(
            http,
            url = "https://drive-pc.quark.cn/1/clouddrive/file/info/path_list",
            params = mapOf("pr" to "ucpro", "fr" to "pc", "uc_param_str" to "", "__dt" to "1266", "__t" to stamp()),
            payload = buildJsonObject {
                // This fixed folder path is looked up so that its fid can serve as the save
                // destination.
                put("file_path", JsonArray(listOf(JsonPrimitive("/来自：分享"))))
            },
        ) ?: throw IllegalStateException("quark path_list step failed")
        out["path_list_data"] = pathJson
        val toPdirFid = JsonUtil.extract(pathJson, listOf("data", 0, "fid")) ?: throw IllegalStateException("quark target dir missing")

        // 4. save
        val saveJson = postJson(
            http,
            url = "https://drive-pc.quark.cn/1/clouddrive/share/sharepage/save",
            params = mapOf("pr" to "ucpro", "fr" to "pc", "uc_param_str" to "", "__dt" to "5660", "__t" to stamp()),
            payload = buildJsonObject {
                // A pdir_fid of 0 matches the detail step, which listed the share from its root.
                put("pwd_id", JsonPrimitive(pwdId)); put("stoken", JsonPrimitive(stoken))
                put("pdir_fid", JsonPrimitive("0")); put("to_pdir_fid", JsonPrimitive(toPdirFid))
                put("fid_list", JsonArray(listOf(JsonPrimitive(fid))))
                put("fid_token_list", JsonArray(listOf(JsonPrimitive(shareFidToken))))
                put("scene", JsonPrimitive("link"))
            },
        ) ?: throw IllegalStateException("quark save step failed")
        out["save_data"] = saveJson
        val taskId = JsonUtil.extract(saveJson, listOf("data", "task_id")) ?: throw IllegalStateException("quark task id missing")

        // 5. task (poll)
        var fidEncrypt: String? = null
        // The task is polled at most five times with retry_index 0 to 4. A failed request (null)
        // does not overwrite earlier task data and simply counts as one poll.
        for (retryIndex in 0 until 5) {
            val taskJson = getJson(
                http,
                url = "https://drive-pc.quark.cn/1/clouddrive/task",
                params = mapOf(
                    "pr" to "ucpro", "fr" to "pc", "uc_param_str" to "", "task_id" to taskId,
                    "retry_index" to retryIndex.toString(), "__dt" to "6355", "__t" to stamp(),
                ),
            )
            if (taskJson != null) {
                out["task_data"] = taskJson
                // task_data always holds the latest successful poll. fidEncrypt stays null until
                // the response contains the first saved top-level fid.
                fidEncrypt = JsonUtil.extract(taskJson, listOf("data", "save_as", "save_as_top_fids", 0))
            }
            if (fidEncrypt != null) break
            // The sleep also runs after the fifth unsuccessful poll, so a save that never
            // completes waits about 600 ms in total before the throw below.
            Thread.sleep(120)
        }
        val encryptedFid = fidEncrypt ?: throw IllegalStateException("quark save task never completed")

        // 6. download
        val dlJson = postJson(
            http,
            url = "https://drive-pc.quark.cn/1/clouddrive/file/download",
            params = mapOf("pr" to "ucpro", "fr" to "pc", "uc_param_str" to "", "__dt" to "6743", "__t" to stamp()),
            payload = buildJsonObject { put("fids", JsonArray(listOf(JsonPrimitive(encryptedFid)))) },
        ) ?: throw IllegalStateException("quark download step failed")
        out["download_data"] = dlJson
        // A missing download_url is not treated as a failure. The collected map is returned with a
        // null URL, and parseFromUrl returns it without retrying.
        val downloadUrl = JsonUtil.extract(dlJson, listOf("data", 0, "download_url"))
        return out to downloadUrl
    }

    /**
     * setQueryParameter replaces any query value of the same name already in base. A base that
     * cannot be parsed is returned unchanged, without the params.
     */
    private fun withQuery(base: String, params: Map<String, String>): String {
        val builder = base.toHttpUrlOrNull()?.newBuilder() ?: return base
        for ((k, v) in params) builder.setQueryParameter(k, v)
        return builder.build().toString()
    }

    /**
     * Any exception, a null response or an unparsable body all become null, and the caller turns
     * that into an exception naming the step. use closes the response after its body is read.
     */
    private fun postJson(http: HttpClient, url: String, params: Map<String, String>, payload: JsonObject): JsonObject? = runCatching {
        http.postJson(withQuery(url, params), payload.toString(), headers = HEADERS)?.use {
            it.textOrNull()?.let(JsonUtil::parseObject)
        }
    }.getOrNull()

    /**
     * Works like postJson but sends a GET. A null result here makes the caller throw, except in
     * the polling loop, which just polls again.
     */
    private fun getJson(http: HttpClient, url: String, params: Map<String, String>): JsonObject? = runCatching {
        http.get(withQuery(url, params), headers = HEADERS)?.use {
            it.textOrNull()?.let(JsonUtil::parseObject)
        }
    }.getOrNull()

    /** The JSON objects inside this element if it is an array, otherwise an empty list. */
    private fun JsonElement?.quarkObjects(): List<JsonObject> =
        ((this as? JsonArray) ?: emptyList<JsonElement>()).filterIsInstance<JsonObject>()
}

/** Stand-in plumbing: the HTTP/1.1 request and response the stub proxy hands to each service handler, and JSON helpers. */
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.net.URLDecoder
import java.util.TreeMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class Req(val method: String, val host: String, val path: String, val rawQuery: String, val headers: Map<String, String>, val body: ByteArray) {
    /** Query parameters in order; names may repeat or be empty. */
    val params = parseForm(rawQuery)
    fun q(name: String) = params.firstOrNull { it.first == name }?.second
    fun header(name: String) = headers[name]
    val text get() = String(body, Charsets.UTF_8)
    fun formValue(name: String) = parseForm(text).firstOrNull { it.first == name }?.second
    val json get() = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
    val segments get() = path.split('/').filter { it.isNotEmpty() }.map { dec(it.replace("+", "%2B")) }
    val bearer get() = header("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
}

class Res(val status: Int, val body: ByteArray = ByteArray(0), val headers: MutableMap<String, String> = linkedMapOf()) {
    fun with(name: String, value: String) = apply { headers[name] = value }
}

fun parseForm(raw: String) = raw.split('&').filter { it.isNotEmpty() }.map { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
private fun dec(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

/** Any Kotlin value as JSON; null map values are left out (org.json readers would see "null"). */
fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map(::js))
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>) = js(linkedMapOf(*pairs)) as JsonObject
operator fun JsonObject.plus(other: JsonObject) = JsonObject(toMap() + other)
/** The text at [keys] inside nested objects, or null. */
fun JsonElement?.at(vararg keys: String) = keys.fold(this) { e, k -> (e as? JsonObject)?.get(k) }.let { (it as? JsonPrimitive)?.contentOrNull }

fun json(value: Any?, status: Int = 200) = bytes(js(value).toString().toByteArray(), "application/json; charset=utf-8", status)
fun text(value: String, type: String = "text/plain; charset=utf-8", status: Int = 200) = bytes(value.toByteArray(), type, status)
fun html(body: String, status: Int = 200) = text("<!DOCTYPE html><html><body>$body</body></html>", "text/html; charset=utf-8", status)
fun bytes(body: ByteArray, type: String, status: Int = 200) = Res(status, body).with("Content-Type", type)
fun notFound() = json(obj("error" to "not found"), 404)

/** Normalised words: lower case, ё as е, anything but letters and digits as one space. */
fun norm(s: String?) = s.orEmpty().lowercase().replace('ё', 'е').replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

/** Every word of [query] occurs in [fields]; a blank query matches nothing. */
fun matchesAll(query: String?, vararg fields: String?): Boolean {
    val words = norm(query).split(' ').filter { it.isNotEmpty() }
    val hay = " " + fields.joinToString(" ") { norm(it) } + " "
    return words.isNotEmpty() && words.all { it in hay }
}

internal object Wire {
    private fun line(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().removeSuffix("\r")
            sb.append(c.toChar())
        }
    }

    /** One request with its raw target; [tunnel] is the host of the CONNECT tunnel the stream runs in. */
    fun read(input: InputStream, tunnel: String?): Pair<Req, String>? {
        var first = line(input) ?: return null
        while (first.isEmpty()) first = line(input) ?: return null
        val method = first.substringBefore(' ')
        val target = first.substringAfter(' ').substringBefore(' ')
        val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        while (true) {
            val h = line(input)?.takeIf { it.isNotEmpty() } ?: break
            headers[h.substringBefore(':').trim()] = h.substringAfter(':').trim()
        }
        // Only one line past the last chunk is read. HTTP/1.1 allows trailer fields there, and any
        // that come would be taken as the next request.
        val body = if (headers["Transfer-Encoding"]?.contains("chunked", true) == true) {
            generateSequence { line(input)?.substringBefore(';')?.trim()?.toIntOrNull(16)?.takeIf { it > 0 }?.let { n -> input.readNBytes(n).also { line(input) } } }
                .fold(ByteArray(0)) { a, b -> a + b }.also { line(input) }
        } else input.readNBytes(headers["Content-Length"]?.toIntOrNull() ?: 0)
        if (method == "CONNECT") return Req(method, target.substringBefore(':').lowercase(), "", "", headers, body) to target
        // Absolute form (plain proxy request) or origin form (inside a tunnel).
        val rest = if ("://" in target) target.substringAfter("://") else target
        val host = tunnel ?: if ("://" in target) rest.substringBefore('/').substringBefore('?').substringBefore(':') else headers["Host"].orEmpty().substringBefore(':')
        val pathQuery = if ("://" in target) rest.indexOfAny(charArrayOf('/', '?')).let { if (it < 0) "/" else rest.substring(it) } else target
        val path = pathQuery.substringBefore('?').substringBefore('#').ifEmpty { "/" }
        return Req(method, host.lowercase(), path, pathQuery.substringAfter('?', "").substringBefore('#'), headers, body) to target
    }

    fun write(out: OutputStream, req: Req, res: Res, close: Boolean) {
        // The reason phrase here is only OK or Error, not the standard one for the status; HTTP
        // clients go by the number.
        val head = StringBuilder("HTTP/1.1 ${res.status} ${if (res.status < 400) "OK" else "Error"}\r\n")
        res.headers.forEach { (k, v) -> head.append("$k: $v\r\n") }
        if (res.status != 204) head.append("Content-Length: ${res.body.size}\r\n")
        if (close) head.append("Connection: close\r\n")
        out.write(head.append("\r\n").toString().toByteArray())
        if (req.method != "HEAD" && res.status != 204) out.write(res.body)
        out.flush()
    }
}

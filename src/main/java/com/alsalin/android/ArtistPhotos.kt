/*
 * Finds artist photos and artist data through the Deezer artist search API, with layered caching,
 * and shows them as circular avatars. A photo URL is looked up first in an in-memory map, then in
 * timestamped SharedPreferences entries, then on the network. saveFor can also download the images
 * into files under filesDir, and photoUrl prefers those files. A shared semaphore with three
 * permits limits concurrent URL lookups and image downloads. Profiles and search results have
 * their own in-memory maps, and search also fills the photo map so that peek can answer without
 * I/O.
 */
package com.alsalin.android

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ArtistPhotos {
    /**
     * Keyed by Wave.key of the name. An empty string means the lookup answered that there is no
     * photo; it is kept so the lookup is not repeated, but readers turn it into null.
     */
    private val memory = ConcurrentHashMap<String, String>()
    /**
     * Taken around the network part of remoteUrl and around each download in saveFor, so at most
     * three of these run at once; profile and search do not take it.
     */
    private val gate = Semaphore(3)

    data class Profile(val photo: String?, val fans: Long)
    data class Hit(val name: String, val photo: String?, val fans: Long)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("artist_photos", Context.MODE_PRIVATE)

    /**
     * Reads only the memory map and does no I/O, so a composable can call it on first composition
     * to get an initial value.
     */
    fun peek(name: String): String? = memory[Wave.key(name)]?.takeIf { it.isNotEmpty() }

    private fun photoFile(context: Context, key: String): File {
        // The MD5 hex digest of the key gives a fixed-length file name that is safe on the file
        // system whatever characters the artist name has.
        val digest = MessageDigest.getInstance("MD5").digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val dir = File(context.applicationContext.filesDir, "artist_photos")
        dir.mkdirs()
        return File(dir, "$digest.jpg")
    }

    /**
     * Где взять аватар: сперва сохранённый на диске файл (тогда возвращаем
     * его путь), иначе удалённый адрес.
     */
    suspend fun photoUrl(context: Context, name: String): String? {
        val key = Wave.key(name)
        // Keys shorter than two characters never get a file; remoteUrl also returns null for them.
        if (key.length >= 2) {
            val onDisk = withContext(Dispatchers.IO) {
                // A zero-length file counts as missing, so the method falls through to the remote
                // URL.
                photoFile(context, key).takeIf { it.isFile && it.length() > 0 }
            }
            if (onDisk != null) return onDisk.absolutePath
        }
        return remoteUrl(context, name)
    }

    /**
     * Скачать аватары на диск; возвращает число сохранённых. Недоскачанное
     * (файл .part) не считается сохранённым и перекачивается.
     */
    suspend fun saveFor(context: Context, names: Collection<String>): Int {
        var saved = 0
        val seen = HashSet<String>()
        for (name in names) {
            val key = Wave.key(name)
            // seen removes duplicates of the same key within one call, so two spellings of a name
            // are downloaded once.
            if (key.length < 2 || !seen.add(key)) continue
            val target = photoFile(context, key)
            // A file that is already saved is skipped and not counted in the result.
            if (target.isFile && target.length() > 0) continue
            val url = remoteUrl(context, name) ?: continue
            val body = gate.withPermit {
                withContext(Dispatchers.IO) { runCatching { download(url) }.getOrNull() }
            } ?: continue
            withContext(Dispatchers.IO) {
                // Bytes go to a sibling .part file first and are renamed afterwards, so photoUrl,
                // which checks only the target name, never sees a half-written image.
                val part = File(target.parentFile, target.name + ".part")
                runCatching {
                    part.writeBytes(body)
                    part.renameTo(target)
                }.onSuccess { saved++ }
                // Runs after the rename as well as after a failure, so a leftover .part file does
                // not stay behind.
                part.delete()
            }
        }
        return saved
    }

    private fun download(url: String): ByteArray? {
        val connection = MusicProxySelector.openConnection(URL(url)) as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 8000
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14)")
        try {
            // A non-2xx status returns null before the body is read; the finally block still
            // disconnects.
            if (connection.responseCode !in 200..299) return null
            val bytes = connection.inputStream.use { it.readBytes() }
            // inJustDecodeBounds reads only the image header, so outWidth > 0 shows that the bytes
            // are a decodable image without allocating a bitmap.
            val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
            // Bodies that are empty or larger than 4,000,000 bytes are rejected, as are bodies
            // that cannot be decoded.
            return bytes.takeIf { bytes.size in 1..4_000_000 && probe.outWidth > 0 }
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun remoteUrl(context: Context, name: String): String? {
        val key = Wave.key(name)
        if (key.length < 2) return null
        // A memory hit ends the lookup, even when the hit is the empty "no photo" answer.
        memory[key]?.let { return it.takeIf(String::isNotEmpty) }
        // A fresh prefs entry is copied into memory so the next call for this key skips
        // SharedPreferences.
        stored(context, key)?.let { cached ->
            memory[key] = cached
            return cached.takeIf(String::isNotEmpty)
        }
        val url = gate.withPermit {
            // Memory is checked again after getting the permit: a caller that waited while another
            // caller fetched the same key reuses that result instead of sending a second request.
            memory[key] ?: withContext(Dispatchers.IO) { runCatching { fetch(name) }.getOrNull() }
        } ?: return null
        memory[key] = url
        // Пустой ответ («фото нет») тоже кэшируем.
        prefs(context).edit().putString(key, JSONObject().put("t", System.currentTimeMillis()).put("u", url).toString()).apply()
        return url.takeIf(String::isNotEmpty)
    }

    private fun stored(context: Context, key: String): String? {
        val raw = prefs(context).getString(key, null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            // Пустой ответ живёт сутки, найденное - месяц.
            val fresh = json.getString("u").let { if (it.isEmpty()) 24L * 3600_000 else 30L * 24 * 3600_000 }
            (System.currentTimeMillis() - json.getLong("t") < fresh).let { if (it) json.getString("u") else null }
        }.getOrNull()
    }

    /** Фото и число фанов исполнителя. null - не нашли. */
    private val profiles = ConcurrentHashMap<String, Profile>()

    suspend fun profile(context: Context, name: String): Profile? {
        val key = Wave.key(name)
        if (key.length < 2) return null
        // Only non-null profiles are stored, so an artist that was not found, or a failed request,
        // is looked up again on every call.
        profiles[key]?.let { return it }
        return withContext(Dispatchers.IO) { runCatching { fetchProfile(name) }.getOrNull() }
            ?.also { profiles[key] = it }
    }

    private fun fetchProfile(name: String): Profile? {
        for (query in candidates(name)) {
            val url = "https://api.deezer.com/search/artist?q=${URLEncoder.encode(query, "UTF-8")}&limit=5"
            val body = get(url) ?: continue
            val hits = JSONObject(body).optJSONArray("data") ?: continue
            // A hit counts only when its key equals the key of the query, not of the full name, so
            // the shorter lead candidate can match on its own.
            val wanted = Wave.key(query)
            for (i in 0 until hits.length()) {
                val hit = hits.getJSONObject(i)
                if (Wave.key(hit.optString("name")) != wanted) continue
                // The xl picture is tried first and the big one is used when xl is blank.
                var picture = hit.optString("picture_xl").ifBlank { hit.optString("picture_big") }
                if (picture.isNotBlank() && picture.contains("/images/artist//")) picture = ""
                // Returns at the first name match even when it has no usable picture, so the fan
                // count still comes back with a null photo.
                return Profile(picture.takeIf(String::isNotBlank), hit.optLong("nb_fan"))
            }
        }
        return null
    }

    /** Поиск исполнителей по строке. Картинка «по умолчанию» Deezer (с пустым
     *  хэшем в пути) - это не фото, а заглушка, такую отдаём как null. */
    private val searches = ConcurrentHashMap<String, List<Hit>>()

    suspend fun search(query: String, limit: Int = 6): List<Hit> {
        val key = Wave.key(query)
        if (key.length < 2) return emptyList()
        // This wait comes before the cache lookup, so cached queries also wait on it.
        MusicProxySelector.awaitConnection()
        // Up to 12 matches are cached per normalized query and trimmed on return, so calls with
        // different limits share one entry.
        searches[key]?.let { return it.take(limit) }
        val hits = withContext(Dispatchers.IO) {
            runCatching {
                val url = "https://api.deezer.com/search/artist?q=${URLEncoder.encode(query.trim(), "UTF-8")}&limit=12"
                // A failed request gives null, which returns an empty list without caching; a body
                // with no data array is cached as an empty list.
                val body = get(url) ?: return@runCatching null
                val data = JSONObject(body).optJSONArray("data") ?: return@runCatching emptyList<Hit>()
                // Пропускаем только тех, в чьё имя входят все слова запроса.
                val words = key.split(' ').filter(String::isNotBlank)
                (0 until data.length())
                    .map { data.getJSONObject(it) }
                    .mapNotNull { item ->
                        val name = item.optString("name").trim()
                        if (name.isEmpty() || !matches(Wave.key(name), words)) return@mapNotNull null
                        var photo = item.optString("picture_big").ifBlank { item.optString("picture_medium") }
                        if (photo.isNotBlank() && photo.contains("/images/artist//")) photo = ""
                        Hit(name, photo.takeIf(String::isNotBlank), item.optLong("nb_fan"))
                    }
                    .distinctBy { Wave.key(it.name) }
                    .sortedByDescending { it.fans } // самые популярные первыми
            }.getOrNull()
        } ?: return emptyList()
        // putIfAbsent fills peek's map with search photos but never replaces an entry that is
        // already there, including an empty "no photo" entry. Nothing is written to prefs here.
        hits.forEach { hit -> hit.photo?.let { memory.putIfAbsent(Wave.key(hit.name), it) } }
        searches[key] = hits
        return hits.take(limit)
    }

    /** Все слова запроса входят в имя кандидата. */
    internal fun matches(nameKey: String, words: List<String>): Boolean =
        words.isNotEmpty() && words.all { nameKey.contains(it) }

    // Разделители соавторов в строке исполнителя: запятая, точка с запятой,
    // слеш, &, feat, ft и отдельное «x».
    private val creditSeparator =
        Regex("""\s*(?:,|;|/|&|\bfeat\.?\b|\bft\.?\b|\bx\b)\s*""", RegexOption.IGNORE_CASE)

    internal fun candidates(name: String): List<String> {
        // Takes the text before the first separator. For "Foo, Bar" the match starts at index 3,
        // so lead is "Foo". If nothing matches, lead is empty.
        val lead = creditSeparator.find(name)?.let { name.substring(0, it.range.first).trim() }.orEmpty()
        // Gives ["Foo, Bar", "Foo"]. Empty and duplicate entries are dropped, so a name with no
        // separator yields a single query.
        return listOf(name.trim(), lead).filter(String::isNotEmpty).distinct()
    }

    /**
     * null - не ответили/не нашли (такое не кэшируем), "" - ответили, но
     * фото нет (такое кэшируем).
     */
    private fun fetch(name: String): String? {
        var answered = false
        for (query in candidates(name)) {
            val url = "https://api.deezer.com/search/artist?q=${URLEncoder.encode(query, "UTF-8")}&limit=5"
            val body = get(url) ?: continue
            // Set once any candidate gets a body, even one without data. From then on, the result
            // can no longer be null.
            answered = true
            val data = JSONObject(body).optJSONArray("data") ?: continue
            val wanted = Wave.key(query)
            for (i in 0 until data.length()) {
                val item = data.getJSONObject(i)
                if (Wave.key(item.optString("name")) != wanted) continue
                val picture = item.optString("picture_big").ifBlank { item.optString("picture_medium") }
                // A match with a blank or default picture does not stop the search; later hits and
                // the next candidate are still tried.
                if (picture.isNotBlank() && !picture.contains("/images/artist//")) return picture
            }
        }
        return if (answered) "" else null
    }

    private fun get(url: String): String? = runCatching {
        val connection = MusicProxySelector.openConnection(URL(url)) as HttpURLConnection
        connection.connectTimeout = 4000
        connection.readTimeout = 5000
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14)")
        try {
            // A non-2xx status gives null, and an exception from connecting, reading or the cast
            // is turned into null by runCatching; the finally block runs in both cases.
            if (connection.responseCode !in 200..299) return@runCatching null
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()
}

@Composable
fun ArtistAvatar(name: String, size: Dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val enabled = Appearance.showArtistPhotos
    // When photos are disabled, no cache is read and the initial value is null.
    val cached = if (enabled) ArtistPhotos.peek(name) else null
    // produceState starts again when name or enabled changes. Until photoUrl returns, the value
    // from peek is shown, so a photo already in memory shows up at once.
    val url by produceState<String?>(initialValue = cached, name, enabled) {
        value =
            if (enabled) ArtistPhotos.photoUrl(context, name) else null
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    listOf(
                        MaterialTheme.colorScheme.primary,
                        MaterialTheme.colorScheme.tertiary,
                    ),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The trailing lambda passes the first character of the trimmed name, in upper case, as
        // the fallback content; a blank name gives empty text.
        CoverImage(url, Modifier.fillMaxSize()) {
            Text(
                name.trim().take(1).uppercase(),
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

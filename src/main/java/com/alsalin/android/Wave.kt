/*
 * Learns a listener's taste from likes, saved songs, listening signals and followed artists, then
 * uses it to pick search seeds and to screen and order catalog results for a continuous wave of
 * tracks. All text goes through the same normalization, so recording keys, artist credits, genre
 * keywords and catalog tags compare as plain space-separated tokens. profile condenses the inputs
 * into a TasteProfile with genre weights, artist weights, decayed penalties, culture markers and
 * tag affinity. The seed and query builders rotate through that profile by a generation number,
 * acceptsSeedResult and matchesTaste filter results, and rank scores the survivors and orders them
 * greedily with artist and genre spacing. The object keeps no mutable state; its lazy regexes and
 * keyword lists are built on first use.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import java.text.Normalizer
import java.util.Locale
import java.util.Random
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Lightweight genre affinity and wave ranking. */
object Wave {
    // Older feedback and repeats decay with this half-life. Fresh listening is weighted more strongly.
    const val HALF_LIFE_DAYS = 45.0

    // SoundCloud sends space-joined tags with quoted multi-word values; generic catalogs use delimiters.
    private val soundCloudTag = Regex("\"([^\"]+)\"|[^\\s\"]+")

    // Neighbouring genres, used to add one adjacent genre query next to the preferred ones.
    private val neighbors: Map<String, List<String>> = mapOf(
        "jazz" to listOf("rnb", "lofi"),
        "rnb" to listOf("jazz", "hiphop"),
        "rock" to listOf("indie", "metal"),
        "metal" to listOf("rock"),
        "indie" to listOf("rock", "folk"),
        "folk" to listOf("indie", "classical"),
        "electronic" to listOf("lofi", "phonk"),
        "lofi" to listOf("jazz", "electronic"),
        "hiphop" to listOf("rnb", "phonk"),
        "phonk" to listOf("hiphop", "electronic"),
        "pop" to listOf("indie", "rnb"),
        "classical" to listOf("soundtrack", "jazz"),
        "soundtrack" to listOf("classical", "electronic")
    )

    // Matching and ranking run in loops over catalog results, so the regexes and
    // keyword sets below are built once.
    private val NON_ALNUM by lazy { Regex("[^\\p{L}\\p{N}]+") }

    /**
     * Splits a credit on commas, semicolons, slashes, ampersands, feat/ft/featuring and a
     * standalone " x ", eating the surrounding spaces, so "A feat. B & C" yields A, B and C.
     */
    private val CREDIT_SPLIT by lazy {
        Regex("""(?i)\s*(?:,|;|/|&|\bfeat\.?|\bft\.?|\bfeaturing\b|\s+x\s+)\s*""")
    }

    // Genre keyword sets pre-padded with spaces for word-boundary substring matching.
    private val genreKeywords: Map<String, List<String>> by lazy {
        // The leading and trailing space make contains() on a space-padded normalized haystack
        // match whole words only, so " rock " does not match inside " rockabilly ".
        Genres.all.associate { g -> g.id to g.boostKeywords.map { " ${normalize(it)} " } }
    }

    /**
     * Must stay lazy: property initializers run in declaration order and CULTURES is declared
     * below, so an eager initializer here would read it before it is set.
     */
    private val cultureWords: Map<String, List<String>> by lazy {
        CULTURES.mapValues { (_, set) -> set.map { " ${normalize(it)} " } }
    }

    // Culture markers: genre/tag words that tie a track to a regional scene.
    private val CULTURES: Map<String, List<String>> = mapOf(
        "indian" to listOf(
            "bollywood", "indian", "hindi", "punjabi", "bhangra", "tamil", "telugu", "desi",
            "filmi", "ghazal", "qawwali", "carnatic", "hindustani", "sufi",
            "indian pop", "bollywood pop", "south indian", "pakistani", "bengali",
            "marathi", "gujarati", "kannada", "malayalam", "sinhala"
        )
    )

    /**
     * Any character in the Unicode range U+0900 to U+0DFF, which spans the Devanagari through
     * Sinhala blocks.
     */
    private val INDIC_SCRIPT = Regex("[\\u0900-\\u0DFF]")

    /**
     * Entries are written in normalized form (lower case, single spaces, no punctuation) because
     * isJunk matches them against normalized text; an entry with punctuation could never match.
     */
    private val JUNK_WORDS = listOf(
        "top hits", "hits do momento", "playlist", "compilation", "various artists", "mix 20",
        "best of 20", "nonstop", "non stop", "full album", "type beat", "free beat", "karaoke",
        "slowed reverb", "8d audio"
    )

    /**
     * Checked against the raw song name, since normalize would turn the dot before the extension
     * into a space.
     */
    private val FILE_NAME = Regex("(?i)\\.(mp3|m4a|wav|flac|ogg|mp4)\\b")

    /**
     * Fixed BASE seeds; acceptsSeedResult only keeps their results when some genre can be inferred
     * or the artist is already known.
     */
    val baseSeeds: List<WaveSeed> = listOf("new music", "lofi chill", "indie", "instrumental")
        .map { WaveSeed(WaveSeedKind.BASE, it) }

    /**
     * Halves the weight every HALF_LIFE_DAYS: 45 days gives 0.5 and 90 days gives 0.25. The 0.02
     * floor is reached after about 254 days, so very old evidence never vanishes completely.
     */
    fun decay(ageMs: Long): Float {
        // Negative ages, such as timestamps slightly in the future, count as zero and give full
        // weight.
        val days = ageMs.coerceAtLeast(0).toDouble() / 86_400_000.0
        return exp(-days * ln(2.0) / HALF_LIFE_DAYS).toFloat().coerceIn(0.02f, 1f)
    }

    /** Signed evidence before time decay: positive values teach, negative values vote against. */
    fun rawScore(signal: ListeningSignal): Float {
        // Example: 2 plays, 1 like and 3 skips give 2 + 2.4 - 3 = 1.4, a positive score.
        val positive = signal.plays * 1f + signal.completed * .8f + signal.repeats * .6f +
            signal.likes * 2.4f + signal.playlistAdds * .9f + signal.libraryAdds * .5f
        val negative = signal.skips * 1f + signal.shortListens * .7f +
            signal.dislikes * 3f + signal.libraryRemovals * 1.6f
        return positive - negative
    }

    /** Returns only negative evidence not compensated by positive behaviour, decayed by its age. */
    fun penaltyOf(signal: ListeningSignal, now: Long): Float {
        // The offsetting side uses only plays, likes and playlist adds, with smaller weights than
        // rawScore, so completions, repeats and library adds never cancel a penalty. Example: 4
        // skips and 2 plays give 4 - 1.1 = 2.9 before decay.
        val negative = signal.skips * 1f + signal.shortListens * .7f +
            signal.dislikes * 3f + signal.libraryRemovals * 1.6f
        if (negative <= 0f) return 0f
        val positive = signal.plays * .55f + signal.likes * 1.8f + signal.playlistAdds * .7f
        val latestEvidence = maxOf(signal.updatedAt, signal.lastPlayedAt)
        // When neither timestamp is positive the age is zero, so the penalty is applied without
        // decay.
        val age = now - (latestEvidence.takeIf { it > 0 } ?: now)
        return (negative - positive).coerceAtLeast(0f) * decay(age)
    }

    /**
     * Spreads each signal's penalty over its recording, its artists (half, shared across credits),
     * its inferred genres (0.45, shared across genres) and each catalog tag (0.25 apiece, not
     * shared). Example: a penalty of 2 on "A & B" adds 2 to the track and 0.5 to each artist.
     */
    fun penalties(history: List<ListeningSignal>, now: Long = System.currentTimeMillis()): Penalties {
        val tracks = linkedMapOf<String, Float>()
        val artists = linkedMapOf<String, Float>()
        val genres = linkedMapOf<String, Float>()
        val tags = linkedMapOf<String, Float>()
        for (signal in history) {
            val penalty = penaltyOf(signal, now)
            // Negligible leftovers, such as old penalties decayed almost to the floor, are
            // ignored.
            if (penalty <= .05f) continue
            val track = recordingKey(signal.song)
            tracks[track] = (tracks[track] ?: 0f) + penalty
            val artistNames = artistNames(signal.song.singers)
            for (name in artistNames) {
                // Artist keys are normalized names, the same form matchesTaste, discovery and rank
                // look up.
                val key = key(name)
                artists[key] = (artists[key] ?: 0f) + penalty * .5f / artistNames.size
            }
            val songGenres = inferGenres(signal.song)
            for (genre in songGenres) {
                genres[genre.id] = (genres[genre.id] ?: 0f) + penalty * .45f / songGenres.size
            }
            for (tag in catalogTags(signal.song)) tags[tag] = (tags[tag] ?: 0f) + penalty * .25f
        }
        // Caps each accumulated total at 12, so one heavily rejected item cannot dominate every
        // later score.
        fun cap(map: Map<String, Float>) = map.mapValues { (_, value) -> value.coerceAtMost(12f) }
        return Penalties(cap(tracks), cap(artists), cap(genres), cap(tags))
    }

    // Normalized catalog tags: at most 12 distinct labels of 3..40 characters.
    private fun catalogTags(song: SongInfo): List<String> {
        // Only the first 1024 characters are parsed. Parts without quotes from other sources are
        // kept whole; quoted or space-joined parts are split by the regex, so `rock "hip hop"`
        // gives "rock" and "hip hop". The literal tag "null" is dropped.
        val raw = song.tags?.take(1024) ?: return emptyList()
        return raw.split(';', ',', '|')
            .flatMap { part ->
                if (!part.contains('"') && song.source != "SoundCloudMusicClient") listOf(part)
                else soundCloudTag.findAll(part).map { it.groups[1]?.value ?: it.value }.toList()
            }
            .map { normalize(it) }
            .filter { it.length in 3..40 && it != "null" }
            .distinct()
            .take(12)
    }

    /**
     * Returns 0 at once for empty penalties, skipping the credit, genre and tag parsing.
     */
    fun penaltyFor(song: SongInfo, penalties: Penalties): Float {
        if (penalties.isEmpty) return 0f
        val credits = artistNames(song.singers).map { normalize(it) }
        return penaltyFor(recordingKey(song), credits, inferGenres(song), catalogTags(song), penalties)
    }

    /**
     * Combines the full track penalty with the worst single artist, genre and tag penalties.
     * Example: track 0, artist 2, genre 1 and no tags give 1.1 + 0.7 = 1.8.
     */
    private fun penaltyFor(
        key: String,
        credits: List<String>,
        genres: List<Genre>,
        tags: List<String>,
        penalties: Penalties
    ): Float {
        val track = penalties.tracks[key] ?: 0f
        val artist = credits.maxOfOrNull { penalties.artists[it] ?: 0f } ?: 0f
        val genre = genres.maxOfOrNull { penalties.genres[it.id] ?: 0f } ?: 0f
        val tag = tags.maxOfOrNull { penalties.tags[it] ?: 0f } ?: 0f
        return 0.55f * artist + track + 0.7f * genre + 0.4f * tag
    }

    // NFKC, lower case, "ё" folded to "е", every run of non letters/digits collapsed to one space.
    private fun normalize(text: String): String {
        // NFKC folds compatibility forms such as full-width letters before lower-casing, so
        // visually equal text compares equal.
        val lowered = Normalizer.normalize(text, Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
            .replace('\u0451', '\u0435')
        // Example: "AC/DC - Live!" becomes "ac dc live".
        return NON_ALNUM.replace(lowered, " ").trim()
    }

    /**
     * Keeps the first original spelling of each name, trimmed; names equal after normalization are
     * dropped, as is a literal "NULL". A null or blank credit gives an empty list.
     */
    fun artistNames(credit: String?): List<String> =
        CREDIT_SPLIT.split(credit ?: "")
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.equals("NULL", ignoreCase = true) }
            .distinctBy { normalize(it) }

    /**
     * Example: "Daft Punk" and "One More Time" give "daft punk:one more time". Missing fields
     * become empty strings, so songs lacking both share the key ":".
     */
    fun recordingKey(song: SongInfo): String =
        normalize(song.singers ?: "") + ":" + normalize(song.songName ?: "")

    /**
     * The result follows the order of Genres.all, which decides the single genre that inferGenre
     * picks.
     */
    fun inferGenres(song: SongInfo): List<Genre> {
        val metadata = " " + normalize(listOfNotNull(song.genre, song.tags).joinToString(" ")) + " "
        return Genres.all.filter { genre -> genreKeywords.getValue(genre.id).any { metadata.contains(it) } }
    }

    /**
     * Falls back to Genres.other when no keyword matches.
     */
    fun inferGenre(song: SongInfo): Genre = inferGenres(song).firstOrNull() ?: Genres.other

    /**
     * Builds genre, artist and tag tallies from likes (weight 3), saved songs not also liked
     * (0.6), net-positive history (square root of rawScore times decay) and followed artists (+2
     * each), then derives weights, penalties and culture hints from them.
     */
    fun profile(
        coefficients: Map<String, Float>,
        likes: List<SongInfo>,
        history: List<ListeningSignal>,
        followed: List<String>,
        now: Long = System.currentTimeMillis(),
        saved: List<SongInfo> = emptyList()
    ): TasteProfile {
        val genres = linkedMapOf<String, Float>()
        val artists = linkedMapOf<String, Float>()
        val tags = linkedMapOf<String, Float>()
        // A recording disliked even once is excluded from all positive learning, even if it was
        // also liked.
        val disliked = history.filter { it.dislikes > 0 }.mapTo(HashSet()) { recordingKey(it.song) }

        // Spreads one song's weight over its tags, genres and credited artists; disliked songs teach nothing.
        fun contribute(song: SongInfo, weight: Float) {
            if (recordingKey(song) in disliked) return
            val labels = catalogTags(song)
            // Tags share weight by the square root of their count, so a song with 4 tags gives
            // each weight/2; genres and artists share it linearly.
            val perTag = weight / sqrt(labels.size.coerceAtLeast(1).toFloat())
            for (label in labels) tags[label] = (tags[label] ?: 0f) + perTag
            val known = inferGenres(song)
            for (genre in known) genres[genre.id] = (genres[genre.id] ?: 0f) + weight / known.size
            val credits = artistNames(song.singers)
            for (credit in credits) {
                val key = normalize(credit)
                artists[key] = (artists[key] ?: 0f) + weight / credits.size
            }
        }

        // Each liked recording counts once, even if listed twice.
        likes.distinctBy { recordingKey(it) }.forEach { contribute(it, 3f) }
        val liked = likes.map { recordingKey(it) }.toSet()
        saved.distinctBy { recordingKey(it) }
            .filter { recordingKey(it) !in liked }
            .forEach { contribute(it, .6f) }
        for (signal in history) {
            val raw = rawScore(signal)
            if (raw <= 0f) continue
            // Age runs from the later of last play and last update; sqrt damps heavy play counts,
            // so raw 4 at 45 days gives 2 × 0.5 = 1.
            val age = (now - max(signal.lastPlayedAt, signal.updatedAt)).coerceAtLeast(0L)
            contribute(signal.song, sqrt(raw) * decay(age))
        }
        // Followed credits are split into individual names too, and each gains a flat 2.
        for (name in followed.flatMap { artistNames(it) }) {
            val key = normalize(name)
            artists[key] = (artists[key] ?: 0f) + 2f
        }

        // The peak is held at least 1 so sparse profiles are not scaled up. A coefficient at or
        // below 0 mutes the genre; otherwise, with the default 0.6, the top genre gets (1.5 + 0.5)
        // × 0.6 = 1.2 and an unseen genre 0.5 × 0.6 = 0.3.
        val maximum = genres.values.maxOrNull()?.coerceAtLeast(1f) ?: 1f
        val weights = Genres.all.associate { genre ->
            val coefficient = coefficients[genre.id] ?: .6f
            genre.id to if (coefficient <= 0f) 0f
            else ((genres[genre.id] ?: 0f) * 1.5f / maximum + .5f) * coefficient
        }

        val allSongs = likes + saved + history.map { it.song }
        val approvedSongs = (likes + saved + history.filter { rawScore(it) > 0f }.map { it.song })
            .distinctBy { recordingKey(it) }
            .filter { recordingKey(it) !in disliked }
        // Every credit ever seen gets an entry, even from disliked songs; its value is the learned
        // weight times 10, truncated, so 0.35 becomes 3 and unlearned names get 0.
        val names = allSongs.flatMap { artistNames(it.singers) } + followed.flatMap { artistNames(it) }
        val artistWeights = names.distinctBy { normalize(it) }
            .associateWith { ((artists[normalize(it)] ?: 0f) * 10).toInt() }
        val learnedPenalties = penalties(history, now)
        // Liked recordings that were also disliked are not treated as liked.
        val likedKeys = liked - disliked
        // Saturating curve in 0..1: a tally of 3 gives 0.5 and 1 gives 0.25; reaching 0.3 needs a
        // tally above about 1.29.
        val tagAffinity = tags.mapValues { (_, value) -> value / (value + 3f) }
        // Culture markers and Indic script are learned only from approved songs, so a disliked
        // song cannot open a scene.
        val cultures = approvedSongs.flatMap { cultureMarkers(it) }.toSet()
        val indic = approvedSongs.any { hasIndicScript(it.songName, it.singers, it.album) }
        return TasteProfile(weights, artistWeights, history, learnedPenalties, cultures, indic, tagAffinity, likedKeys)
    }

    /**
     * True when any non-blank value contains a character of INDIC_SCRIPT.
     */
    fun hasIndicScript(vararg values: String?): Boolean =
        values.any { !it.isNullOrBlank() && INDIC_SCRIPT.containsMatchIn(it) }

    /**
     * Returns the culture ids whose marker words appear as whole words in the genre and tag text.
     */
    fun cultureMarkers(song: SongInfo): Set<String> {
        val haystack = " " + normalize(listOfNotNull(song.genre, song.tags).joinToString(" ")) + " "
        return cultureWords.filterValues { words -> words.any { haystack.contains(it) } }.keys
    }

    /**
     * A profile with no artists and no history accepts every culture. Otherwise a song is foreign
     * when it carries a culture marker the profile lacks, or when it uses Indic script and no
     * approved song did.
     */
    fun isForeignCulture(song: SongInfo, profile: TasteProfile): Boolean {
        if (profile.artists.isEmpty() && profile.history.isEmpty()) return false
        if ((cultureMarkers(song) - profile.cultures).isNotEmpty()) return true
        return !profile.indic && hasIndicScript(song.songName, song.singers, song.album)
    }

    /**
     * Compares normalized whole names; targets shorter than two characters never match, so a blank
     * seed artist matches nothing.
     */
    fun matchesArtist(credit: String?, artist: String): Boolean {
        val target = normalize(artist)
        if (target.length < 2) return false
        // "Artist - Topic" channels count as the artist.
        return artistNames(credit).any { normalize(it).removeSuffix(" topic").trim() == target }
    }

    fun matchesAnyArtist(credit: String?, artists: Collection<String>): Boolean =
        artists.any { matchesArtist(credit, it) }

    /**
     * Cheap rejections come first: blank title or credit, junk, foreign culture. A strict artist
     * seed with the global catalog allowed must match that artist exactly. Otherwise results from
     * globalCatalog are kept only for known artists when it is not allowed; relaxed mode stops
     * there, and strict mode then requires the seed's artist, its genre or a familiar artist, or
     * for BASE seeds some inferred genre.
     */
    fun acceptsSeedResult(
        song: SongInfo,
        seed: WaveSeed,
        profile: TasteProfile,
        knownArtists: Collection<String>,
        allowGlobalCatalog: Boolean,
        relaxed: Boolean = false,
        globalCatalog: String = "QobuzMusicClient"
    ): Boolean {
        if (song.songName.isNullOrBlank() || song.singers.isNullOrBlank()) return false
        if (isJunk(song)) return false
        if (isForeignCulture(song, profile)) return false
        if (!relaxed && seed.kind == WaveSeedKind.ARTIST && allowGlobalCatalog) {
            return matchesArtist(song.singers, seed.artist ?: "")
        }
        val familiar = matchesAnyArtist(song.singers, knownArtists)
        if (!allowGlobalCatalog && song.source == globalCatalog && !familiar) return false
        if (relaxed) return true
        return when (seed.kind) {
            WaveSeedKind.ARTIST -> matchesArtist(song.singers, seed.artist ?: "")
            WaveSeedKind.GENRE -> {
                val genre = seed.genre ?: return false
                matchesGenre(song, genre) || familiar
            }
            WaveSeedKind.BASE -> inferGenres(song).isNotEmpty() || familiar
        }
    }

    /**
     * True when the normalized title contains, as whole words, the genre's labelRu, its search
     * query or its id with underscores as spaces.
     */
    internal fun genrePlaylistMatches(title: String, genre: Genre): Boolean {
        val words = " " + normalize(title) + " "
        return listOf(genre.labelRu, genre.searchQuery, genre.id.replace('_', ' '))
            .any { words.contains(" " + normalize(it) + " ") }
    }

    /**
     * Checks run in order: reject when any credit carries an artist penalty of 1.5 or more, or
     * when every inferred genre is muted; accept known credits; accept a tag with affinity of at
     * least 0.3 and a tag penalty below 0.5; else accept a genre weighing over 0.3, at least 65%
     * of the strongest, with a genre penalty below 1. knownCredits must hold normalized names.
     */
    fun matchesTaste(song: SongInfo, profile: TasteProfile, knownCredits: Set<String>): Boolean {
        val credits = artistNames(song.singers).map { normalize(it) }
        if (credits.any { (profile.penalties.artists[it] ?: 0f) >= 1.5f }) return false
        val genres = inferGenres(song)
        if (genres.isNotEmpty() && genres.all { (profile.genres[it.id] ?: .6f) <= 0f }) return false
        if (credits.any { it in knownCredits }) return true
        val tags = catalogTags(song)
        if (tags.any { (profile.tagAffinity[it] ?: 0f) >= .3f && (profile.penalties.tags[it] ?: 0f) < .5f }) return true
        val strongest = profile.genres.values.maxOrNull() ?: 0f
        // Example: with a strongest weight of 2.0 a genre needs at least 1.3 to qualify.
        return genres.any { genre ->
            val weight = profile.genres[genre.id] ?: 0f
            weight > .3f && weight >= .65f * strongest && (profile.penalties.genres[genre.id] ?: 0f) < 1f
        }
    }

    /**
     * True when the genre is among those inferred from the song's genre and tag text.
     */
    fun matchesGenre(song: SongInfo, genre: Genre): Boolean {
        if (inferGenres(song).any { it.id == genre.id }) return true
        val haystack = " " + normalize(listOfNotNull(song.genre, song.tags).joinToString(" ")) + " "
        return genre.boostKeywords.any { haystack.contains(" " + normalize(it) + " ") }
    }

    fun isJunk(song: SongInfo): Boolean {
        val text = " " + normalize((song.songName ?: "") + " " + (song.singers ?: "")) + " "
        // A phrase counts when it appears as whole words, or anywhere in the text if longer than 8
        // characters, so "best of 20" also catches "best of 2023".
        if (JUNK_WORDS.any { text.contains(" $it ") || (text.contains(it) && it.length > 8) }) return true
        if (FILE_NAME.containsMatchIn(song.songName ?: "")) return true
        // Credits such as "Various" or "Various Artists" mark compilations.
        return normalize(song.singers ?: "").startsWith("various")
    }

    /**
     * Exposes the shared normalization so callers build keys in the same form.
     */
    fun key(text: String): String = normalize(text)

    /**
     * Picks favourite artists with a positive weight and an artist penalty below 2, ordered by
     * weight and then name, returning a window that moves with generation.
     */
    fun favoriteArtists(profile: TasteProfile, generation: Int, count: Int): List<String> {
        val pool = profile.artists.entries
            .filter { it.value > 0 && (profile.penalties.artists[normalize(it.key)] ?: 0f) < 2f }
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { it.key }

        // Window of `size` names starting at an offset that moves with the generation.
        fun rotate(names: List<String>, size: Int): List<String> {
            // The start advances by size per generation and wraps: 10 names, size 3, generation 4
            // give start 12 mod 10 = 2, so indices 2, 3 and 4.
            val start = Math.floorMod(generation.toLong() * size, names.size.toLong()).toInt()
            return List(size) { names[(start + it) % names.size] }
        }

        if (count <= 0 || pool.isEmpty()) return emptyList()
        // A pool no larger than count is returned whole, in rank order.
        if (pool.size <= count) return pool
        if (pool.size > 24 && count != 1) {
            // Most slots rotate through the top artists, the rest through the long tail.
            val topSize = 24
            // Example: a pool of 30 and count 9 give tailSlots = min(max(1, max(3, -15)), 6) = 3,
            // so 6 names come from the top 24 and 3 from the remaining 6.
            val tailSlots = min(max(1, max(count / 3, count - topSize)), pool.size - topSize)
            return rotate(pool.take(topSize), min(count - tailSlots, topSize)) +
                rotate(pool.drop(topSize), tailSlots)
        }
        return rotate(pool, count)
    }

    /**
     * Scores artists related to the listener's own but not yet known. Each seed's weight is
     * ln(plays + 1) + 1, found by exact name and then by normalized name; short names, known names
     * and names with an artist penalty of 1.5 or more are skipped.
     */
    fun discovery(related: Map<String, List<String>>, profile: TasteProfile): Map<String, Float> {
        val known = profile.artists.keys.map { normalize(it) }.toSet()
        val scores = LinkedHashMap<String, Float>()
        val display = HashMap<String, String>()
        for ((seed, names) in related) {
            val plays = profile.artists[seed]
                ?: profile.artists.entries.firstOrNull { normalize(it.key) == normalize(seed) }?.value
                ?: 0
            val weight = ln(plays + 1f) + 1f
            names.forEachIndexed { index, name ->
                val key = normalize(name)
                if (key.length < 2 || key in known) return@forEachIndexed
                if ((profile.penalties.artists[key] ?: 0f) >= 1.5f) return@forEachIndexed
                // Earlier related names count more.
                scores[key] = (scores[key] ?: 0f) + weight / (index * .12f + 1f)
                display.putIfAbsent(key, name)
            }
        }
        // associate builds an insertion-ordered map, so the highest scores stay first;
        // discoverySeeds relies on that when it takes the first 30 keys.
        return scores.entries.sortedByDescending { it.value }.associate { it.key to it.value }
    }

    /**
     * Maps the top 30 normalized discovery keys back to a spelling taken from related, rotated by
     * generation × count. Keys with no spelling there are dropped, so fewer than count seeds may
     * come back.
     */
    fun discoverySeeds(
        related: Map<String, List<String>>,
        scores: Map<String, Float>,
        generation: Int,
        count: Int
    ): List<WaveSeed> {
        if (scores.isEmpty()) return emptyList()
        val display = related.values.flatten().associateBy { normalize(it) }
        val pool = scores.keys.take(30)
        val start = Math.floorMod(generation.toLong() * count, pool.size.toLong()).toInt()
        return (0 until min(count, pool.size)).mapNotNull { index ->
            display[pool[(start + index) % pool.size]]?.let { WaveSeed(WaveSeedKind.ARTIST, it, it) }
        }
    }

    /**
     * Chooses songs to anchor radio sessions. The generator is seeded from generation, so a given
     * generation repeats the same shuffle. The pool order is the latest completed or repeated
     * song, two liked songs, the other recent ones, the remaining likes, then owned songs, each
     * recording once.
     */
    fun radioAnchors(profile: TasteProfile, owned: List<SongInfo>, generation: Int, count: Int): List<SongInfo> {
        val random = Random(generation * 104729L)
        val usable = profile.history.filter { it.dislikes == 0 && rawScore(it) > 0f }
        val now = System.currentTimeMillis()
        // Disliked, net-negative, or skipped backwards within the last hour.
        val rejected = profile.history.filter {
            // A negative lastListenDirection within the last hour rejects the song along with
            // disliked and net-negative ones.
            it.dislikes > 0 || rawScore(it) < 0f ||
                (it.lastListenDirection < 0 && now - it.lastPlayedAt in 0L..3_600_000L)
        }.mapTo(HashSet()) { recordingKey(it.song) }
        val recent = usable.filter { it.completed > 0 || it.repeats > 0 }
            .sortedByDescending { it.lastPlayedAt }
            .take(8)
            .map { it.song }
        val liked = usable.filter { it.likes > 0 }.map { it.song }.shuffled(random)
        val pool = (recent.take(1) + liked.take(2) + recent.drop(1).shuffled(random) +
            liked.drop(2) + owned.shuffled(random))
            .asSequence()
            .distinctBy(::recordingKey)

        val selected = mutableListOf<SongInfo>()
        val alternates = mutableListOf<SongInfo>()
        val artists = HashSet<String>()
        for (song in pool) {
            if (selected.size >= count) break
            if (recordingKey(song) in rejected) continue
            val credits = artistNames(song.singers).map { normalize(it) }
            // Anchors need a stricter artist penalty bar (2) than rank's outright drop (3).
            if (credits.any { (profile.penalties.artists[it] ?: 0f) >= 2f }) continue
            val genres = inferGenres(song)
            if (genres.isNotEmpty() && genres.all { (profile.genres[it.id] ?: .6f) <= 0f }) continue
            // One anchor per lead artist; repeats only fill up after the distinct ones.
            if (artists.add(credits.firstOrNull() ?: "")) selected += song
            else if (alternates.size < count) alternates += song
        }
        // Distinct-artist picks come first; same-artist alternates only fill remaining slots.
        // Songs with no credits share the empty key, so only one of them is selected.
        return (selected + alternates).take(count)
    }

    /**
     * Each artist query doubles as the seed text and the artist to match.
     */
    fun artistSeeds(profile: TasteProfile, generation: Int = 0): List<WaveSeed> =
        artistQueries(profile.artists, generation).map { WaveSeed(WaveSeedKind.ARTIST, it, it) }

    /**
     * Queries are mapped back to their Genre; any query without one is dropped.
     */
    fun genreSeeds(profile: TasteProfile, generation: Int = 0): List<WaveSeed> {
        val byQuery = Genres.all.associateBy { it.searchQuery }
        return genreQueries(profile.genres, generation).mapNotNull { query ->
            byQuery[query]?.let { WaveSeed(WaveSeedKind.GENRE, query, null, it) }
        }
    }

    /**
     * Artist queries precede genre queries; duplicate strings are kept once.
     */
    fun buildQueries(coefficients: Map<String, Float>, artists: Map<String, Int>, generation: Int = 0): List<String> =
        (artistQueries(artists, generation) + genreQueries(coefficients, generation)).distinct()

    /**
     * Up to 12 artists ordered by weight then name, in a window advancing 12 per generation: 30
     * artists at generation 2 start at index 24 and wrap to 0 through 5.
     */
    fun artistQueries(artists: Map<String, Int>, generation: Int = 0): List<String> {
        if (artists.isEmpty()) return emptyList()
        val ordered = artists.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { it.key }
        val start = Math.floorMod(generation.toLong() * 12, ordered.size.toLong()).toInt()
        return (0 until min(12, ordered.size)).map { ordered[(start + it) % ordered.size] }
    }

    /**
     * Returns search queries for favoured genres: genres with a coefficient above 0.05 (0.6 when
     * unset) are eligible and sorted by coefficient.
     */
    fun genreQueries(coefficients: Map<String, Float>, generation: Int = 0): List<String> {
        fun <T> rotated(items: List<T>, count: Int): List<T> {
            if (items.isEmpty()) return emptyList()
            val start = Math.floorMod(generation.toLong() * count, items.size.toLong()).toInt()
            return (0 until min(count, items.size)).map { items[(start + it) % items.size] }
        }

        val eligible = Genres.all
            .filter { (coefficients[it.id] ?: .6f) > .05f }
            .sortedByDescending { coefficients[it.id] ?: .6f }
        // No preference learned yet: just rotate through the genres.
        if (eligible.map { coefficients[it.id] ?: .6f }.distinct().size == 1) {
            return rotated(eligible, 5).map { it.searchQuery }
        }
        val peak = eligible.firstOrNull()?.let { coefficients[it.id] ?: .6f } ?: 0f
        // Example: with a peak of 1.0, every genre at 0.4 or more counts as preferred.
        val preferred = eligible.filter { (coefficients[it.id] ?: .6f) >= .4f * peak }
        val adjacent = preferred.flatMap { neighbors[it.id] ?: emptyList() }
            .distinct()
            .mapNotNull { Genres.byId[it] }
            .filter { it in eligible && it !in preferred }
        // Yields at most six queries: the top two preferred, three rotating from the other
        // preferred genres, and one rotating neighbour not already preferred.
        return (preferred.take(2) + rotated(preferred.drop(2), 3) + rotated(adjacent, 1))
            .distinct()
            .map { it.searchQuery }
    }

    /**
     * Scores catalog results and returns up to limit songs. It first derives a session mood from
     * the last hour's plays, then filters and scores each candidate, then picks greedily so
     * artists and genres are spaced.
     */
    fun rank(
        results: List<SongInfo>,
        coefficients: Map<String, Float>,
        artists: Map<String, Int>,
        history: List<ListeningSignal> = emptyList(),
        recent: Set<String> = emptySet(),
        penalties: Penalties = Penalties(),
        discovery: Map<String, Float> = emptyMap(),
        ownedKeys: Set<String> = emptySet(),
        previous: List<SongInfo> = emptyList(),
        limit: Int = 150,
        mix: Boolean = false,
        tagAffinity: Map<String, Float> = emptyMap(),
        likedKeys: Set<String> = emptySet(),
        radioAffinity: Map<String, Float> = emptyMap()
    ): List<SongInfo> {
        val artistTaste = artists.entries.associate { normalize(it.key) to it.value }
        // If history holds the same recording twice, the last signal wins.
        val listening = history.associateBy { recordingKey(it.song) }
        val now = System.currentTimeMillis()
        val sessionGenres = linkedMapOf<String, Float>()
        val sessionArtists = linkedMapOf<String, Float>()
        val sessionTags = linkedMapOf<String, Float>()

        // Splits strength evenly over the features; an empty feature list adds nothing.
        fun addEvidence(weights: MutableMap<String, Float>, features: List<String>, strength: Float) {
            for (feature in features) weights[feature] = (weights[feature] ?: 0f) + strength / features.size
        }

        // Session mood: the last six plays within an hour, signed by how they ended.
        history.asSequence()
            .filter { now - it.lastPlayedAt in 0L..3_600_000L }
            .sortedByDescending { it.lastPlayedAt }
            .take(6)
            .forEach { signal ->
                val direction = when {
                    // A dislike always counts against; otherwise the recorded listen direction
                    // decides, then the sign of rawScore.
                    signal.dislikes > 0 -> -1
                    signal.lastListenDirection != 0 -> signal.lastListenDirection
                    else -> rawScore(signal).compareTo(0f)
                }
                // Decays with a 30-minute time constant: a play just now weighs 1 and one 30
                // minutes ago about 0.37.
                val strength = exp(-(now - signal.lastPlayedAt) / 1.8E6).toFloat() * direction
                addEvidence(sessionGenres, inferGenres(signal.song).map { it.id }, strength)
                addEvidence(sessionTags, catalogTags(signal.song), strength)
                addEvidence(sessionArtists, artistNames(signal.song.singers).map { normalize(it) }, strength)
            }

        // Caches keyed by metadata so repeated genre, tag or credit strings are parsed once; the
        // tag cache includes source because catalogTags treats sources differently.
        val genresByMetadata = HashMap<Pair<String?, String?>, List<Genre>>()
        val creditsByName = HashMap<String?, List<String>>()
        val tagsByMetadata = HashMap<Pair<String?, String?>, List<String>>()
        val seen = HashSet<String>()
        val candidates = results.mapNotNull { song ->
            if (song.songName.isNullOrBlank() || song.singers.isNullOrBlank()) return@mapNotNull null
            if (isJunk(song)) return@mapNotNull null
            val key = recordingKey(song)
            // Later duplicates of a recording are dropped; the first occurrence wins.
            if (!seen.add(key)) return@mapNotNull null
            val genres = genresByMetadata.getOrPut(song.genre to song.tags) { inferGenres(song) }
            val signal = listening[key]
            // Drops disliked tracks and those skipped much more than played: 3 skips against 1
            // play exceeds 1 + 1.
            if (signal != null && (signal.dislikes > 0 || signal.skips > signal.plays + 1)) return@mapNotNull null
            val weights = genres.map { coefficients[it.id] ?: .6f }
            if (weights.isNotEmpty() && weights.all { it <= 0f }) return@mapNotNull null
            val credits = creditsByName.getOrPut(song.singers) { artistNames(song.singers).map { normalize(it) } }
            val tags = tagsByMetadata.getOrPut(song.source to song.tags) { catalogTags(song) }
            val penalty = penaltyFor(key, credits, genres, tags, penalties)
            // Session fit adds weighted sums of genre, tag and artist mood, clamped to -1..1.
            val session = (
                genres.sumOf { (sessionGenres[it.id] ?: 0f).toDouble() } * .45 +
                    tags.sumOf { (sessionTags[it] ?: 0f).toDouble() } * .35 +
                    credits.sumOf { (sessionArtists[it] ?: 0f).toDouble() } * .25
                ).toFloat().coerceIn(-1f, 1f)
            if (credits.any { (penalties.artists[it] ?: 0f) >= 3f }) return@mapNotNull null
            val novelty = credits.maxOfOrNull { discovery[it] ?: 0f } ?: 0f
            if ((penalties.tracks[key] ?: 0f) >= 4f) return@mapNotNull null
            // Average coefficient of the inferred genres, or 0.25 when none were inferred.
            val genreFit = weights.average().takeUnless { it.isNaN() }?.toFloat() ?: .25f
            val familiarity = credits.maxOfOrNull { artistTaste[it] ?: 0 } ?: 0
            val tagFit = if (tagAffinity.isEmpty()) 0f else tags.maxOfOrNull { tagAffinity[it] ?: 0f } ?: 0f
            val liked = key in likedKeys || (signal?.likes ?: 0) > 0
            // Known tracks earn completion/repeat credit but lose some for being played often.
            val replay = if (signal != null) {
                // Example: a liked track with 2 completions and 3 recent plays gets min(1.2, 0.8 +
                // 0.38) - 0.42 ≈ 0.76. Unheard tracks get 0.35, or 0.8 if liked.
                min(
                    1.2f,
                    (if (liked) .8f else 0f) +
                        ln(signal.completed + 1f + signal.repeats + signal.playlistAdds) * .35f
                ) - ln(signal.plays + 1f) * .3f * decay(now - signal.lastPlayedAt)
            } else if (!liked) .35f else .8f
            // Discovery novelty saturates: 3 gives 0.7, so the bonus never reaches 1.4. Tracks in
            // recent lose 1.25.
            val score = (radioAffinity[key] ?: 0f) + 2f * genreFit + session +
                ln(familiarity + 1f) * .16f + replay + tagFit +
                1.4f * novelty / (novelty + 3f) -
                (if (key in recent) 1.25f else 0f) - penalty
            // 0: owned or already heard, 1: new track by a known artist, 2: new artist.
            val group = if (key !in ownedKeys && signal == null && !liked) {
                if (familiarity > 0) 1 else 2
            } else 0
            RankedTrack(song, score, genres.firstOrNull()?.id ?: Genres.other.id, credits, group)
        }.toMutableList()

        val selected = mutableListOf<SongInfo>()
        val artistCounts = linkedMapOf<String, Int>()
        val recentGenres = ArrayDeque<String>()
        val recentArtists = ArrayDeque<List<String>>()
        for (song in previous.takeLast(3)) {
            recentArtists.addLast(artistNames(song.singers).map { normalize(it) })
            recentGenres.addLast(inferGenre(song).id)
        }
        // Narrow result sets may repeat an artist more often.
        val artistLimit = if (
            candidates.asSequence().flatMap { it.credits.asSequence() }.distinct().take(8).count() < 8
        ) 5 else 2
        // The per-artist cap is 5 when results hold fewer than eight distinct credits, else 2.
        while (candidates.isNotEmpty() && selected.size < limit) {
            // How recently each artist was picked: 0 = not among the last three picks.
            val recency = HashMap<String, Int>()
            // Newer picks get higher numbers (3 for the last one); a candidate's priority is its
            // most recent credit, and lower priority always wins before score is compared.
            recentArtists.forEachIndexed { index, names -> names.forEach { recency[it] = index + 1 } }
            var bestIndex = -1
            var bestPriority = Int.MAX_VALUE
            var bestScore = Float.NEGATIVE_INFINITY
            candidates.forEachIndexed { index, track ->
                if (track.credits.any { (artistCounts[it] ?: 0) >= artistLimit }) return@forEachIndexed
                val priority = track.credits.maxOfOrNull { recency[it] ?: 0 } ?: 0
                if (priority > bestPriority) return@forEachIndexed
                // Each of the last three picks sharing the genre costs 0.2; Genres.other is never
                // penalized.
                val repeats = if (track.genre == Genres.other.id) 0 else recentGenres.count { it == track.genre }
                // In mix mode unheard tracks, groups 1 and 2, get a 0.65 boost.
                val score = track.score - repeats * .2f + (if (mix && track.group != 0) .65f else 0f)
                if (priority < bestPriority || score > bestScore) {
                    bestPriority = priority
                    bestScore = score
                    bestIndex = index
                }
            }
            // Stops when every remaining candidate hits the artist cap, so fewer than limit songs
            // may return.
            if (bestIndex < 0) break
            val next = candidates.removeAt(bestIndex)
            selected += next.song
            for (credit in next.credits) artistCounts[credit] = (artistCounts[credit] ?: 0) + 1
            recentArtists.addLast(next.credits)
            // Keeps the spacing windows at the last three picks.
            if (recentArtists.size > 3) recentArtists.removeFirst()
            recentGenres.addLast(next.genre)
            if (recentGenres.size > 3) recentGenres.removeFirst()
        }
        return selected
    }

    /**
     * Precomputed per-candidate data: genre is the first inferred id or Genres.other, credits are
     * normalized, and group is 0 for owned or heard, 1 for a new track by a known artist, 2 for a
     * new artist.
     */
    private data class RankedTrack(
        val song: SongInfo,
        val score: Float,
        val genre: String,
        val credits: List<String>,
        val group: Int
    )
}

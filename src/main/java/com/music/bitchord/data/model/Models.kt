package com.music.bitchord.data.model

/** Edge (in px) of header artwork. */
const val HEADER_ART_PX = 720

/** Edge (in px) of square track-card art. */
const val CARD_ART_PX = 480

/** Edge (in px) of the player's artwork. */
const val PLAYER_ART_PX = 1200

/** Extras key carrying the artwork size a player item is built at. */
const val PLAYER_ART_MEMORY_CACHE_KEY_EXTRA = "bitchord_player_art_px"

/** Edge (in px) of notification artwork. */
const val NOTIFICATION_ART_PX = 544

/** Edge (in px) of slim collection-row art. */
const val ROW_ART_PX = 160

/** This song's artwork resized to [px]; see [artworkAt]. */
fun Song.artworkAt(px: Int): String? = artworkAt(thumbnailUrl, px)

/**
 * True when both songs carry the same `title` and `artist`. [Song.videoId] is never consulted.
 */
fun Song.isSameTrackAs(other: Song?): Boolean =
    other != null && title == other.title && artist == other.artist

/**
 * The rule for which rows of [rows] read as the currently playing [current].
 *
 * - When some rows carry the play's [videoId][Song.videoId], those rows match; if the play has a
 *   `setVideoId` that one of them also carries, only that exact row matches.
 * - Otherwise the first row with the same title and artist matches, or none.
 */
fun playingRowMatcher(rows: List<Song>, current: Song?): (Song) -> Boolean {
    // With nothing playing, no row reads active.
    if (current == null) return { false }
    val exact = rows.filter { it.videoId == current.videoId }
    if (exact.isNotEmpty()) {
        val sv = current.setVideoId
        // The play names its row and that row is here, so only that row matches.
        if (sv != null && exact.any { it.setVideoId == sv }) {
            return { r -> r.videoId == current.videoId && r.setVideoId == sv }
        }
        // Without a usable setVideoId, every row carrying the id matches, so a song listed twice
        // lights up twice.
        return { r -> r.videoId == current.videoId }
    }
    // No id match: fall back to the first name-match, so only that one row reads active.
    val anchor = rows.firstOrNull { it.isSameTrackAs(current) } ?: return { false }
    // Only this first title/artist match is the anchor; later rows with the same name stay
    // inactive.
    return { r -> r == anchor }
}

/**
 * This song's length in milliseconds (zero when unknown), read from [durationText].
 */
fun Song.durationMillis(): Long = durationText.durationMillis()

/**
 * Parses a player-style length ("3:04" / "1:02:04") into milliseconds, or 0 when it isn't one.
 */
fun String?.durationMillis(): Long {
    // Null or blank text counts as unknown length, giving 0.
    val text = this?.trim()?.takeIf { it.isNotEmpty() } ?: return 0L
    // One non-numeric part, such as "3:04.5", makes the whole text unknown and returns 0.
    val parts = text.split(":").map { it.trim().toLongOrNull() ?: return 0L }
    val seconds = when (parts.size) {
        2 -> parts[0] * 60 + parts[1]                       // m:ss
        3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]     // h:mm:ss
        else -> return 0L
    }
    // "3:04" gives 184 s, so 184000 ms. A negative part, as in "-1:00", is clamped to 0.
    return (seconds * 1000).coerceAtLeast(0)
}

// A `w<w>-h<h>` size hint inside an artwork URL.
private val SIZE_HINT = Regex("w\\d+-h\\d+")

// A `=s<px>` size directive on a Google image URL.
private val PARAM_SIZE_HINT = Regex("=s\\d+")

/**
 * Resizes artwork [url] to edge [px]: a `w<w>-h<h>` size hint is rewritten to [px]; Google image
 * hosts additionally get their `=s<px>` directive rewritten, and YouTube thumbnails are steered to
 * the rendition fitting [px]. URLs without any of these pass through unchanged.
 */
fun artworkAt(url: String?, px: Int): String? {
    url ?: return null
    // The size hint is rewritten on every host; only the extra steps below depend on the host.
    val sized = SIZE_HINT.replace(url, "w$px-h$px")
    return when {
        isGoogleImageHost(url) -> PARAM_SIZE_HINT.replace(sized, "=s$px")
        isYouTubeThumbnailHost(url) -> upgradeYouTubeThumbnail(sized, px)
        else -> sized
    }
}

/**
 * Whether [url] names one of the Google image hosts (`ggpht.com`, `googleusercontent.com` and their
 * subdomains). Matches the host exactly or as a dot-bounded subdomain so a lookalike host is rejected.
 */
private fun isGoogleImageHost(url: String): Boolean {
    val afterScheme = url.substringAfter("://", missingDelimiterValue = "")
    // Takes the host after "://", or after "//" for a scheme-relative URL. Text with neither
    // yields an empty host, which matches nothing.
    val host = (afterScheme.ifEmpty { url.substringAfter("//", "") })
        .substringBefore('/').substringBefore(':').substringBefore('?')
        .lowercase()
    return host == "ggpht.com" || host.endsWith(".ggpht.com") ||
        host == "googleusercontent.com" || host.endsWith(".googleusercontent.com")
}

/** Whether [url] is served by a YouTube thumbnail host (`ytimg.com` or `youtube.com` and their subdomains). */
fun isYouTubeThumbnailHost(url: String): Boolean {
    val afterScheme = url.substringAfter("://", missingDelimiterValue = "")
    val host = (afterScheme.ifEmpty { url.substringAfter("//", "") })
        .substringBefore('/').substringBefore(':').substringBefore('?')
        .lowercase()
    return host == "i.ytimg.com" || host.endsWith(".ytimg.com") ||
        host == "img.youtube.com" || host.endsWith(".youtube.com")
}

// The `<quality>.<ext>` file on a YouTube thumbnail path (…/vi/<id>/<quality>.<ext>); the quality is
// what gets steered, the extension is preserved as-is.
private val YT_THUMB_NAME_REGEX =
    Regex("/(default|mqdefault|hqdefault|sddefault|hq720|maxresdefault)\\.([a-zA-Z0-9]+)")

// Renditions that may be steered down to `hqdefault`.
private val YT_UPGRADED_RENDITIONS = setOf("sddefault", "hq720", "maxresdefault")

/** Steers a YouTube thumbnail to the rendition fitting [px]. */
fun upgradeYouTubeThumbnail(url: String, px: Int): String {
    val match = YT_THUMB_NAME_REGEX.find(url) ?: return url
    val current = match.groupValues[1]
    val wanted = when {
        // So card (480), header (720), notification (544) and player (1200) art ask for
        // maxresdefault, while row art (160) only steps down.
        px >= 480 -> "maxresdefault"
        px >= 240 -> "sddefault"
        // Smaller requests only step an upgraded rendition down to `hqdefault`.
        current in YT_UPGRADED_RENDITIONS -> "hqdefault"
        else -> return url           // any other rendition resolves as authored
    }
    // An unchanged rendition returns the URL as-is, query included; any rewrite drops the query.
    return if (wanted == current) url else withRendition(url, match, wanted)
}

/**
 * The `hqdefault` rendition for [url], or null when [url] is not a YouTube thumbnail in one of the
 * upgraded renditions.
 */
fun youTubeThumbnailFallback(url: String): String? {
    if (!isYouTubeThumbnailHost(url)) return null
    val match = YT_THUMB_NAME_REGEX.find(url) ?: return null
    val current = match.groupValues[1]
    // Only an upgraded rendition has somewhere to fall back to.
    if (current !in YT_UPGRADED_RENDITIONS) return null
    // sddefault, hq720 and maxresdefault all fall back to hqdefault.
    return withRendition(url, match, "hqdefault")
}

/** Swaps the quality segment of [match] to [rendition], dropping any query. */
private fun withRendition(url: String, match: MatchResult, rendition: String): String {
    val extension = match.groupValues[2]
    // range.last is inclusive, so +1 resumes right after the file name. "…/vi/x/sddefault.jpg?a=1"
    // becomes "…/vi/x/hqdefault.jpg".
    return (url.substring(0, match.range.first) + "/$rendition.$extension"
        + url.substring(match.range.last + 1)).substringBefore('?')
}

/**
 * Drops video shelves, and the video items of the remaining shelves; a shelf left with no items
 * is removed too.
 */
fun List<HomeShelf>.withoutVideos(): List<HomeShelf> = mapNotNull { shelf ->
    if (shelf.layout == ShelfLayout.VIDEO) null
    else shelf.copy(items = shelf.items.filterNot { it.isVideo })
        .takeIf { it.items.isNotEmpty() }
}

/**
 * The visual register for a shelf:
 *
 *  - **LIST**  — a shelf from a list whose first item has a video id, or the "Listen again" shelf.
 *  - **VIDEO** — a shelf that is mostly video items.
 *  - **CARDS** — everything else, including an empty shelf.
 */
fun shelfLayoutFor(title: String, items: List<ShelfItem>, fromList: Boolean): ShelfLayout {
    if (items.isEmpty()) return ShelfLayout.CARDS
    // Order matters: the list and "Listen again" checks win over VIDEO, even for a shelf that is
    // mostly videos.
    if (fromList && items.first().videoId != null) return ShelfLayout.LIST
    if (title.trim().equals("Listen again", ignoreCase = true)) return ShelfLayout.LIST
    // Needs strictly more than half: 2 videos of 4 stays CARDS, 3 of 5 is VIDEO.
    if (items.count { it.isVideo } * 2 > items.size) return ShelfLayout.VIDEO
    return ShelfLayout.CARDS
}

// Share of a shelf's rows that must already appear among those shown before that shelf is
// held back.
private const val REPEAT_SHELF_SHARE = 0.6

/**
 * Drops the shelves that repeat ones already [existing] or kept earlier in this list.
 *
 * Compared by each row's `browseId`: a shelf with no ids is always kept, and a shelf is a repeat
 * when the ids it shares with a shown one reach [REPEAT_SHELF_SHARE] of the smaller shelf's size.
 */
fun List<HomeShelf>.withoutRepeatsOf(existing: List<HomeShelf>): List<HomeShelf> {
    // Copied so the caller's list is never changed; this call's kept shelves are appended here.
    val shown = existing.toMutableList()
    return filter { shelf ->
        val keys = browseKeys(shelf)
        val seen = keys.isNotEmpty() &&
            shown.any { earlier ->
                val shared = browseKeys(earlier).count { it in keys }
                // A 5-row shelf against a 10-row one needs 3 shared ids. shared > 0 keeps an empty
                // earlier shelf, whose threshold is 0, from claiming every shelf.
                shared > 0 && shared >= minOf(shelf.items.size, earlier.items.size) * REPEAT_SHELF_SHARE
            }
        // Note what this pass keeps, so a pair duplicated inside one response is caught the second time.
        if (!seen) shown.add(shelf)
        !seen
    }
}

/**
 * Rows without a browseId are ignored, and a repeated id counts once.
 */
private fun browseKeys(shelf: HomeShelf) =
    shelf.items.mapNotNull { it.browseId }.toHashSet()

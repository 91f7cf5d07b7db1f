package com.alsalin.core.model

import com.music.bitchord.data.model.artworkAt

/** Image URLs to try for a cover. */
object ArtworkUrls {
    /**
     * The cover resized to [maxSide] where the host supports it, then the URL as given (a larger
     * rendition such as YouTube's maxresdefault does not exist for every image).
     */
    fun candidates(url: String, maxSide: Int): List<String> =
        listOfNotNull(artworkAt(url, maxSide), url).distinct()
}

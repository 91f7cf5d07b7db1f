package com.music.bitchord.data.model

import kotlinx.serialization.Serializable

/**
 * Moods offered as top picks, each tied to a "Moods & genres" category by its
 * browse params. Several moods share a category and are told apart by their
 * shelf words.
 */
@Serializable
enum class TopPickMood(
    val params: String,
    /**
     * Shelf titles associated with this mood within its category. Empty when
     * the mood needs none.
     */
    val shelfWords: List<String> = emptyList(),
) {
    // Core moods: everything up to and including LOVE.
    ENERGY("ggMPOg1uX2lRZUZiMnNrQnJW"),
    /**
     * Many later moods reuse these params; their shelf words are what separates them within the
     * one category.
     */
    RELAX("ggMPOg1uX1JOQWZFeDByc2Jm", listOf("unwind", "peaceful", "relaxing", "laidback")),
    FEELING_BLUE("ggMPOg1uX0JLQ0gySWZKZVY1", listOf("sad", "melanchol", "lonely")),
    FEEL_GOOD("ggMPOg1uXzZQbDB5eThLRTQ3"),
    FOCUS("ggMPOg1uX0NvNGNhWThMYWRh"),
    /**
     * Same params as FEELING_BLUE, so only the shelf words set the two apart.
     */
    HEARTBREAK("ggMPOg1uX0JLQ0gySWZKZVY1", listOf("heartbreak", "breakup", "break-up", "broken", "heartache")),
    LOVE("ggMPOg1uX0FzQ2FhZWtUY211"),
    /**
     * Entries from here on are not core moods; adding one above this line makes it core and shifts
     * every later ordinal.
     */
    AFTER_HOURS("ggMPOg1uX1JOQWZFeDByc2Jm", listOf("deep grooves", "electronic", "jazz", "r&b")),
    ALONE_TIME("ggMPOg1uX1JOQWZFeDByc2Jm", listOf("mellow", "acoustic", "laidback")),
    CHILL("ggMPOg1uX1JOQWZFeDByc2Jm", listOf("chill", "chilled")),
    COMMUTING("ggMPOg1uX044Z2o5WERLckpU"),
    EATING_COOKING("ggMPOg1uX1JOQWZFeDByc2Jm", listOf("coffee", "soul", "jazz", "r&b")),
    EVENING("ggMPOg1uX1JOQWZFeDByc2Jm", listOf("unwind", "acoustic", "laidback", "jazz")),
    FITNESS("ggMPOg1uX09LWkhnTjRGRUJh", listOf("gym", "cardio", "essentials")),
    GAMING("ggMPOg1uX3NmUVV4Vzl3WGQ0"),
    HOME("ggMPOg1uX1JOQWZFeDByc2Jm", listOf("coffee shop", "chill pop", "laidback")),
    MORNING("ggMPOg1uXzZQbDB5eThLRTQ3", listOf("happy", "confident", "pop")),
    MOTIVATION("ggMPOg1uX2lRZUZiMnNrQnJW", listOf("motivation", "power", "beast")),
    OUTDOORS("ggMPOg1uX09LWkhnTjRGRUJh", listOf("outdoor", "running")),
    PARTY("ggMPOg1uX0pmQ0s2V0JRclZs"),
    SLEEP("ggMPOg1uX1MxaFQ3Z0JMZkN4"),
    SOCIAL("ggMPOg1uX0pmQ0s2V0JRclZs", listOf("party today", "chill party", "throwback")),
    SPORTS("ggMPOg1uX2lRZUZiMnNrQnJW", listOf("beast", "power", "hip-hop")),
    SUMMERTIME("ggMPOg1uXzZQbDB5eThLRTQ3", listOf("dance", "kicking back", "feel-good pop")),
    HOLIDAY("ggMPOg1uXzZQbDB5eThLRTQ3", listOf("throwback", "happy")),
    WEEKEND("ggMPOg1uX0pmQ0s2V0JRclZs", listOf("party today", "dance")),
    WELLBEING("ggMPOg1uX1JOQWZFeDByc2Jm", listOf("mindfulness", "meditation", "yoga")),
    WORK("ggMPOg1uX0NvNGNhWThMYWRh", listOf("flow", "instrumental", "reading")),
    ;

    /** True for the moods declared up to and including [LOVE]. */
    val isCoreMood: Boolean get() = ordinal <= LOVE.ordinal

    companion object {
        /**
         * Each mood's params are paired with this browse id to open its category.
         */
        const val CATEGORY_BROWSE_ID = "FEmusic_moods_and_genres_category"
    }
}

package com.alsalin.android

/** Разбивка строки артистов на отдельные имена по разделителям: «,», «;», «&», «feat.»/«ft.», «при участии». */
internal object ArtistNames {
    /**
     * Word separators need whitespace on both sides, so a name like "Taft" is not split.
     */
    private val SEPARATORS = Regex("\\s*(?:,|;|&|\\s(?:feat\\.?|ft\\.?|\u043f\u0440\u0438 \u0443\u0447\u0430\u0441\u0442\u0438\u0438)\\s)\\s*", RegexOption.IGNORE_CASE)

    /** LRU-кэш результатов (по порядку доступа, не более 2048 записей). */
    private val cache = object : LinkedHashMap<String, List<String>>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<String>>?): Boolean = size > 2048
    }

    /** «A, B & C» → [A, B, C]: пробелы обрезаются, пустые имена и «NULL» выкидываются, повторы без учёта регистра
     *  убираются (остаётся первое написание). null считается пустой строкой. */
    fun split(credit: String?): List<String> {
        // Null and the empty string share one cache entry, and both yield an empty list.
        val s = credit ?: ""
        // Two threads may both compute a missing key, and the last store wins with an equal list.
        synchronized(cache) { cache[s] }?.let { return it }
        val out = s.split(SEPARATORS)
            .map { it.trim() }
            .filter { it.length >= 1 && !it.equals("NULL", true) }
            .distinctBy { it.lowercase() }
        synchronized(cache) { cache[s] = out }
        return out
    }
}

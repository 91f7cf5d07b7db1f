/*
 * Defines a fixed catalogue of music genres, each pairing a stable id with a Russian display
 * label, a free-text search query and a list of lowercase keywords. The thirty entries in `all`
 * keep their declaration order, a catch-all `other` entry sits outside that list, and `byId` joins
 * both into one lookup by id. Everything is built once, when the `Genres` object is first
 * accessed, and all collections are read-only, so every caller shares the same instances.
 */
package com.alsalin.android

/**
 * One catalogue entry. `id` is the lookup key in `Genres.byId`, so it must stay unique across
 * `all` and `other`; `labelRu` and `searchQuery` are plain strings with no check for emptiness. As
 * a data class, two entries with equal fields compare equal.
 */
data class Genre(
    val id: String,
    val labelRu: String,
    val searchQuery: String,
    val boostKeywords: List<String>,
)

/**
 * Keyword lists overlap between entries: "кино" appears under both russian_rock and post_punk_ru,
 * "рэп" under hiphop and russian_rap, and "поп" under pop and russian_pop, so a single keyword
 * does not point to one genre.
 */
object Genres {
    /**
     * Iteration order is the order written here. Many keywords are word stems such as "электрон",
     * "классик" or "танцевальн" rather than full words, so a whole-word comparison would miss
     * them, and some contain spaces or punctuation ("hip hop", "r&b", "би-2"). A new genre only
     * needs a new entry with an unused id, since `byId` picks it up automatically.
     */
    val all: List<Genre> = listOf(
        Genre(
            id = "electronic", labelRu = "Электроника", searchQuery = "electronic mix",
            boostKeywords = listOf("electronic", "electro", "edm", "house", "techno", "trance", "dubstep", "synth", "club", "электрон", "хаус", "техно", "транс"),
        ),
        Genre(
            id = "lofi", labelRu = "Лоу-фай", searchQuery = "lofi chill",
            boostKeywords = listOf("lofi", "lo-fi", "chillhop", "chill", "ambient", "study", "лоу-фай", "лоуфай", "эмбиент", "чилл"),
        ),
        Genre(
            id = "hiphop", labelRu = "Хип-хоп", searchQuery = "hip hop",
            boostKeywords = listOf("hip hop", "hip-hop", "rap", "trap", "drill", "хип-хоп", "хип хоп", "рэп", "трэп"),
        ),
        Genre(
            id = "rock", labelRu = "Рок", searchQuery = "rock",
            boostKeywords = listOf("rock", "punk", "grunge", "alt", "рок", "панк", "альтернатив"),
        ),
        Genre(
            id = "pop", labelRu = "Поп", searchQuery = "pop hits",
            boostKeywords = listOf("pop", "поп"),
        ),
        Genre(
            id = "metal", labelRu = "Метал", searchQuery = "metal",
            boostKeywords = listOf("metal", "metalcore", "deathcore", "метал"),
        ),
        Genre(
            id = "indie", labelRu = "Инди", searchQuery = "indie",
            boostKeywords = listOf("indie", "инди"),
        ),
        Genre(
            id = "jazz", labelRu = "Джаз", searchQuery = "jazz",
            boostKeywords = listOf("jazz", "bebop", "swing", "джаз", "свинг"),
        ),
        Genre(
            id = "classical", labelRu = "Классика", searchQuery = "classical",
            boostKeywords = listOf("classical", "symphony", "sonata", "классик", "симфон", "сонат", "шопен", "бах", "моцарт"),
        ),
        Genre(
            id = "rnb", labelRu = "Ритм-н-блюз", searchQuery = "rnb soul",
            boostKeywords = listOf("rnb", "r&b", "soul", "funky", "соул", "фанк", "ритм-н-блюз"),
        ),
        Genre(
            id = "reggae", labelRu = "Регги", searchQuery = "reggae",
            boostKeywords = listOf("reggae", "ska", "dancehall", "регги"),
        ),
        Genre(
            id = "folk", labelRu = "Фолк", searchQuery = "folk acoustic",
            boostKeywords = listOf("folk", "acoustic", "country", "фолк", "акустик", "кантри", "народн"),
        ),
        Genre(
            id = "soundtrack", labelRu = "Саундтрек", searchQuery = "soundtrack ost",
            boostKeywords = listOf("ost", "soundtrack", "score", "theme", "саундтрек", "музыка из"),
        ),
        Genre(
            id = "chanson", labelRu = "Шансон", searchQuery = "шансон",
            boostKeywords = listOf("шансон", "chanson", "блатн", "дворов"),
        ),
        Genre(
            id = "kpop", labelRu = "K-pop", searchQuery = "kpop",
            boostKeywords = listOf("kpop", "k-pop", "корейск", "blackpink", "twice", "bts"),
        ),
        Genre(
            id = "anime", labelRu = "Аниме", searchQuery = "anime opening",
            boostKeywords = listOf("anime", "opening", "ending", "аниме", "опенинг"),
        ),
        Genre(
            id = "russian_pop", labelRu = "Русский поп", searchQuery = "русский поп",
            boostKeywords = listOf("русск", "поп", "russian pop", "батюшкина", "лобода", "билан", "киркоров", "пугач"),
        ),
        Genre(
            id = "russian_rap", labelRu = "Русский рэп", searchQuery = "русский рэп",
            boostKeywords = listOf(
                "русский рэп",
                "рэп",
                "баттл",
                "мияги",
                "моргенштерн",
                "oxxxymiron",
                "скриптонит",
                "тбили",
            ),
        ),
        Genre(
            id = "phonk", labelRu = "Фонк", searchQuery = "phonk",
            boostKeywords = listOf("phonk", "фонк", "drift", "мемфис", "memphis", "агрессивн"),
        ),
        Genre(
            id = "hardbass", labelRu = "Хардбасс", searchQuery = "hardbass",
            boostKeywords = listOf("hardbass", "хардбасс", "hard bass", "колбас", "gopnik"),
        ),
        Genre(
            id = "dance_russian", labelRu = "Танцевальная", searchQuery = "танцевальная музыка",
            boostKeywords = listOf("танцевальн", "dance", "клубн", "дискотека", "remix", "ремикс"),
        ),
        Genre(
            id = "bard", labelRu = "Авторская песня", searchQuery = "авторская песня",
            boostKeywords = listOf("авторская", "бард", "высоцкий", "окуджава", "гитарн"),
        ),
        Genre(
            id = "russian_rock", labelRu = "Русский рок", searchQuery = "русский рок",
            boostKeywords = listOf("русский рок", "рок-н-ролл", "кино", "алиса", "сплин", "ддт", "наутилус", "би-2", "любэ", "мумий тролль", "семь ветров"),
        ),
        Genre(
            id = "kavkaz", labelRu = "Кавказская эстрада", searchQuery = "кавказская музыка",
            boostKeywords = listOf("кавказ", "лезгинк", "дагестан", "чечен", "осетин", "абхаз", "грузинск", "армянск", "азербайдж"),
        ),
        Genre(
            id = "newyear", labelRu = "Новогодние", searchQuery = "новогодние песни",
            boostKeywords = listOf("новогодн", "новый год", "christmas", "рождеств", "jingle", "ёлочк", "елочк"),
        ),
        Genre(
            id = "covers", labelRu = "Каверы", searchQuery = "каверы",
            boostKeywords = listOf("кавер", "cover", "tribute", "перепевк"),
        ),
        Genre(
            id = "post_punk_ru", labelRu = "Русский пост-панк", searchQuery = "русский пост-панк",
            boostKeywords = listOf("пост-панк", "post-punk", "пост панк", "кино", "молчат дома", "буерак", "sad songs"),
        ),
        Genre(
            id = "estrada", labelRu = "Эстрада", searchQuery = "советская эстрада",
            boostKeywords = listOf("эстрад", "советск", "ретро", "80-х", "90-х", "лещенко", "магомаев"),
        ),
        Genre(
            id = "drum_bass", labelRu = "Драм-н-бейс", searchQuery = "drum and bass",
            boostKeywords = listOf("drum and bass", "dnb", "драм", "jungle", "джангл", "neurofunk"),
        ),
        Genre(
            id = "hyperpop", labelRu = "Хиперпоп", searchQuery = "hyperpop",
            boostKeywords = listOf("hyperpop", "хиперпоп", "glitchcore", "digicore"),
        ),
    )

    /**
     * Fallback genre kept out of `all`, so iterating `all` never yields it, yet it is still
     * reachable through `byId` under "other". Its keyword list is empty and its query is a generic
     * mix.
     */
    val other = Genre(
        id = "other", labelRu = "Разное", searchQuery = "music mix", boostKeywords = emptyList(),
    )

    /**
     * Built from `all` followed by `other`, giving 31 entries. associateBy keeps the last element
     * for a repeated key, so an entry in `all` with id "other" would be replaced by the fallback,
     * and two entries sharing an id would leave only the later one. An unknown id returns null.
     */
    val byId: Map<String, Genre> = (all + other).associateBy { it.id }

    /**
     * Float constant exposed to callers; nothing in this object applies it.
     */
    const val DEFAULT_WEIGHT = 0.6f
}

/** Stands in for the VK API audio search (api.vk.com/method/audio.search) and its audio hosts. */
package stubs

object VK {
    fun api(req: Req): Res? {
        if (req.path != "/method/audio.search") return null
        // The v version parameter is never checked here, whereas the VK API refuses a method call
        // that lacks it.
        if (req.q("access_token") != Data.c.keys.vk) return json(obj("error" to obj("error_code" to 5, "error_msg" to "User authorization failed: invalid access_token (4).")))
        val hits = Data.search(req.q("q"))
        val count = req.q("count")?.toIntOrNull()?.coerceIn(1, 300) ?: 30
        val offset = req.q("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        return json(obj("response" to obj("count" to hits.size, "items" to hits.drop(offset).take(count).map { t ->
            val al = Data.albumOf(t)
            // Little-played tracks are blocked (empty url); every third one streams as HLS.
            val url = when {
                t.plays < 20_000 -> ""
                t.id % 3 == 0L -> "https://cs1-${t.id % 9}v4.vkuseraudio.net/s/v1/ac/${Data.hex("vk${t.id}", 20)}/index.m3u8"
                else -> "https://cs1-${t.id % 9}v4.vkuseraudio.net/s/v1/a/${Data.hex("vk${t.id}", 20)}/${t.id}.mp3"
            }
            obj("id" to t.id, "owner_id" to -2000000000L - t.artist, "artist" to Data.artistLine(t), "title" to t.title, "duration" to t.dur, "url" to url,
                "album" to obj("id" to al.id, "title" to al.title, "thumb" to obj("photo_300" to Data.cover("sun9-1.userapi.com", "vk${al.id}", 300), "photo_600" to Data.cover("sun9-1.userapi.com", "vk${al.id}", 600))))
        })))
    }
}

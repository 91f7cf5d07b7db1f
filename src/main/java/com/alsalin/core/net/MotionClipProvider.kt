package com.alsalin.core.net

import com.alsalin.core.model.SongInfo

/**
 * The cover clip stage. It supplies no clip of its own: [load] always yields null.
 */
class MotionClipProvider : ClipProvider {
    override val name = "Обложка"
    /**
     * Always null, so this stage never yields a clip.
     */
    override suspend fun load(song: SongInfo): ClipSpec.Video? = null
}

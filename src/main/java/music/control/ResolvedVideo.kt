package music.control

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

/**
 * A YouTube video resolved to separate video and audio streams.
 *
 * @property height the height of [videoUrl]'s stream
 * @property heights every height the video is offered in, highest first
 */
class ResolvedVideo(
    val videoUrl: String,
    val audioUrl: String,
    val height: Int,
    val heights: List<Int>,
    /** The User-Agent the streams were issued for; sent with every stream request. */
    private val userAgent: String,
) {
    /**
     * The player source for [item]: its audio (from [audioUrl], carrying the item's id and
     * metadata) merged with the video stream.
     */
    fun createSource(item: MediaItem): MediaSource {
        val factory = ProgressiveMediaSource.Factory(
            DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(20_000)
                .setReadTimeoutMs(30_000),
        )
        val audio = factory.createMediaSource(item.buildUpon().setUri(audioUrl).build())
        val video = factory.createMediaSource(MediaItem.fromUri(videoUrl))
        return MergingMediaSource(audio, video)
    }
}

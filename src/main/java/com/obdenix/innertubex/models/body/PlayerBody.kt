/*
 * Describes the JSON body of a `player` request with kotlinx.serialization. [PlayerBody] carries
 * the client context and video id, and nests the playback preferences two objects deep. A custom
 * serializer lets a flag appear as an empty object instead of a boolean.
 */
package com.obdenix.innertubex.models.body

import com.obdenix.innertubex.models.Context
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/** The body of an InnerTube `player` request; null fields are left out. */
@Serializable
data class PlayerBody(
    val context: Context,
    val videoId: String,
    val playlistId: String? = null,
    val playbackContext: PlaybackContext? = null,
    val cpn: String? = null,
    val params: String? = null,
    val contentCheckOk: Boolean = false,
    val racyCheckOk: Boolean = false,
    /** True sends an (empty) `serviceIntegrityDimensions` object; null leaves it out. */
    @Serializable(with = PresentObjectSerializer::class)
    val serviceIntegrityDimensions: Boolean? = null,
) {
    /**
     * In the JSON these sit under `playbackContext.contentPlaybackContext`, one level per wrapper
     * class.
     */
    @Serializable
    data class PlaybackContext(val contentPlaybackContext: ContentPlaybackContext) {
        @Serializable
        data class ContentPlaybackContext(
            val html5Preference: String? = null,
            val signatureTimestamp: Int? = null,
        )
    }
}

/** Writes `true` as an empty JSON object; any object reads back as `true`. */
private object PresentObjectSerializer : KSerializer<Boolean> {
    /**
     * The descriptor declares no elements, so the structure has nothing to write and nothing to
     * expect.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("PresentObject")

    /**
     * The empty block opens and then closes the structure, so the output is `{}`.
     */
    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeStructure(descriptor) {}

    override fun deserialize(decoder: Decoder): Boolean = decoder.decodeStructure(descriptor) {
        // Element indices are drained until DECODE_DONE, so the object is read to its end before
        // `true` is returned.
        while (decodeElementIndex(descriptor) != CompositeDecoder.DECODE_DONE) Unit
        true
    }
}

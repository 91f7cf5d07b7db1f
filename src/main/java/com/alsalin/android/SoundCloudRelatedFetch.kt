package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.SoundCloudMusicClient

/** One SoundCloud related-tracks call for an anchor. */
private suspend fun soundCloudRelatedFetch(
    client: SoundCloudMusicClient, anchor: SongInfo
): List<SongInfo> = client.relatedTo(anchor)

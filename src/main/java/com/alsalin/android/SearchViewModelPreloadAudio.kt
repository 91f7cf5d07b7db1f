package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.YouTubeMusicClient

// Предзагрузка аудиопотока YouTube для песни.
internal suspend fun preloadAudio(client: YouTubeMusicClient, song: SongInfo): YouTubeMusicClient.AudioStream = client.resolveAudio(song, false)

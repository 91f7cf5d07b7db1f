package com.alsalin.android

import com.alsalin.core.source.MusicClient

// Закрывает клиент, открытый для страницы артиста.
internal fun closeArtistClient(client: MusicClient) {
  client.close()
}

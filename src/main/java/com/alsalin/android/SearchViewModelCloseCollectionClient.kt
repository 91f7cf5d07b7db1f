package com.alsalin.android

import com.alsalin.core.source.MusicClient

// Закрывает клиент, открытый для коллекции.
internal fun closeCollectionClient(client: MusicClient) {
  client.close()
}

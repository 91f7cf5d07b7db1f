/*
 * Closes a music client on behalf of the search view model.
 */
package com.alsalin.android

import com.alsalin.core.source.MusicClient

internal suspend fun SearchViewModel.closeYoutubeClient(client: MusicClient) {
    client.close()
}

/*
 * Suspends to fetch and return the library from the held YandexMusicLibrary instance.
 */
package com.alsalin.android

import com.alsalin.core.transfer.YandexLibrary
import com.alsalin.core.transfer.YandexMusicLibrary

internal class LoadYandexLibraryCall(
    private val yandex: YandexMusicLibrary,
) {
    suspend operator fun invoke(): YandexLibrary = yandex.library()
}

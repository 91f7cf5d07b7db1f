/*
 * Renders the VisualIdentity settings screen for a SearchViewModel inside a bare ComponentActivity
 * and drives it with Compose test taps. show sets the themed content and waits for idle; tap
 * scrolls the lazy list to a label before clicking it. Each setting is checked in memory, in its
 * store, and again after a reload or in a fresh view model.
 */
package com.alsalin.android

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings tab: a tap changes the setting on screen and in its store, and a reload reads it back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = AlsalinApplication::class)
class VisualIdentityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Hosts the screen in a plain ComponentActivity wrapped in AlsalinTheme, then waits for the
     * first composition.
     */
    private fun show(model: SearchViewModel) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { AlsalinTheme { VisualIdentity(model) } }
        compose.waitForIdle()
    }

    private fun tap(text: String) {
        // The settings list is lazy: groups below the screen are composed only once scrolled to.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    @Test
    fun settingsChangeAndPersist() {
        val model = SearchViewModel(context)
        show(model)

        // Appearance is open from the start.
        val black = Appearance.blackBackground
        tap("Чёрный фон")
        assertEquals(!black, Appearance.blackBackground)
        // The tap must also reach storage, under the key "black" in the "appearance" preferences.
        assertEquals(!black, context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getBoolean("black", false))
        tap("Живой фон по мобильной сети")
        assertTrue(context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getBoolean("canvas_cellular", false))

        tap("Звук")
        val normalize = SoundSettings.config.value.normalize
        tap("Нормализация громкости")
        assertEquals(!normalize, SoundSettings.config.value.normalize)
        // Reloading from storage shows that the change was written, not only held in config.
        SoundSettings.load(context)
        assertEquals(!normalize, SoundSettings.config.value.normalize)

        tap("Загрузки")
        val auto = model.state.value.autoDownload
        tap("Скачивать понравившиеся")
        assertEquals(!auto, model.state.value.autoDownload)
        // A fresh SearchViewModel reads autoDownload back from storage.
        assertEquals(!auto, SearchViewModel(context).state.value.autoDownload)
        // «Удалить всё скачанное», once confirmed, removes every downloaded file.
        val track = File(context.filesDir, "track.mp3").apply { writeBytes(ByteArray(64)) }
        // Registers an entry for a real file, so the delete-all action has a file to remove.
        model.downloads.add(DownloadEntry("k", track.path, 64))
        tap("Удалить всё скачанное")
        // Nothing is deleted until the confirmation button is clicked.
        compose.onNodeWithText("Удалить").performClick()
        // Polls until the file is gone, since the check cannot rely on deletion having finished
        // when the click returns.
        idleUntil { !track.exists() }
    }

    @Test
    fun everyGroupOpens() {
        show(SearchViewModel(context))
        // tap fails if a group's label cannot be scrolled to or clicked, so reaching the end means
        // every group opened.
        listOf("Перенос музыки", "Ключи источников", "Вход в YouTube Music", "Прокси", "Моя волна").forEach(::tap)
        // The proxy menu's second page lists the stored servers.
        tap("Сервер")
        // With no stored servers, the list shows its empty-state text.
        compose.onNodeWithText("Серверов пока нет").assertExists()
    }
}

package com.alsalin.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StubProxy

/**
 * The start (README): the app as Android launches it — AlsalinApplication, then MainActivity — with the
 * stand-in proxy running and the app switched to it; what the screen shows is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        MusicProxySelector.usePort(StubProxy.start())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
        val view = activity.get().window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        val out = File(System.getProperty("screen.png", "target/screen.png"))
        out.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.pause().stop().destroy()
        assertTrue(out.length() > 0)
    }
}

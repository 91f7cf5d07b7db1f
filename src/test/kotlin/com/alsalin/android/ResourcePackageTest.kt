/*
 * Checks that the app's string and drawable resources and its manifest-declared services are
 * visible under Robolectric.
 */
package com.alsalin.android

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The aapt package and the manifest reach Robolectric: resources resolve at R.java's ids, services are known. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcePackageTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun resourcesAndComponentsComeFromThePackage() {
        // Looking resources up by their R ids checks that the generated ids match the packaged
        // resources.
        assertEquals("Alsalin", context.getString(R.string.app_name))
        assertNotNull(context.getDrawable(R.drawable.source_soundcloud))
        val pm = context.packageManager
        // getServiceInfo throws NameNotFoundException for a component the manifest does not
        // declare, so each of these three names must be registered under com.alsalin.android.
        for (service in listOf("PlaybackService", "TransferForegroundService", "MusicVpnService")) {
            assertNotNull(pm.getServiceInfo(ComponentName(context, "com.alsalin.android.$service"), PackageManager.GET_META_DATA))
        }
    }
}

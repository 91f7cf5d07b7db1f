package com.alsalin.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider

/**
 * The app's one activity: restores the appearance, shows [AlsalinScreen] inside the theme and the
 * app services, tells the view model whether the app is visible, and opens the retry view of a
 * playlist transfer when its notification is tapped.
 */
class MainActivity : ComponentActivity() {
    // The factory is bound to this activity's application (the shared default one keeps the first).
    private val holder: ActivityMusicModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Appearance is read before the first frame, so the saved theme and tab bar show at once.
        Appearance.load(this)
        window.edgeToEdge()
        val model = holder.music
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                model.setForeground(true)
                // The Wi-Fi-only video rule depends on the network, which may have changed meanwhile.
                model.applyMusicVideoPolicy()
            }

            override fun onStop(owner: LifecycleOwner) = model.setForeground(false)
        })
        // A recreated activity has handled its intent already.
        if (savedInstanceState == null) openRetry(intent)
        setContent {
            AlsalinTheme {
                WithAppServices(model) {
                    AlsalinScreen(model)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openRetry(intent)
    }

    /** xxwmusic://transfer/<id> with [TransferForegroundService.ACTION_OPEN_RETRY] opens that transfer's retry view. */
    private fun openRetry(intent: Intent?) {
        if (intent?.action != TransferForegroundService.ACTION_OPEN_RETRY) return
        val id = intent.data?.takeIf { it.scheme == "xxwmusic" && it.host == "transfer" }?.lastPathSegment ?: return
        OpenTransferRetryAction(holder.music)(id)
    }
}

package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * Holds the activity's reference to the shared [SearchViewModel], acquired from
 * [AlsalinApplication] and released when this model is cleared.
 */
class ActivityMusicModel(application: Application) : AndroidViewModel(application) {
    /**
     * Throws ClassCastException unless the running Application is a AlsalinApplication.
     */
    private val app: AlsalinApplication = application as AlsalinApplication

    /** The shared music VM. */
    val music: SearchViewModel = app.acquireMusic()

    /**
     * Pairs with the single acquireMusic call made when this model is constructed.
     */
    override fun onCleared() {
        // Releases this activity's hold on the shared music VM.
        app.releaseMusic()
    }
}

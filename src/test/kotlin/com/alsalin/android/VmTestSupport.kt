package com.alsalin.android

import androidx.test.core.app.ApplicationProvider
import stubs.StubProxy

/** Shared start for the view-model tests: the stand-in proxy, the app's own VM and bounded waits. */
internal object VmTest {
    val app: AlsalinApplication get() = ApplicationProvider.getApplicationContext()

    /**
     * Points the app at the stand-in proxy (started once per JVM), acquires the VM and shows it as
     * MainActivity's onStart does; returns once its start-up disk scan has had time to publish.
     */
    fun model(): SearchViewModel {
        MusicProxySelector.usePort(StubProxy.start())
        // Each test is a fresh process: a player or session an earlier test left behind is forgotten.
        PlayerHolder.player = null
        PlayerHolder.session = null
        return started(app.acquireMusic())
    }

    /** Releases the VM (its store clears when no one else holds it) and acquires a new one, as after a restart. */
    fun renew(): SearchViewModel {
        app.releaseMusic()
        return started(app.acquireMusic())
    }

    private fun started(model: SearchViewModel): SearchViewModel {
        model.setForeground(true)
        val end = System.currentTimeMillis() + 500
        idleUntil { System.currentTimeMillis() > end }
        return model
    }

    /** Idles the main looper until [done] holds for the VM's state (bounded) and returns that state. */
    fun await(model: SearchViewModel, timeoutMs: Long = 20_000, done: (MusicUiState) -> Boolean): MusicUiState {
        idleUntil(timeoutMs) { done(model.state.value) }
        return model.state.value
    }
}

/*
 * Download status kept per track key in the search screen's saves map.
 */
package com.alsalin.android

enum class SaveState {
    RUNNING, DONE, FAILED
}

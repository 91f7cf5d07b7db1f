package com.alsalin.android

/**
 * Key function that gives null for every item it receives.
 */
private object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}

/*
 * Maps a list index to the key computed for the item there.
 */
package com.alsalin.android

private class KeyedItemAt(private val key: Function1<Any?, Any>, private val items: List<Any>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        // An index outside items throws.
        return key(items[index])
    }
}

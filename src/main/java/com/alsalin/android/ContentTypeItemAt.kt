/*
 * Maps a list index to the content type of the item there.
 */
package com.alsalin.android

private class ContentTypeItemAt(private val contentType: Function1<Any, Any?>, private val items: List<Any>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws.
        return contentType(items[index])
    }
}

/*
 * An Exception subclass that adds nothing beyond the message it passes on.
 */
package com.alsalin.core.transfer

class YandexAuthException(message: String) : Exception(message)

/*
 * Exception subclass that carries only a message, with no cause attached.
 */
package com.alsalin.android

class WaveUnavailable(message: String) : Exception(message)

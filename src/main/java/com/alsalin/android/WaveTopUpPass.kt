/*
 * Identity callable that returns the Boolean it is given unchanged.
 */
package com.alsalin.android

internal class WaveTopUpPass {
    operator fun invoke(value: Boolean) = value
}

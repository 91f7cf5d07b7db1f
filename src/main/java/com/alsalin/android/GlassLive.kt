/*
 * Three levels declared as None, Press, Full; `ordinal` follows that order.
 */
package com.alsalin.android

enum class GlassLive { None, Press, Full }

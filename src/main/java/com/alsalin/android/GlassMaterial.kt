/*
 * Two-value choice, Regular or Clear; Regular has ordinal 0.
 */
package com.alsalin.android

enum class GlassMaterial { Regular, Clear }

/*
 * Exposes AppServices.hideBanner as a no-argument callback bound to services.
 */
package com.alsalin.android

internal fun hideBannerAction(services: AppServices): () -> Unit = services::hideBanner

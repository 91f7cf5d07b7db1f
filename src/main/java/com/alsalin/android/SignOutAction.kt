/*
 * Exposes AppServices.signOut as a no-argument callback bound to services.
 */
package com.alsalin.android

internal fun signOutAction(services: AppServices): () -> Unit = services::signOut

package com.alsalin.core.source

import java.io.IOException

/** Qobuz could not give a playable stream for a track; [message] tells why. */
class QobuzPlaybackFailure(message: String) : IOException(message)

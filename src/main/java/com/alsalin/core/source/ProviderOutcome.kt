package com.alsalin.core.source

/** How one provider attempt of a cascade ended. */
enum class ProviderOutcome {
    /** An acceptable result was found. */
    OK,

    /** The provider answered, but nothing acceptable. */
    EMPTY,

    /** The provider did not answer in time. */
    TIMEOUT,

    /** The provider failed with an error. */
    ERROR,
}

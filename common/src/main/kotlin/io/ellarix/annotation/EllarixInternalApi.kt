package io.ellarix.annotation

/**
 * Marks SDK-internal API: public for the SDK's own modules, opt-in for everyone else.
 */
@RequiresOptIn(message = "Ellarix internal API: it may change without notice.")
@Retention(AnnotationRetention.BINARY)
annotation class EllarixInternalApi

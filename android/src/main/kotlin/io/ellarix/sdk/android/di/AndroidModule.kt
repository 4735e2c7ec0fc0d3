package io.ellarix.sdk.android.di

import io.ellarix.sdk.android.logger.AndroidLogger
import io.ellarix.sdk.android.storage.SharedPrefsDataProvider
import io.ellarix.sdk.logger.Logger
import io.ellarix.sdk.storage.LocalDataProvider
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Creates and returns the Koin [Module] for the Android platform.
 *
 * It registers Android-specific dependencies including a logger and storage provider.
 */
fun androidModule() = module {
    /**
     * Creates a singleton [Logger] instance for Android.
     *
     * Uses [AndroidLogger].
     */
    single<Logger> { AndroidLogger() }

    /**
     * Creates a singleton [LocalDataProvider] instance for Android.
     *
     * Uses [SharedPrefsDataProvider] with a lazily resolved Context.
     */
    single<LocalDataProvider> { SharedPrefsDataProvider(lazy { get() }) }
}

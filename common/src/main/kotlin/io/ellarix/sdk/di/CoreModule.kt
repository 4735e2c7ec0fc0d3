/*
 * Defines the Koin module that wires the SDK's core singletons: JSON, the HTTP client and request,
 * logging, settings-backed storage, retry, resolution tracking, and the schedulers that
 * EllarixService is built from. Several constructors take lazy inject() handles instead of get(),
 * so building them does not yet resolve the HttpEngine, logger or settings behind those handles.
 * CoreScheduler is built eagerly when the module loads and closed when Koin closes it.
 */
package io.ellarix.sdk.di

import com.russhwolf.settings.Settings
import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.json.ellarixJson
import io.ellarix.sdk.analytics.koin.KoinMessageParser
import io.ellarix.sdk.analytics.koin.KoinResolutionTracker
import io.ellarix.sdk.config.InternalConfig
import io.ellarix.sdk.core.CoreScheduler
import io.ellarix.sdk.core.EllarixService
import io.ellarix.sdk.core.LocalDataManager
import io.ellarix.sdk.core.OrderIdManager
import io.ellarix.sdk.core.ReportScheduler
import io.ellarix.sdk.core.RetryManager
import io.ellarix.sdk.core.TimelineEventFactory
import io.ellarix.sdk.http.ClientRequest
import io.ellarix.sdk.http.HttpEngine
import io.ellarix.sdk.http.EllarixHttpClient
import io.ellarix.sdk.http.EllarixHttpClientImpl
import io.ellarix.sdk.logger.DefaultLogger
import io.ellarix.sdk.logger.InternalLogger
import io.ellarix.sdk.logger.Logger
import io.ellarix.sdk.storage.DefaultLocalDataProvider
import io.ellarix.sdk.storage.LocalDataProvider
import kotlinx.serialization.json.Json
import org.koin.core.module.Module
import org.koin.core.module.dsl.createdAtStart
import org.koin.core.module.dsl.onClose
import org.koin.core.module.dsl.withOptions
import org.koin.dsl.bind
import org.koin.dsl.module

@EllarixInternalApi
fun coreModule(): Module = module {
    single { OrderIdManager() }
    single<Json> { ellarixJson } bind Json::class
    // Resolving this definition throws IllegalStateException, so any get<HttpEngine>() that runs
    // before a real engine replaces it fails, including through EllarixHttpClient.
    single<HttpEngine> {
        //placeholder, will be filled in later through connect
        throw IllegalStateException("[Ellarix] HttpEngine not initialized. Ensure setHttpEngine() is called before connect(). This usually means the SDK initialization order is incorrect.")
    }
    // The client can be built before an engine exists, because the ClientRequest it resolves holds
    // only a lazy engine handle.
    single<EllarixHttpClient> {
        EllarixHttpClientImpl(
            logger = get(),
            internalConfig = get(),
            request = get(),
            json = get()
        )
    }
    single {
        // inject() defers resolving the HttpEngine until first use, unlike get().
        ClientRequest(_engine = inject())
    }
    // TimelineEventFactory singleton to manage event creation with order numbers
    single {
        TimelineEventFactory(get())
    }
    // Since this definition is created at start, the tracker, LocalDataManager, InternalLogger and
    // InternalConfig are resolved eagerly, but the HTTP client stays lazy so the throwing engine
    // is not touched at startup.
    single {
        val tracker = get<KoinResolutionTracker>()
        val localDataManager = get<LocalDataManager>()
        CoreScheduler(
            _httpClient = inject(),
            logger = get<InternalLogger>(),
            internalConfig = get<InternalConfig>(),
            resolutionProbe = tracker::currentPingPayload,
            connectivityProbe = {
                val count = localDataManager.getConnectivityIssues()
                if (count > 0) count else null
            },
            onPingSuccessful = localDataManager::onPingDelivered
        )
    } withOptions {
        createdAtStart()
        // Koin passes the instance as nullable here, so close() runs only when a scheduler was
        // actually created.
        onClose { it?.close() }
    }
    single {
        InternalLogger(_logger = inject(), config = get<InternalConfig>())
    }
    single<Logger> {
        DefaultLogger()
    }
    single {
        Settings()
    }

    // Local Data Manager
    single<LocalDataProvider> {

        DefaultLocalDataProvider(_settings = inject())
    }
    single {
        LocalDataManager(
            _localDataProvider = inject(),
            internalConfig = get<InternalConfig>()
        )
    }

    // retry
    single {
        RetryManager(get<InternalLogger>())
    }

    single {
        KoinMessageParser()
    }

    single { KoinResolutionTracker(get()) }

    // The report and core schedulers share the same client, logger and config singletons rather
    // than separate copies.
    single {
        ReportScheduler(
            logger = get(),
            _client = inject(),
            localDataManager = get(),
            retryManager = get(),
            config = get()
        )
    }
    single {
        EllarixService(
            logger = get(),
            core = get(),
            report = get(),
            _client = inject(),
            localDataManager = get(),
            timelineFactory = get(),
            config = get(),
            parser = get(),
            tracker = get()
        )
    }
    // Declaring this last is fine, because Koin resolves definitions by type on demand, not in
    // declaration order.
    single {
        InternalConfig()
    }
}

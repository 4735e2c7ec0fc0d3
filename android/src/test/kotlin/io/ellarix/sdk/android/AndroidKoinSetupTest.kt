/*
 * Checks that analytics(application) sets up the shared SDK with an Application passed in
 * directly. The test waits for the single session request and checks its bearer token against the
 * only token the stub accepts. It then checks that the app's Koin now uses EllarixKoinLogger.
 */
package io.ellarix.sdk.android

import io.ellarix.sdk.EllarixSDK
import io.ellarix.sdk.analytics.koin.EllarixKoinLogger
import io.ellarix.sdk.analytics.koin.analytics
import io.ellarix.sdk.config.Environment
import io.ellarix.stubs.GatewayStub
import io.ellarix.stubs.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.koinApplication
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J12: `KoinApplication.analytics(application)` sets the SDK up with the application and installs its Koin logger. */
@RunWith(RobolectricTestRunner::class)
class AndroidKoinSetupTest {

    @Test
    fun koinAnalyticsSetsTheSdkUpWithTheApplicationAndInstallsItsLogger() {
        GatewayStub(tokens = setOf("ANDROID-TEST-KEY")).start().use { stub ->
            val koinApp = koinApplication {
                // The lambda points the SDK at the stub's URL, so no request leaves the test.
                analytics(RuntimeEnvironment.getApplication()) { it.setEnvironment(Environment.Custom(stub.baseUrl)) }
            }

            // Connect runs asynchronously, hence the bounded poll of up to 10 s.
            val deadline = System.currentTimeMillis() + 10_000
            while (stub.requests(Route.SESSION).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            // single() also fails if a second session request was sent.
            assertEquals("Bearer ANDROID-TEST-KEY", stub.requests(Route.SESSION).single().authorization)
            assertTrue(koinApp.koin.logger is EllarixKoinLogger)
            // The SDK is closed before use closes the stub.
            EllarixSDK.close()
        }
    }
}

/*
 * Checks that analytics() with no Application argument connects the SDK. The Application is
 * supplied only through a module of the app's own Koin, and the key file comes from the test
 * resources. The stub gateway accepts a single token. The test polls until the session request
 * arrives, then checks its auth header and version name and the Koin logger.
 */
package io.ellarix.sdk.android

import android.app.Application
import io.ellarix.sdk.EllarixSDK
import io.ellarix.sdk.analytics.koin.EllarixKoinLogger
import io.ellarix.sdk.analytics.koin.analytics
import io.ellarix.sdk.config.Environment
import io.ellarix.stubs.GatewayStub
import io.ellarix.stubs.Route
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * J12: `KoinApplication.analytics()` takes the Application from the app's Koin (`setupAndConnect(koinApplication)`)
 * and, with no generated config, the key container from the class path (test resource `ellarix.key`, version 9.9.9).
 */
@RunWith(RobolectricTestRunner::class)
class AndroidKoinContextSetupTest {

    @Test
    @Suppress("DEPRECATION")
    fun analyticsFindsTheApplicationInKoinAndConnects() {
        GatewayStub(tokens = setOf("ANDROID-TEST-KEY")).start().use { stub ->
            val app: Application = RuntimeEnvironment.getApplication()
            val koinApp = koinApplication {
                // The module that provides the Application is loaded earlier in the same block
                // than analytics(), so the Application is already declared when analytics() looks
                // for it.
                modules(module { single { app } })
                analytics { it.setEnvironment(Environment.Custom(stub.baseUrl)) }
            }

            // Setup and connect finish in a background task, so the test polls the stub every 50
            // ms for up to 10 s rather than asserting at once.
            val deadline = System.currentTimeMillis() + 10_000
            while (stub.requests(Route.SESSION).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            // single() fails on zero requests and on more than one, so this also checks that
            // exactly one session request was sent.
            val put = stub.requests(Route.SESSION).single()
            assertEquals("Bearer ANDROID-TEST-KEY", put.authorization)
            assertEquals("9.9.9", put.json!!.jsonObject["versionName"]!!.jsonPrimitive.content)
            assertTrue(koinApp.koin.logger is EllarixKoinLogger)
            // Closing the shared SDK keeps its state from leaking into the next test that uses the
            // same singleton.
            EllarixSDK.close()
        }
    }
}

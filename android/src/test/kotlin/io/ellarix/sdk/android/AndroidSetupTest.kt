/*
 * Checks the one-argument EllarixSDK.setup with only an environment lambda. With no key or version
 * in keyConfig, the Android bootstrap falls back to the asset key file and the package version.
 * The test waits for the single session request, then checks its token, status and version name.
 * It also checks which local storage provider the SDK's Koin resolves.
 */
package io.ellarix.sdk.android

import io.ellarix.sdk.EllarixSDK
import io.ellarix.sdk.android.storage.SharedPrefsDataProvider
import io.ellarix.sdk.config.Environment
import io.ellarix.sdk.storage.LocalDataProvider
import io.ellarix.stubs.GatewayStub
import io.ellarix.stubs.Route
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J12: `EllarixSDK.setup(context)` takes the key from assets/ellarix.key and the version from the package. */
@RunWith(RobolectricTestRunner::class)
class AndroidSetupTest {

    /**
     * The stub accepts only ANDROID-TEST-KEY, so a session request with any other key would not
     * return 200.
     */
    @Test
    fun setupWithContextConnectsWithTheAssetKeyAndThePackageVersion() {
        GatewayStub(tokens = setOf("ANDROID-TEST-KEY")).start().use { stub ->
            EllarixSDK.setup(RuntimeEnvironment.getApplication()) { it.setEnvironment(Environment.Custom(stub.baseUrl)) }

            val deadline = System.currentTimeMillis() + 10_000
            while (stub.requests(Route.SESSION).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            val put = stub.requests(Route.SESSION).single()
            assertEquals("Bearer ANDROID-TEST-KEY", put.authorization)
            // A 200 status shows the gateway accepted the token taken from the asset file.
            assertEquals(200, put.status)
            // With keyConfig.version unset, the version name read from the Context is what the
            // session reports.
            assertEquals("1.2.3", put.json!!.jsonObject["versionName"]!!.jsonPrimitive.content)
            // The SharedPrefs-backed provider resolving here shows the Android module was loaded
            // into the SDK's Koin during setup.
            assertTrue(EllarixSDK.koinSDKInstance.get<LocalDataProvider>() is SharedPrefsDataProvider)
            // This closes the shared singleton so state does not carry over to other tests.
            EllarixSDK.close()
        }
    }
}

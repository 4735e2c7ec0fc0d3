package io.ellarix.sdk

import io.ellarix.sdk.config.Environment
import io.ellarix.sdk.internal.runClassInitPlatformHook
import io.ellarix.sdk.startup.DefaultEllarixInitializer
import io.ellarix.sdk.startup.internal.SYSPROP_AUTOINIT
import io.ellarix.sdk.startup.internal.isEllarixAutoInitDisabledByEnv
import io.ellarix.stubs.GatewayStub
import io.ellarix.stubs.Route
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class AutoInitTest {
    @After fun reset() {
        EllarixCore.getDefaultInstanceOrNull()?.close()
        EllarixConfigRegistry.reset()
    }

    /**
     * J8: what a generated config does when its class loads (register its config and boot mode, run
     * the platform hook) boots the SDK through ServiceLoader's DefaultEllarixInitializer and connects.
     */
    @Test fun generatedConfigBootsAndConnects() {
        GatewayStub(tokens = setOf("gen-key"), log = {}).start().use { stub ->
            // host only: the stand-in instead of the production gateway
            EllarixCore.getOrCreateDefaultInstance { EllarixCoreSDK() }.setEnvironment(Environment.Custom(stub.baseUrl, stub.baseUrl))
            EllarixConfigRegistry.register(apiKey = "gen-key", version = "8.1.0")
            EllarixConfigRegistry.registerBootMode(autoInit = true, consentRequired = false)
            runClassInitPlatformHook()
            val end = System.currentTimeMillis() + 10_000
            while (stub.requests(Route.SESSION).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
            val put = stub.requests(Route.SESSION).single()
            assertEquals(200 to "Bearer gen-key", put.status to put.authorization)
            assertTrue(put.json.toString().contains("\"versionName\":\"8.1.0\""))
        }
    }

    @Test fun optOutsKeepItFromBooting() {
        // a set system property decides alone; only "false", in any case, turns auto-init off
        assertTrue(isEllarixAutoInitDisabledByEnv("FALSE", null))
        assertFalse(isEllarixAutoInitDisabledByEnv("true", "false"))
        assertTrue(isEllarixAutoInitDisabledByEnv(null, "false"))
        assertFalse(isEllarixAutoInitDisabledByEnv(null, "0"))
        assertFalse(isEllarixAutoInitDisabledByEnv(null, null))

        EllarixConfigRegistry.register(apiKey = "k", version = "1.0")
        EllarixConfigRegistry.registerBootMode(autoInit = false, consentRequired = false)
        DefaultEllarixInitializer().initialize()
        assertNull(EllarixCore.getDefaultInstanceOrNull())

        EllarixConfigRegistry.registerBootMode(autoInit = true, consentRequired = false)
        System.setProperty(SYSPROP_AUTOINIT, "false")
        try { DefaultEllarixInitializer().initialize() } finally { System.clearProperty(SYSPROP_AUTOINIT) }
        assertNull(EllarixCore.getDefaultInstanceOrNull())
    }
}

/*
 * Checks that closing a connected SDK runs its close callbacks in order, including one added by
 * another callback while they run, then the platform cleanup, and stops the scheduler, closes Koin
 * and releases the default instance.
 */
package io.ellarix.sdk

import com.russhwolf.settings.Settings
import io.ellarix.sdk.config.InternalConfig
import io.ellarix.stubs.GatewayStub
import kotlinx.coroutines.isActive
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test

class CloseTest {
    private val stub = GatewayStub(tokens = setOf("t"), log = {}).start()

    @Before fun clearStorage() = Settings().clear()

    @After fun tearDown() = cleanUp(stub)

    /** J6: close runs the callbacks (those added meanwhile too) and the platform cleanup, closes the scheduler and Koin, releases the default instance. */
    @Test fun closeReleasesEverything() {
        // Waiting for the scheduler means its stop after close is observable.
        val sdk = connectTo(stub).apply { awaitScheduler() }
        val calls = mutableListOf<String>()
        sdk.addCloseCallback {
            calls += "callback"
            sdk.addCloseCallback { calls += "late callback" }
        }
        // The JVM cleanup is wrapped, not replaced, so it still runs while the recorded entry
        // shows it comes after the callbacks.
        val jvmCleanup = sdk.onPlatformCleanup!!
        sdk.onPlatformCleanup = { jvmCleanup(); calls += "platform cleanup" }
        val scheduler = sdk.core

        sdk.close()
        assertEquals(listOf("callback", "late callback", "platform cleanup"), calls)
        assertFalse(scheduler.isActive)
        // Once Koin is closed the InternalConfig lookup gives null.
        assertNull(sdk.koinSDKInstance.getOrNull<InternalConfig>())
        assertNull(EllarixCore.getDefaultInstanceOrNull())
    }
}

package io.ellarix.sdk.android

import android.app.Activity
import android.os.Looper
import androidx.startup.InitializationProvider
import io.ellarix.sdk.EllarixCoreSDK
import io.ellarix.sdk.config.Environment
import io.ellarix.sdk.setupAndroidAppAndConnect
import io.ellarix.stubs.GatewayStub
import io.ellarix.stubs.Route
import io.ellarix.stubs.StubAppConfig
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * J13: activity callbacks reach the gateway as legacy ANDROID_ACTIVITY events, ProcessLifecycleOwner
 * reports foreground/background, and the crash reporter saves the crash for the next session.
 */
@RunWith(RobolectricTestRunner::class)
class AndroidLifecycleTest {

    class ScreenActivity : Activity()

    @Test
    fun activityProcessLifecycleAndCrash() {
        GatewayStub(appConfig = StubAppConfig(refreshRate = 300)).start().use { stub ->
            val app = RuntimeEnvironment.getApplication()
            // An app starts the manifest's androidx.startup provider itself; Robolectric starts none.
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            val sdk = EllarixCoreSDK()
            sdk.setupAndroidAppAndConnect(app) { it.setEnvironment(Environment.Custom(stub.baseUrl)) }
            waitFor { stub.requests(Route.SESSION).isNotEmpty() }

            val controller = Robolectric.buildActivity(ScreenActivity::class.java).setup()
            controller.pause().stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // ProcessLifecycleOwner's stop delay

            fun sent() = stub.requests(Route.TIMELINE_EVENTS).joinToString { it.body.orEmpty() }
            waitFor { "BACKGROUND" in sent() }
            val events = sent()
            assertTrue(events, "ANDROID_ACTIVITY" in events && ScreenActivity::class.java.name in events)
            assertTrue(events, "resumed" in events && "stopped" in events && "FOREGROUND" in events)

            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            val prefs = app.getSharedPreferences("EllarixPrefs", 0)
            assertNotNull(prefs.all.toString(), prefs.all.values.firstOrNull { "boom" in it.toString() })
            sdk.close()
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue("timed out", condition())
    }
}

/*
 * Two end-to-end tests: each creates its own EllarixCoreSDK, connects it to a stub gateway and
 * waits for the session request. Each then drives a Robolectric activity or fragment and reads the
 * timeline requests the stub received. The shared helper waitFor polls a condition for up to 10 s
 * and fails with "timed out" if it is still false. Each test closes its SDK inside the stub's use
 * block.
 */
package io.ellarix.sdk.android

import android.app.Activity
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.startup.InitializationProvider
import io.ellarix.sdk.EllarixCoreSDK
import io.ellarix.sdk.config.Environment
import io.ellarix.sdk.setupAndroidAppAndConnect
import io.ellarix.stubs.GatewayStub
import io.ellarix.stubs.Route
import io.ellarix.stubs.StubAppConfig
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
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
 * reports foreground/background, and the crash reporter saves the crash for the next session;
 * an AppCompatActivity's fragments reach it as ANDROID_FRAGMENT events.
 */
@RunWith(RobolectricTestRunner::class)
class AndroidLifecycleTest {

    class ScreenActivity : Activity()
    class FragmentHostActivity : AppCompatActivity() // in the test manifest, with Theme.AppCompat.Light
    class ScreenFragment : Fragment()

    @Test
    fun activityProcessLifecycleAndCrash() {
        GatewayStub(appConfig = StubAppConfig(refreshRate = 300)).start().use { stub ->
            val app = RuntimeEnvironment.getApplication()
            // An app starts the manifest's androidx.startup provider itself; Robolectric starts none.
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            // A fresh instance rather than the shared EllarixSDK, so platform hooks from other
            // tests are not already installed and the install is not skipped.
            val sdk = EllarixCoreSDK()
            // The Android hooks are installed synchronously inside this call, before the activity
            // is built, so its callbacks are observed. Only setup and connect run in the
            // background, which is why the test waits for the session request.
            sdk.setupAndroidAppAndConnect(app) { it.setEnvironment(Environment.Custom(stub.baseUrl)) }
            waitFor { stub.requests(Route.SESSION).isNotEmpty() }

            // setup() takes the activity through create, start and resume, which also moves the
            // process lifecycle to started and sends FOREGROUND.
            val controller = Robolectric.buildActivity(ScreenActivity::class.java).setup()
            controller.pause().stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // ProcessLifecycleOwner's stop delay

            // This concatenates the raw bodies of every timeline request, so the checks below are
            // substring matches over everything sent so far.
            fun sent() = stub.requests(Route.TIMELINE_EVENTS).joinToString { it.body.orEmpty() }
            // BACKGROUND comes from the process observer's onStop. That observer also flushes
            // queued events before pausing, so the activity events are sent by the time this
            // string appears.
            waitFor { "BACKGROUND" in sent() }
            val events = sent()
            // The joined payload is the failure message, so a failing run shows what was actually
            // sent.
            assertTrue(events, "ANDROID_ACTIVITY" in events && ScreenActivity::class.java.name in events)
            assertTrue(events, "resumed" in events && "stopped" in events && "FOREGROUND" in events)

            // The default handler at this point is the reporter installed during setup. It is
            // called directly on the test thread instead of throwing.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            val prefs = app.getSharedPreferences("EllarixPrefs", 0)
            // Any preference value containing "boom" passes, so the test does not depend on the
            // key under which the crash is saved.
            assertNotNull(prefs.all.toString(), prefs.all.values.firstOrNull { "boom" in it.toString() })
            sdk.close()
        }
    }

    @Test
    fun fragmentAddedThenRemoved() {
        GatewayStub(appConfig = StubAppConfig(refreshRate = 300)).start().use { stub ->
            val sdk = EllarixCoreSDK()
            sdk.setupAndroidAppAndConnect(RuntimeEnvironment.getApplication()) { it.setEnvironment(Environment.Custom(stub.baseUrl)) }
            waitFor { stub.requests(Route.SESSION).isNotEmpty() }

            // setup() leaves the host activity resumed, so a fragment committed now runs all the
            // way to resumed.
            val fragments = Robolectric.buildActivity(FragmentHostActivity::class.java).setup().get().supportFragmentManager
            val fragment = ScreenFragment()
            // The fragment is added with a tag and no container, so it creates no view and no
            // view_created state is expected.
            fragments.beginTransaction().add(fragment, "screen").commitNow()
            // commitNow removes it synchronously, running paused through detached in order.
            fragments.beginTransaction().remove(fragment).commitNow()

            // This parses every timeline request, keeps only ANDROID_FRAGMENT contents and reduces
            // each to "name state", for example "…ScreenFragment attached".
            fun states() = stub.requests(Route.TIMELINE_EVENTS).flatMap { it.json!!.jsonObject["events"]!!.jsonArray }
                .map { it.jsonObject["content"]!!.jsonObject }
                .filter { it["eventType"]?.jsonPrimitive?.content == "ANDROID_FRAGMENT" }
                .map { it["name"]!!.jsonPrimitive.content + " " + it["state"]!!.jsonPrimitive.content }
            // Detached is the last state, so once it has arrived all earlier states have been
            // sent.
            waitFor { states().any { it.endsWith("detached") } }
            val name = ScreenFragment::class.java.name
            val lifecycle = listOf("attached", "created", "started", "resumed", "paused", "stopped", "destroyed", "detached")
            // Comparing whole lists checks order and count, so a duplicated or missing state
            // across all requests fails the test.
            assertEquals(lifecycle.map { "$name $it" }, states())
            sdk.close()
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // The condition is checked once more after the loop, so a condition that becomes true on
        // the final check still passes.
        assertTrue("timed out", condition())
    }
}

package io.ellarix.example

import io.ellarix.sdk.EllarixAppState
import io.ellarix.sdk.EllarixCoreSDK
import io.ellarix.sdk.config.Environment
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * An app's part: set the SDK up against a gateway (`-Dellarix.gateway`, the local stand-in by
 * default), connect, use the event APIs, go to the background and close.
 */
fun main() {
    val gateway = System.getProperty("ellarix.gateway", "http://127.0.0.1:8080")
    val token = System.getProperty("ellarix.token", "demo-token")

    val sdk = EllarixCoreSDK.setup(token, "1.0.0")
        .setEnvironment(Environment.Custom(gateway, gateway))
        .onConfig { useDebugLogs = true }
        .setVersionCode(100)
        .setDebugBuild(true)
        .connect()
    Thread.sleep(2_000)

    sdk.reportAppState(EllarixAppState.FOREGROUND)
    sdk.log("example started")
    sdk.logError("example error", IllegalStateException("something failed"))
    sdk.trace("load-config") { Thread.sleep(20); "config" }
    runBlocking { sdk.suspendTrace("fetch-user") { delay(20); "user" } }
    val lazyValue by sdk.lazyTrace("lazy-value") { 42 }
    println("lazy value: $lazyValue")
    sdk.setProperties("plan" to "free", "seats" to 3)
    sdk.setUserId("user-123")
    sdk.createIssue("checkout failed", "payment declined")
    sdk.mark("first-screen", "startup")

    // Going to the background flushes the batch to the gateway and pauses the scheduler.
    sdk.reportAppState(EllarixAppState.BACKGROUND)
    Thread.sleep(2_000)
    sdk.close()
    println("example done")
}

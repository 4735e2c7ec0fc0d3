/*
 * Builds a Ktor HttpClient on the CIO engine that reads and writes JSON through the default Json
 * instance and sends Ktor's log lines to the SDK logger. It goes through an HTTP proxy when both
 * JVM proxy properties are set. The useSSLVerification flag decides, for this client alone,
 * whether server certificates are checked.
 */
package io.ellarix.sdk.client.ktor2

import io.ellarix.sdk.jvm.security.DefaultTrustManager
import io.ellarix.sdk.logger.InternalLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.http
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

internal object KtorClientBuilder {

    fun create(internalLogger : InternalLogger, useSSLVerification: Boolean) : HttpClient {

        return HttpClient(CIO) {

            engine {
                https {
                    // Verification off stays with this client: the shared manager keeps checking for
                    // every other one.
                    trustManager = if (useSSLVerification) DefaultTrustManager else object : X509TrustManager by DefaultTrustManager {
                        // The empty override accepts any server chain; every other trust call
                        // still goes to DefaultTrustManager.
                        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                    }
                }

                // Register the proxy
                val proxyHost = System.getProperty("http.proxyHost")
                val proxyPort = System.getProperty("http.proxyPort")

                if (proxyHost != null && proxyPort != null) proxy = http("http://$proxyHost:$proxyPort/")
            }

            install(ContentNegotiation) {
                json(Json)
            }

            install(Logging) {
                logger = object : Logger {
                    override fun log(message: String) {
                        // Every Ktor line is logged at debug level.
                        internalLogger.d(message)
                    }
                }
                // INFO logs basic request and response lines without headers or bodies.
                level = LogLevel.INFO
            }
        }
    }

}

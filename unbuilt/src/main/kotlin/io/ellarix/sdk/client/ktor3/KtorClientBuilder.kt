package io.ellarix.sdk.client.ktor3

import io.ellarix.sdk.android.security.AndroidTrustManager
import io.ellarix.sdk.logger.InternalLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Factory for creating pre-configured Ktor [HttpClient] instances.
 */
internal object KtorClientBuilder {

    /**
     * Creates an [HttpClient] configured with CIO engine, JSON serialization, logging,
     * and optional proxy support via JVM system properties.
     */
    fun create(internalLogger: InternalLogger, useSSLVerification: Boolean): HttpClient = HttpClient(CIO) {
        engine {
            https {
                // Verification off stays with this client: the shared manager keeps checking for
                // every other one.
                trustManager = if (useSSLVerification) AndroidTrustManager else object : X509TrustManager by AndroidTrustManager {
                    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                }
            }
            val proxyHost = System.getProperty("http.proxyHost")
            val proxyPort = System.getProperty("http.proxyPort")
            if (proxyHost != null && proxyPort != null) {
                proxy = ProxyBuilder.http("http://$proxyHost:$proxyPort/")
            }
        }

        install(ContentNegotiation) {
            json(Json)
        }

        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    internalLogger.d(message)
                }
            }
            level = LogLevel.INFO
        }

    }
}

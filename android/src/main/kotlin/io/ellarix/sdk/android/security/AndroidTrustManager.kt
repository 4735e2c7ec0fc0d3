/*
 * Acts as one shared X509TrustManager: it validates the server chain with the platform's default
 * trust manager, then requires the server certificate's subject to contain one of the listed
 * domains. When useSSLVerification is false, both steps are skipped.
 */
package io.ellarix.sdk.android.security

import android.annotation.SuppressLint
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object AndroidTrustManager : X509TrustManager {

    internal val domains = listOf("sdk-vendor.example", "backend-host.example")

    var useSSLVerification = true

    /**
     * Built lazily on first use; the null KeyStore makes the factory use the system's default
     * trusted roots, and first() throws if no X509TrustManager comes back.
     */
    private val platformTrustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    @SuppressLint("TrustAllX509TrustManager")
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    }

    // Validates the chain against the platform's trusted roots and
    // rejects a server certificate (the chain's first) whose subject names none of the known domains
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        if (useSSLVerification) {
            platformTrustManager.checkServerTrusted(chain, authType)
            (chain ?: arrayOf()).take(1).forEach {
                // This is a substring test on the whole subject DN, so CN=api.sdk-vendor.example
                // passes; take(1) limits the test to the first certificate.
                if (domains.none { domain -> it.subjectX500Principal.name.contains(domain) })
                    throw CertificateException("Hostname is unknown - ${it.subjectX500Principal.name}")
            }
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()

}

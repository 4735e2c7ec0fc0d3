/*
 * Checks server certificate chains with the platform's default trust manager, then requires the
 * leaf certificate's subject to contain one of the listed domains. Clearing the volatile flag
 * skips both checks.
 */
package io.ellarix.sdk.security

import io.ellarix.annotation.EllarixInternalApi
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

@EllarixInternalApi
object DefaultTrustManager : X509TrustManager {
    /**
     * Volatile so that a change made on one thread is seen by handshakes running on other threads.
     */
    @Volatile
    var useSSLVerification: Boolean = true

    internal val domains = listOf("ellarix.io", "cloud-inject.io")

    /**
     * Created lazily on first use; init with a null KeyStore makes the factory load the system's
     * default trusted roots, and its first X509 manager is used.
     */
    private val platformTrustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // do nothing
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        if (useSSLVerification) {
            // The chain must lead to a trusted root; then the server's own certificate (the first)
            // must mention one of the known domains, as its issuers' subjects never do.
            platformTrustManager.checkServerTrusted(chain, authType)
            // take(1) tests only the first, server, certificate; a null chain is treated as empty
            // here.
            for (cert in (chain ?: arrayOf()).take(1)) {
                val isContainedDomain =
                    domains.find { cert.subjectX500Principal.name.contains(it) } != null
                if (!isContainedDomain) {
                    throw CertificateException("Hostname is unknown - ${cert.subjectX500Principal.name}")
                }
            }
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return arrayOf()
    }
}

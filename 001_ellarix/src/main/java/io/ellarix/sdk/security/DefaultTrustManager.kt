package io.ellarix.sdk.security

import io.ellarix.annotation.EllarixInternalApi
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

@EllarixInternalApi
object DefaultTrustManager : X509TrustManager {
    @Volatile
    var useSSLVerification: Boolean = true

    internal val domains = listOf("ellarix.io", "cloud-inject.io")

    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // do nothing
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        if (useSSLVerification) {
            val certificateList = chain ?: arrayOf()
            // Every certificate subject must mention one of the known domains
            for (cert in certificateList) {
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

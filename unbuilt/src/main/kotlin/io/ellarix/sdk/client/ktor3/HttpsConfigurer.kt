package io.ellarix.sdk.client.ktor3

import io.ellarix.sdk.jvm.security.DefaultTrustManager
import io.ktor.network.tls.TLSConfigBuilder
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

internal class HttpsConfigurer(private val useSSLVerification: Boolean) : (TLSConfigBuilder) -> Unit {
  override fun invoke(https: TLSConfigBuilder) {
    // Verification off stays with this client: the shared manager keeps checking for every other one.
    (if (useSSLVerification) DefaultTrustManager else object : X509TrustManager by DefaultTrustManager {
      override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
    }).also { https.trustManager = it }
  }
}

package io.ellarix.sdk.client.ktor3

import io.ellarix.sdk.jvm.security.DefaultTrustManager
import io.ktor.network.tls.TLSConfigBuilder
import javax.net.ssl.TrustManager

internal class HttpsConfigurer(private val useSSLVerification: Boolean) : (TLSConfigBuilder) -> Unit {
  override fun invoke(https: TLSConfigBuilder) {
    DefaultTrustManager.apply { useSSLVerification = this@HttpsConfigurer.useSSLVerification }
      .also { https.trustManager = it as TrustManager }
  }
}

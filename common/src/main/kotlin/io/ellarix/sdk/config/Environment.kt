/*
 * Closed set of gateway targets, each labelled by toString: Prod and Staging fix both URLs, Custom
 * takes them from the caller, Dev builds one from an IP; the site resolver picks only Staging or
 * Prod.
 */
package io.ellarix.sdk.config

sealed class Environment private constructor(
    val url: String,
    val iosGatewayUrl: String? = null,
) {
    object Prod : Environment(
        url = "https://gateway.ellarix.io",
        iosGatewayUrl = "https://ios-gateway.ellarix.io",
    ) {
        override fun toString() = "PROD"
    }

    object Staging : Environment(
        url = "https://gateway-staging.ellarix.io",
        iosGatewayUrl = "https://ios-gateway-staging.ellarix.io",
    ) {
        override fun toString() = "STAGING"
    }

    /**
     * @param gatewayUrl Where the SDK pushes its data to
     */
    data class Custom(
        val gatewayUrl: String,
        val customIosGatewayUrl: String? = null,
    ) : Environment(gatewayUrl, customIosGatewayUrl) {
        override fun toString() = "CUSTOM($url)"
    }

    /**
     * Dev Mode can be used to debug
     */
    data class Dev(
        val ip: String = LOCAL_IP
    ) : Environment("http://$ip:8080") {
        /**
         * Dev leaves iosGatewayUrl null; its label shows the built http URL on port 8080.
         */
        override fun toString() = "DEV($url)"
    }
}

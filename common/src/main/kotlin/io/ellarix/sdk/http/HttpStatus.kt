package io.ellarix.sdk.http

import io.ellarix.annotation.EllarixInternalApi

/**
 * HTTP status code wrapper with helper properties for the statuses Ellarix
 * cares about. Use [code] to read the raw value.
 */
@EllarixInternalApi
data class HttpStatus(val code: Int) {

    /**
     * Ranges are inclusive: 200 and 299 count, 300 does not.
     */
    val isSuccess: Boolean get() = code in 200..299

    val isUnauthorized: Boolean get() = code == UNAUTHORIZED

    val isForbidden: Boolean get() = code == FORBIDDEN

    val isTooManyRequests: Boolean get() = code == TOO_MANY_REQUESTS

    /**
     * Inclusive 5xx range; 401, 403 and 429 each have a separate flag.
     */
    val isServerError: Boolean get() = code in 500..599

    /** 4xx codes other than 401, 403 and 429. */
    val isClientError: Boolean
        get() = code in 400..499 && !isUnauthorized && !isForbidden && !isTooManyRequests

    /**
     * NETWORK_UNAVAILABLE is 0, outside every range above, so success, client-error and
     * server-error are all false for it.
     */
    val isNetworkUnavailable: Boolean get() = code == NETWORK_UNAVAILABLE

    @EllarixInternalApi
    companion object {
        const val OK = 200
        const val UNAUTHORIZED = 401
        const val FORBIDDEN = 403
        const val TOO_MANY_REQUESTS = 429

        /**
         * Synthetic code meaning the network was unavailable.
         */
        const val NETWORK_UNAVAILABLE = 0
    }
}

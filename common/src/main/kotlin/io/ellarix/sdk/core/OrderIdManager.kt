package io.ellarix.sdk.core

import io.ellarix.annotation.EllarixInternalApi
import java.util.concurrent.atomic.AtomicLong

/**
 * Atomic Order ID Manager for tracking events order.
 */
@EllarixInternalApi
internal class OrderIdManager {

    private val orderId = AtomicLong(0)

    /**
     * Generate a new order ID for each event.
     */
    fun getNewOrderId(): Long {
        // The first ID is 1. IDs strictly increase and stay unique across threads.
        return orderId.addAndGet(1)
    }

}

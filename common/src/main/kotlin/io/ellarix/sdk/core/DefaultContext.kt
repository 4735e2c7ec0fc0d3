/*
 * Holds one mutable, process-wide EllarixCoreSDK slot that starts as null.
 */
package io.ellarix.sdk.core

import io.ellarix.sdk.EllarixCoreSDK

object DefaultContext {
    var instance: EllarixCoreSDK? = null
}

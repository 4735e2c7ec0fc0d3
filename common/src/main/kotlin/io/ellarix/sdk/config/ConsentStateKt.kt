@file:JvmName("ConsentStateKt")

package io.ellarix.sdk.config

import io.ellarix.annotation.EllarixInternalApi

/** Whether data under this consent state may be transmitted */
@EllarixInternalApi
fun ConsentState.allowsTransmission(): Boolean = this != ConsentState.PENDING && this != ConsentState.NOT_GRANTED

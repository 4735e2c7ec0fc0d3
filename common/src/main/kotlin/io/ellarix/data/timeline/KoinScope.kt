/*
 * Serializable timeline event content that names a scope and its action type.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded under serial name KOIN_SCOPE; timeInMs defaults to null, so it may be absent.
 */
@EllarixInternalApi
@Serializable
@SerialName("KOIN_SCOPE")
class KoinScope(
    val name: String,
    val scopeActionType: KoinScopeActionType,
    override val timeInMs: Double? = null
) : AbstractEventContent()

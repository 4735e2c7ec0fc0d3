/*
 * Describes one Koin resolution as serializable event content, with child resolutions nested
 * recursively through childComponents to form a tree whose nodes each carry instance counts,
 * optional error and scope details, and timing.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Serialized under the name KOIN_RESOLUTION; order defaults to 0, and the factory, error, scope
 * and hasError fields default to null when omitted, while timeInMs has no default.
 */
@EllarixInternalApi
@Serializable
@SerialName("KOIN_RESOLUTION")
@JsonClassDiscriminator("eventType")
class KoinResolution(
    val component: Component,
    val resolutionType: KoinResolutionActionType,
    val complexity: Int,
    val newInstances: Int,
    val unstableInstances: Int,
    val childComponents: List<KoinResolution>,
    val order: Long = 0L,
    val factoryKind: FactoryKind? = null,
    val error: ResolutionError? = null,
    val scopeName: String? = null,
    val scopeId: String? = null,
    val hasError: Boolean? = null,
    override val timeInMs: Double?,
) : AbstractEventContent()

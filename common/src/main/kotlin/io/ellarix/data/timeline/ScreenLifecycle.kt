package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Typed `SCREEN_LIFECYCLE` event content, emitted for a screen lifecycle transition.
 * The optional fields are only encoded when set.
 */
@EllarixInternalApi
@JsonClassDiscriminator("eventType")
@SerialName("SCREEN_LIFECYCLE")
@Serializable
class ScreenLifecycle(
    val name: String,
    val state: ScreenLifecycleState,
    val screenType: ScreenType,
    val visitId: VisitId,
    val lifecycleSource: ScreenLifecycleSource,
    override val timeInMs: Double? = null,
    val simpleName: String? = null,
    val arguments: Map<String, String>? = null,
    val deepLinkPattern: String? = null,
) : AbstractEventContent()

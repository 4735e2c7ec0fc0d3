package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Typed interaction signal from the monitored app's UI — a completed list
 * scroll or a keyboard show/hide, distinguished by [kind].
 */
@EllarixInternalApi
@Serializable
@SerialName("UI_INTERACTION")
public class UiInteraction(
    public val name: String,
    public val screenType: ScreenType,
    public val visitId: VisitId,
    public val kind: UiInteractionKind,
    public val firstVisibleItem: Int? = null,
    public val visibleItemCount: Int? = null,
    public val totalItems: Int? = null,
    override val timeInMs: Double? = null,
) : AbstractEventContent()

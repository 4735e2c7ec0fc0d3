package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * One performance window for a screen. Which of the optional metrics are populated
 * depends on [kind]; the others stay null.
 *
 * [windowMs] is the window's duration; [jankFrameCount]/[totalFrameCount] carry the
 * frame counts.
 */
@EllarixInternalApi
@Serializable
@SerialName("UI_PERFORMANCE")
@JsonClassDiscriminator("eventType")
public class UiPerformance(
    public val name: String,
    public val screenType: ScreenType,
    public val visitId: VisitId,
    public val kind: UiPerformanceKind,
    public val windowMs: Double,
    public val jankFrameCount: Int? = null,
    public val totalFrameCount: Int? = null,
    public val p50Ms: Double? = null,
    public val p99Ms: Double? = null,
    public val recompCount: Int? = null,
    public val stateChangeCount: Int? = null,
    public val rememberCount: Int? = null,
    public val effectCount: Int? = null,
    public val activeEffectCount: Int? = null,
    public val rememberChurnCount: Int? = null,
    public val effectRestartCount: Int? = null,
    override val timeInMs: Double? = null,
) : AbstractEventContent()

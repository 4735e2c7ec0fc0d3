package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.data.event.EventLevel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Diagnostic event emitted by the SDK itself.
 */
@EllarixInternalApi
@Serializable
@SerialName("SDK_DIAGNOSTIC")
public class SdkDiagnostic(
    @SerialName("message")
    public val message: String,
    @SerialName("level")
    public val level: EventLevel,
    @SerialName("details")
    public val details: SdkDiagnosticDetails? = null,
    @SerialName("timeInMs")
    public override val timeInMs: Double? = null,
) : AbstractEventContent()

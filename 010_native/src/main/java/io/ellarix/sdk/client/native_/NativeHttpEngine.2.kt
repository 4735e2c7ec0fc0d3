package io.ellarix.sdk.client.native_

import io.ellarix.data.json.CrashReport
import io.ellarix.data.json.NeSs
import io.ellarix.data.ping.PingPayload
import io.ellarix.data.timeline.TimelineEventArray

/**
 * Extract the buildId from a request body so it can be stamped as an HTTP header without
 * decoding the serialized payload. Blank build ids yield null.
 */
internal fun payloadBuildId(body: Any?): String? = when (body) {
    is NeSs -> body.buildId
    is CrashReport -> body.sessionInfo.buildId
    is TimelineEventArray -> null
    is PingPayload -> null
    else -> null
}?.takeIf { it.isNotBlank() }

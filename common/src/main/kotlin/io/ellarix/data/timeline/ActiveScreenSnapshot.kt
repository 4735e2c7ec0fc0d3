/*
 * Serializable record of a visit id, route name and screen type; shortName defaults to null, so
 * JSON without it still decodes.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.Serializable

@Serializable
@EllarixInternalApi
data class ActiveScreenSnapshot(
    val visitId: String,
    val routeName: String,
    val shortName: String? = null,
    val screenType: ScreenType,
)

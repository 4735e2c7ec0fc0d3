/*
 * Serializable list of ApplicationConfig entries; kotlinx.serialization generates its codec.
 */
package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.Serializable

@EllarixInternalApi
@Serializable
data class ProjectConfig(
    val keys : List<ApplicationConfig>
)

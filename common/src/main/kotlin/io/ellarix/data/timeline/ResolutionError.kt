/*
 * Describes a serializable timeline resolution error as a type plus optional content text, with
 * factories for the NO_RESOLUTION_CLOSING and ORPHANED_EVENT kinds.
 */
package io.ellarix.data.timeline

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.Serializable

/**
 * Holds the ResolutionError data.
 * 
 * @property type The type.
 * @property content The content.
 */
@Serializable
@EllarixInternalApi
data class ResolutionError(
    val type: ResolutionErrorType,
    val content: String = ""
) {
    companion object {
        /**
         * Pairs the given text with NO_RESOLUTION_CLOSING; content must be passed here, unlike the
         * constructor's empty default.
         */
        fun noResolutionClosing(content: String) =
            ResolutionError(
                type = ResolutionErrorType.NO_RESOLUTION_CLOSING,
                content = content
            )
        
        /**
         * Same shape as noResolutionClosing, tagged ORPHANED_EVENT instead.
         */
        fun orphanedEvent(content: String) =
            ResolutionError(
                type = ResolutionErrorType.ORPHANED_EVENT,
                content = content
            )
    }
}

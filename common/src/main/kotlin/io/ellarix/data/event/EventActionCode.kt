/*
 * Returns an action's encoding string, throwing IllegalStateException when it has none.
 */
package io.ellarix.data.event

const val EVENT_ACTION_SEPARATOR = ":"

fun EventAction.encodingChar(): String {
    return _encodingChar ?: throw IllegalStateException("No encoding for $this")
}

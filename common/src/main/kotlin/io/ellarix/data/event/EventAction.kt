/*
 * Lists event actions; only the first five entries carry an encoding string, which encodingChar()
 * in EventActionCode returns.
 */
package io.ellarix.data.event

import io.ellarix.annotation.EllarixInternalApi

@EllarixInternalApi
enum class EventAction(
    internal val _encodingChar: String? = null
) {
    SDK_PING("ping"),
    SDK_LOG("log"),
    SDK_TRACE("trace"),
    SDK_PROPERTIES("props"),
    SDK_ISSUE("issue"),
    /**
     * From here on _encodingChar stays null, so encodingChar() throws.
     */
    ERROR,
    UNKNOWN,
    IGNORE,
    KOIN_INIT,
    KOIN_INDEX,
    KOIN_MODULES_LOAD,
    KOIN_EAGER_CREATE,
    KOIN_GET,
    KOIN_CREATE,
    KOIN_PARAM,
    KOIN_SCOPE_CREATE,
    KOIN_SCOPE_DROP,
    KOIN_ERROR,
}

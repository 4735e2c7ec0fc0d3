/*
 * Shares one Json configuration, which pretty-prints and ignores unknown keys, along with the key
 * file names.
 */
package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi
import kotlinx.serialization.json.Json

@EllarixInternalApi
object Files {
    val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    const val PROJECT_KEYS_FILE = "ellarix.json"
    const val ASSETS_KEY_FILE = "ellarix.key"
}

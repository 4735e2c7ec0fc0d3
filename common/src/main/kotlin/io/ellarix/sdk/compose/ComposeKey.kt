package io.ellarix.sdk.compose

import io.ellarix.annotation.EllarixInternalApi
import io.ellarix.sdk.EllarixCore
import io.ellarix.sdk.Files
import io.ellarix.sdk.KeyContainer

/**
 * Non-Android twin of `getSecuredKey`: reads the api key and version from the
 * [Files.ASSETS_KEY_FILE] container found as a class-path resource.
 */
@EllarixInternalApi
fun useComposeKey(sdk: EllarixCore) {
    try {
        val keyFileContent = EllarixCore::class.java.classLoader.getResourceAsStream(Files.ASSETS_KEY_FILE)
            ?.bufferedReader()?.use { it.readText() }
            ?: error("resource not found")

        val keyValue = KeyContainer(keyFileContent).open().getOrNull()
            ?: error("Error Key file '${Files.ASSETS_KEY_FILE}' key file is empty")
        sdk.keyConfig.apiKey = keyValue.apiKey
        sdk.keyConfig.version = keyValue.version
    } catch (e: Exception) {
        error("Error can't open '${Files.ASSETS_KEY_FILE}' key file. Be sure to have generated the file in your resources folder - $e")
    }
}

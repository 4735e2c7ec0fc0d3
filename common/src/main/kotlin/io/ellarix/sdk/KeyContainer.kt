/*
 * Wraps a Base64 string of a version and an API key joined by a colon. build encodes the two
 * parts, and open decodes them back into a KeyValue, returning a failure instead of throwing.
 */
package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
@EllarixInternalApi
class KeyContainer(private val container: String) {

    override fun toString() = container

    fun open(): Result<KeyValue> {
        return try {
            // Only the first two parts are used: "v1:abc" gives version v1 and key abc. Text
            // without a colon makes it[1] throw, which is caught as a failure.
            Base64.decode(container.trim()).decodeToString().split(KEY_SEPARATOR).let {
                Result.success(KeyValue(it[0], it[1]))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    companion object {
        private const val KEY_SEPARATOR = ":"
        fun build(version: String, key: String): KeyContainer {
            val container = Base64.encode("${version}$KEY_SEPARATOR${key}".encodeToByteArray())
            return KeyContainer(container)
        }
        fun build(kv: KeyValue): KeyContainer {
            return build(kv.version, kv.apiKey)
        }
    }

}

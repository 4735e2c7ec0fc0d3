/*
 * Packs an API key into a "sha1:ciphertext" string and back. buildContainer hashes the key,
 * derives a password from that hash plus appId, and encrypts the key with EncryptionHelperV2.
 * openContainer splits the string and decrypts with the same derivation, so the same appId must be
 * passed to both calls. verify only compares the stored hash prefix with the key's hash and never
 * decrypts.
 */
package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi
import java.security.MessageDigest
import java.util.Locale

@EllarixInternalApi
class KeyContainerBuilder(
    private val apiKey : String? = null,
    private val container : String? = null
)  {
    fun buildContainer(appId : String) : String {
        checkNotNull(apiKey) { "KeyBuilder buildKeyContainer - error - apiKey is null"}
        val sha1 = sha1(apiKey)
        val keyPass = assembleKeyPassword(sha1, appId)
        return assembleKeyContainer(sha1, EncryptionHelperV2.encrypt(apiKey, keyPass))
    }
    fun verify() : Boolean {
        checkNotNull(apiKey) { "KeyBuilder verify - error - apiKey is null"}
        checkNotNull(container) { "KeyBuilder verify - error - keyContainer is null" }
        return verifyContainer(sha1(apiKey))
    }
    fun verifyContainer(sha1 : String) : Boolean {
        checkNotNull(container) { "KeyBuilder verifyContainer - error - keyContainer is null" }
        return container.startsWith(assembleKeyPrefix(sha1))
    }
    fun openContainer(appId : String) : String {
        checkNotNull(container) { "KeyBuilder openContainer - error - keyContainer is null" }
        val content = extractContainerData(container)
        // The split is on every ':', so ciphertext that contains a ':' gives more than two parts
        // and fails this check.
        check(content.size == 2) { "KeyBuilder openContainer - error - bad keyContainer extract size" }
        val sha1 = content[0]
        val key = content[1]
        val password = assembleKeyPassword(sha1, appId)
        return EncryptionHelperV2.decrypt(key, password)
    }
    // Hashed, so appId still counts once the password is cut to the AES key size.
    fun assembleKeyPassword(sha1 : String, appId : String) = sha1("${sha1}:${appId}")
    fun assembleKeyPrefix(sha1 : String) = "${sha1}:"
    fun assembleKeyContainer(sha1 : String, keyContent : String) = "${sha1}:${keyContent}"
    fun extractContainerData(fileContent : String) = fileContent.split(":")
    companion object {
        // Lowercase hex, two characters per byte, so the result is always 40 characters, computed
        // from the UTF-8 bytes of the input.
        fun sha1(input: String) =
            MessageDigest.getInstance("SHA-1").digest(input.toByteArray())
                .joinToString("") { String.format(Locale.ROOT, "%02x", it) }
    }
}

/*
 * Encrypts and decrypts UTF-8 text with AES/ECB/PKCS5Padding and passes the ciphertext as Base64.
 * Both directions derive the key from the password in the same way, so decrypt reverses encrypt
 * only when given the same password.
 */
package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
@EllarixInternalApi
object EncryptionHelperV1 {
    private const val ALG = "AES/ECB/PKCS5Padding"
    private const val AES_KEY_SIZE_BYTES = 32

    private fun getKeyFromPassword(password: String): SecretKeySpec {
        // The password is padded with '0' or cut to 32 characters; for example, "abc" becomes abc
        // followed by 29 zeros.
        val key = password.padEnd(AES_KEY_SIZE_BYTES, '0').substring(0, AES_KEY_SIZE_BYTES)
        return SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
    }

    fun encrypt(content: String, key: String): String {
        val cipher = Cipher.getInstance(ALG)
        cipher.init(Cipher.ENCRYPT_MODE, getKeyFromPassword(key))

        // PKCS5 padding adds 1 to 16 bytes, so a 5-byte text yields one 16-byte block.
        val encryptedData = cipher.doFinal(content.toByteArray(Charsets.UTF_8))
        return Base64.encode(encryptedData)
    }

    fun decrypt(encryptedContent: String, key: String): String {
        val cipher = Cipher.getInstance(ALG)
        cipher.init(Cipher.DECRYPT_MODE, getKeyFromPassword(key))

        // Malformed Base64 or a non-matching key surfaces as an exception from decode or doFinal.
        val decodedEncryptedData = Base64.decode(encryptedContent)
        val decryptedData = cipher.doFinal(decodedEncryptedData)
        return String(decryptedData, Charsets.UTF_8)
    }
}

/*
 * Uses the same password-to-key scheme as EncryptionHelperV1, but with AES/CBC and a fresh random
 * IV on each encrypt. encrypt prepends the 16-byte IV to the ciphertext before Base64 encoding,
 * and decrypt splits that prefix off again. Because of this layout, output from the two helpers
 * cannot be decrypted by the other.
 */
package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
@EllarixInternalApi
object EncryptionHelperV2 {
    private const val ALG = "AES/CBC/PKCS5Padding"
    private const val AES_KEY_SIZE_BYTES = 32
    private const val AES_IV_SIZE_BYTES = 16 // CBC mode requires 16 bytes IV

    private fun generateIv(): IvParameterSpec {
        val iv = ByteArray(AES_IV_SIZE_BYTES)
        // A new IV on each call means encrypting the same text twice gives different output.
        SecureRandom().nextBytes(iv)
        return IvParameterSpec(iv)
    }

    private fun getKeyFromPassword(password: String): SecretKeySpec {
        // Pads with '0' or truncates to 32 characters, exactly as EncryptionHelperV1 does.
        val key = password.padEnd(AES_KEY_SIZE_BYTES, '0').substring(0, AES_KEY_SIZE_BYTES)
        return SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
    }

    fun encrypt(content: String, password: String): String {
        val cipher = Cipher.getInstance(ALG)
        val key = getKeyFromPassword(password)
        val iv = generateIv()
        cipher.init(Cipher.ENCRYPT_MODE, key, iv)
        val encryptedData = cipher.doFinal(content.toByteArray(Charsets.UTF_8))

        // The layout is the IV followed by the ciphertext. For example, a 20-byte text pads to 32
        // bytes, so 48 bytes are Base64-encoded.
        val ivAndEncryptedData = iv.iv + encryptedData
        return Base64.encode(ivAndEncryptedData)
    }

    fun decrypt(encryptedContent: String, password: String): String {
        val decodedData = Base64.decode(encryptedContent)
        // The IV is read from the same leading 16 bytes that encrypt wrote. Decoded input shorter
        // than 16 bytes makes copyOfRange throw.
        val ivBytes = decodedData.copyOfRange(0, AES_IV_SIZE_BYTES)
        val encryptedData = decodedData.copyOfRange(AES_IV_SIZE_BYTES, decodedData.size)

        val cipher = Cipher.getInstance(ALG)
        val key = getKeyFromPassword(password)
        val iv = IvParameterSpec(ivBytes)
        cipher.init(Cipher.DECRYPT_MODE, key, iv)
        val decryptedData = cipher.doFinal(encryptedData)
        return String(decryptedData, Charsets.UTF_8)
    }
}

/*
 * Encrypts and decrypts byte arrays with AES in GCM mode under one fixed key, and each call
 * switches to ioDispatcher. encrypt draws a fresh random 12-byte nonce every time and returns it
 * with the ciphertext, and decrypt needs that same nonce. Cipher exceptions are not wrapped; they
 * propagate to the caller.
 */
package crypto

import result.CryptoResult
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AesGcmCrypter(
    private val key: SecretKey,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    companion object {
        /**
         * A single SecureRandom is shared by every instance.
         */
        private val secureRandom = SecureRandom()
    }

    /**
     * A new Cipher is made for each call because Cipher objects are not thread-safe and calls may
     * run concurrently.
     */
    private fun createCipher(): Cipher {
        return Cipher.getInstance("AES/GCM/NoPadding")
    }

    private fun generateNonce(): ByteArray {
        return ByteArray(12).also { secureRandom.nextBytes(it) }
    }

    private fun createGcmSpec(nonce: ByteArray): AlgorithmParameterSpec {
        // The 128-bit tag is appended to the ciphertext, so a 5-byte plaintext encrypts to 21
        // bytes.
        return GCMParameterSpec(128, nonce)
    }

    suspend fun decrypt(input: AesGcmEncryptionOutput): CryptoResult {
        return withContext(ioDispatcher) {
            val cipher = createCipher()

            cipher.init(Cipher.DECRYPT_MODE, key, createGcmSpec(input.nonce))

            // A wrong key, a wrong nonce or altered ciphertext makes doFinal throw
            // AEADBadTagException instead of returning a result.
            val plainText = cipher.doFinal(input.cipherText)

            CryptoResult.Success(plainText)
        }
    }

    suspend fun encrypt(plainText: ByteArray): CryptoResult {
        return withContext(ioDispatcher) {
            val nonce = generateNonce()

            val cipher = createCipher()

            cipher.init(Cipher.ENCRYPT_MODE, key, createGcmSpec(nonce))

            val outputBytes = cipher.doFinal(plainText)

            CryptoResult.Success(
                AesGcmEncryptionOutput(
                    nonce,
                    outputBytes
                )
            )
        }
    }
}

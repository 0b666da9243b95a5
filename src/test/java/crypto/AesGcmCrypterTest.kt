/*
 * Checks AesGcmCrypter with a fresh random AES key. The Unconfined dispatcher lets runBlocking run
 * the work inline, and encrypt unwraps the Success output.
 */
package crypto

import javax.crypto.AEADBadTagException
import javax.crypto.KeyGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import result.CryptoResult

class AesGcmCrypterTest {
    private val crypter = AesGcmCrypter(KeyGenerator.getInstance("AES").generateKey(), Dispatchers.Unconfined)

    private fun encrypt(text: String) = runBlocking { (crypter.encrypt(text.toByteArray()) as CryptoResult.Success).value as AesGcmEncryptionOutput }

    @Test fun encryptThenDecrypt() = runBlocking {
        val output = encrypt("0123456789")
        // The nonce is 12 bytes. The ciphertext is 10 plaintext bytes plus a 16-byte tag, 26 in
        // all.
        assertEquals(listOf(12, 26), listOf(output.nonce.size, output.cipherText.size))
        assertArrayEquals("0123456789".toByteArray(), (crypter.decrypt(output) as CryptoResult.Success).value as ByteArray)
        // Encrypting the same text again uses a new nonce.
        assertFalse(output.nonce.contentEquals(encrypt("0123456789").nonce))
    }

    @Test(expected = AEADBadTagException::class)
    fun tamperedCipherTextThrows() {
        val output = encrypt("secret")
        // Changing one byte fails the tag check. decrypt throws instead of returning a failure
        // result.
        output.cipherText[0]++
        runBlocking { crypter.decrypt(output) }
    }
}

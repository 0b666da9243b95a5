package result

/**
 * The outcome of an encryption or decryption: [Success.value] is the plain bytes or an
 * [crypto.AesGcmEncryptionOutput].
 */
sealed class CryptoResult {

    data class Success(val value: Any) : CryptoResult()
}

/*
 * Pairs a GCM nonce with its ciphertext and overrides equality, hashing and printing to use array
 * contents rather than array identity.
 */
package crypto

class AesGcmEncryptionOutput(val nonce: ByteArray, val cipherText: ByteArray) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Because classes are compared exactly, a subclass instance is never equal to this class.
        if (javaClass != other?.javaClass) return false

        other as AesGcmEncryptionOutput

        if (!nonce.contentEquals(other.nonce)) return false
        if (!cipherText.contentEquals(other.cipherText)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = nonce.contentHashCode()
        result = 31 * result + cipherText.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "AESGCMEncryptionOutput(nonce=${nonce.contentToString()}, cipherText=${cipherText.contentToString()})"
    }
}

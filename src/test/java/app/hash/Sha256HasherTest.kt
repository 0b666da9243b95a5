package app.hash

import org.junit.Assert.assertEquals
import org.junit.Test

class Sha256HasherTest {
    @Test fun hashGivesLowercaseHex() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Sha256Hasher.hash("abc"))
    }

    @Test fun hashBytesJoinsWithSeparator() {
        val hex = Sha256Hasher.hashBytes(byteArrayOf(0x61, 0x62, 0x63), ":")
        assertEquals(95, hex.length)
        assertEquals("ba:78:16", hex.take(8))
    }
}

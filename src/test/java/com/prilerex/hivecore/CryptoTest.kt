/*
 * Checks Crypto's AES round trips over two key sizes and three block modes, and its null results
 * for bad input. It also checks RSA encryption with a PEM public key, which a standard JCE cipher
 * decrypts. Further tests compare digests of "abc" with fixed expected hex strings, cover gzip
 * round trips, and cover StringUtil's Base64, hex and URL encoding in both directions.
 */
package com.prilerex.hivecore

import com.prilerex.hivecore.Crypto.BlockType
import com.prilerex.hivecore.Crypto.CryptoType
import com.prilerex.hivecore.Crypto.PaddingType
import com.prilerex.hivecore.StringUtil.toBase64Decode
import com.prilerex.hivecore.StringUtil.toBase64Encode
import com.prilerex.hivecore.StringUtil.toHexByteArray
import com.prilerex.hivecore.StringUtil.toHexString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.zip.ZipException
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    private val plain = "hive core secret".toByteArray()

    @Test
    fun aesRoundTripsForEveryBlockType() {
        // Keys hold the bytes 0, 1, 2 and so on; AES128 is paired with a 16-byte key and AES256
        // with a 32-byte key.
        for ((type, key) in listOf(CryptoType.AES128 to ByteArray(16) { it.toByte() }, CryptoType.AES256 to ByteArray(32) { it.toByte() })) {
            for (block in listOf(BlockType.CBC, BlockType.ECB, BlockType.GCM)) {
                // GCM runs with NoPadding; CBC and ECB use PKCS7Padding.
                val padding = if (block == BlockType.GCM) PaddingType.NoPadding else PaddingType.PKCS7Padding
                val sealed = Crypto.encrypt(type, key, plain, block, padding)
                assertTrue("$type/$block", sealed != null && !sealed.contentEquals(plain))
                assertArrayEquals("$type/$block", plain, Crypto.decrypt(type, key, sealed, block, padding))
            }
        }
    }

    @Test
    fun invalidInputGivesNull() {
        // The AES256 type with a 16-byte key, an empty key, null plaintext and a null type all
        // return null instead of throwing. Decrypting 11 bytes, which is not a whole 16-byte
        // block, does the same.
        assertNull(Crypto.encrypt(CryptoType.AES256, ByteArray(16), plain))
        assertNull(Crypto.encrypt(CryptoType.AES128, ByteArray(0), plain))
        assertNull(Crypto.encrypt(CryptoType.AES128, ByteArray(16), null))
        assertNull(Crypto.encrypt(null, ByteArray(16), plain))
        assertNull(Crypto.decrypt(CryptoType.AES128, ByteArray(16), "not a block".toByteArray()))
    }

    @Test
    fun rsaEncryptsWithPemPublicKey() {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        // The PEM text wraps Base64 at 64 characters between header and footer lines; Crypto gets
        // the text bytes as its key.
        val pem = "-----BEGIN PUBLIC KEY-----\n" +
                Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(pair.public.encoded) +
                "\n-----END PUBLIC KEY-----\n"
        val sealed = Crypto.encrypt(CryptoType.RSA, pem.toByteArray(), plain, BlockType.ECB, PaddingType.PKCS1Padding)
        // A standard RSA/ECB/PKCS1Padding cipher with the private key must recover the plaintext.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, pair.private) }
        assertArrayEquals(plain, cipher.doFinal(sealed))
    }

    @Test
    fun hashesMatchKnownDigests() {
        val abc = "abc".toByteArray()
        // toHexString writes lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Crypto.md5(abc)?.toHexString())
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Crypto.sha1(abc)?.toHexString())
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Crypto.sha256(abc)?.toHexString())
        assertEquals("cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7",
            Crypto.sha384(abc)?.toHexString())
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
            Crypto.sha512(abc)?.toHexString())
        // An unknown algorithm name and a null input both give null.
        assertNull(Crypto.createHash("NO-SUCH-HASH", abc))
        assertNull(Crypto.sha256(null))
    }

    @Test
    fun gzipRoundTripsAndRejectsOtherBytes() {
        // gzip takes a String and returns bytes, and ungzip turns them back into a String.
        val zipped = Crypto.gzip("hello hello hello")
        assertEquals("hello hello hello", Crypto.ungzip(zipped))
        assertNotEquals("hello hello hello", String(zipped))
        // Bytes that are not gzip throw ZipException, unlike the encrypt calls, which return null.
        assertTrue(runCatching { Crypto.ungzip("plain".toByteArray()) }.exceptionOrNull() is ZipException)
    }

    @Test
    fun stringUtilEncodesBothWays() {
        // "hi??>>" encodes to text containing "/" and "+", so these lines show the standard Base64
        // alphabet, not the URL-safe one.
        assertEquals("aGk/Pz4+", "hi??>>".toByteArray().toBase64Encode()?.let { String(it) })
        assertEquals("hi??>>", "aGk/Pz4+".toByteArray().toBase64Decode()?.let { String(it) })

        // Byte -1 prints as "ff". Parsing accepts uppercase, and non-hex text gives null.
        assertEquals("00ff10", byteArrayOf(0, -1, 16).toHexString())
        assertArrayEquals(byteArrayOf(0, -1, 16), "00FF10".toHexByteArray())
        assertNull("zz".toHexByteArray())

        // Form encoding: a space becomes "+", "&" and "=" are percent-escaped, and a non-ASCII
        // character becomes its three UTF-8 bytes.
        assertEquals("a+b%26c%3D%ED%95%9C", StringUtil.urlEncode("a b&c=한"))
        assertEquals("a b&c=한", StringUtil.urlDecode("a+b%26c%3D%ED%95%9C"))

        // Whitespace-only text counts as empty.
        assertTrue(StringUtil.isEmptyString(null) && StringUtil.isEmptyString("") && StringUtil.isEmptyString(" \t"))
        assertFalse(StringUtil.isEmptyString("x"))
    }
}

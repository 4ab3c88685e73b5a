/*
 * Wraps JCA ciphers, message digests, GZIP streams and PEM key parsing behind small helpers that
 * mostly return null instead of throwing on failure. encrypt and decrypt both pass through crypt,
 * which checks the inputs, builds a transformation string from the three enums, and chooses AES
 * key handling or RSA public key parsing by CryptoType. For non-ECB AES, createAlgorithmParameter
 * builds the IV on every call, so encrypt and decrypt see the same IV without it being passed
 * along. The named hash helpers all route through the String overload of createHash.
 */
package com.prilerex.hivecore

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.xor
import kotlin.text.Charsets

object Crypto {

    /**
     * Both AES entries map to the same algorithm name, and crypt tells them apart only by key
     * length.
     */
    enum class CryptoType(public val value: String) {

        AES128 ("AES"),
        AES256 ("AES"),
        RSA    ("RSA")
    }

    enum class BlockType(public val value: String) {

        CBC ("CBC"),
        ECB ("ECB"),
        GCM ("GCM"),
        None("None")
    }

    enum class PaddingType(public val value: String) {

        PKCS7Padding("PKCS7Padding"),
        PKCS5Padding("PKCS5Padding"),
        PKCS1Padding("PKCS1Padding"),
        NoPadding   ("NoPadding")
    }

    enum class HashType(public val value: String) {

        MD5   ("MD5"),
        SHA1  ("SHA-1"),
        SHA256("SHA-256"),
        SHA384("SHA-384"),
        SHA512("SHA-512")
    }

    public fun encrypt(type: CryptoType?, keyData: ByteArray?, data: ByteArray?,
                blockType: BlockType = BlockType.CBC,
                paddingType: PaddingType = PaddingType.PKCS7Padding): ByteArray? {

        return crypt(Cipher.ENCRYPT_MODE, type, keyData, data, blockType, paddingType)
    }

    public fun decrypt(type: CryptoType?, keyData: ByteArray?, data: ByteArray?,
                blockType: BlockType = BlockType.CBC,
                paddingType: PaddingType = PaddingType.PKCS7Padding): ByteArray? {

        return crypt(Cipher.DECRYPT_MODE, type, keyData, data, blockType, paddingType)
    }

    private fun crypt(
        cryptMode    : Int,
        type         : CryptoType?,
        keyData      : ByteArray?,
        data         : ByteArray?,
        blockType    : BlockType    = BlockType.CBC,
        paddingType  : PaddingType  = PaddingType.PKCS7Padding): ByteArray? {

        if (type == null || keyData == null || data == null) {
            Logger.coreLog("Crypt failed. keyData=${keyData}, data=${data}, ${type}/${blockType}/${paddingType}", Logger.LogType.Error)
            return null
        }

        // AES128 needs exactly 16 key bytes and AES256 exactly 32, while RSA accepts any non-empty
        // key and leaves parsing to toRsaPublicKey.
        if (keyData.isEmpty() ||
            type == CryptoType.AES128 && keyData.size != 16 ||
            type == CryptoType.AES256 && keyData.size != 32)
        {
            Logger.coreLog("Crypt ${type} failed. key data is invalid", Logger.LogType.Error)
            return null
        }

        // For AES256 with the default arguments this yields "AES/CBC/PKCS7Padding".
        val cipherType = "${type.value}/${blockType.value}/${paddingType.value}"
        // This lookup sits outside the try, so a transformation the provider does not support
        // throws to the caller instead of returning null.
        val cipher = Cipher.getInstance(cipherType)

        try {
            return when (type) {
                CryptoType.AES128, CryptoType.AES256 -> {

                    val key = SecretKeySpec(keyData, "AES")
                    // ECB takes no IV; the other block types get theirs from createAlgorithmParameter.
                    if (blockType == BlockType.ECB) cipher.init(cryptMode, key)
                    else cipher.init(cryptMode, key, createAlgorithmParameter(blockType))

                    cipher.doFinal(data)
                }

                CryptoType.RSA -> {

                    // keyData is read as PEM text, not raw DER, and always becomes a public key,
                    // whichever mode is requested.
                    val key = keyData.toRsaPublicKey()
                    cipher.init(cryptMode, key)

                    cipher.doFinal(data)
                }
            }

        } catch (e: Exception) {

            // Any init or doFinal failure ends here as null, such as bad padding on decrypt or a
            // malformed RSA key.
            Logger.coreLog("[Crypto] crypt e: ${e.message}", Logger.LogType.Error)
            return null
        }
    }

    private fun createAlgorithmParameter(blockType: BlockType = BlockType.CBC): AlgorithmParameterSpec {
        // 16 bytes matches the AES block size, and GCM reuses the same array with a 128-bit tag
        // length.
        val commonIv = ByteArray(16)
        val random = SecureRandom()
        random.nextBytes(commonIv)

        // XOR with itself zeroes every byte, so the IV is all zeros
        for(cnt in commonIv.indices) {
            commonIv[cnt] = commonIv[cnt] xor commonIv[cnt]
        }

        return if (blockType == BlockType.GCM) {
            GCMParameterSpec(128, commonIv)

        } else {
            IvParameterSpec(commonIv)
        }
    }

    public fun md5(data: ByteArray?): ByteArray? {

        return createHash(HashType.MD5, data)
    }

    public fun sha1(data: ByteArray?): ByteArray? {

        return createHash(HashType.SHA1, data)
    }

    public fun sha256(data: ByteArray?): ByteArray? {

        return createHash(HashType.SHA256, data)
    }

    public fun sha384(data: ByteArray?): ByteArray? {

        return createHash(HashType.SHA384, data)
    }

    public fun sha512(data: ByteArray?): ByteArray? {

        return createHash(HashType.SHA512, data)
    }

    public fun createHash(hashType: HashType, data: ByteArray?): ByteArray? {

        return createHash(hashType.value, data)
    }

    public fun createHash(hashType: String, data: ByteArray?): ByteArray? {

        try {
            // A null input skips the digest and falls through to return null without logging.
            data?.let {

                val digest: MessageDigest = MessageDigest.getInstance(hashType)
                digest.update(data)

                return digest.digest()
            }

        } catch (e: NoSuchAlgorithmException) {

            // Reached when the platform does not know the algorithm name, for example a misspelled
            // String passed to the public overload.
            Logger.coreLog("[Crypto] createHash() e: ${e.message}", Logger.LogType.Error)

        } catch (e: Exception) {

            Logger.coreLog("[Crypto] createHash() e: ${e.message}", Logger.LogType.Error)
        }

        return null
    }

    @Throws(IOException::class)
    public fun gzip(content: String): ByteArray {

        val bos = ByteArrayOutputStream()

        // The writer encodes as UTF-8, and use closes it before toByteArray so the GZIP trailer is
        // flushed into bos first; reading bos inside the block would give truncated output.
        GZIPOutputStream(bos).bufferedWriter().use {

            it.write(content)
        }

        return bos.toByteArray()
    }

    @Throws(ZipException::class, IOException::class)
    public fun ungzip(content: ByteArray): String {

        // Decodes the decompressed bytes as UTF-8, matching gzip, and a stream without a GZIP
        // header raises ZipException.
        return GZIPInputStream(content.inputStream())
            .bufferedReader()
            .use {

                it.readText()
            }
    }

    public fun ByteArray.toRsaPublicKey(): PublicKey {
        // The receiver bytes are decoded as UTF-8 PEM text, and the base64 body left by getOnlyKey
        // becomes X.509 SubjectPublicKeyInfo bytes.
        val publicKeyBytes: ByteArray = Base64.decode(getOnlyKey(String(this, Charsets.UTF_8)), Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(publicKeyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")

        return keyFactory.generatePublic(keySpec)
    }

    public fun getOnlyKey(key: String): String {

        // Input "-----BEGIN PUBLIC KEY-----\nXYZ\n-----END PUBLIC KEY-----" comes out as "XYZ".
        // The markers are used as regexes but contain no special characters, so they match
        // literally.
        return key.replace("-----BEGIN PUBLIC KEY-----".toRegex(), "")
            .replace("-----END PUBLIC KEY-----".toRegex(), "")
            .replace("\r", "")
            .replace("\n", "")
            .trim()
    }
}

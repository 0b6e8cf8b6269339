/*
 * Wraps the hivecore hash and AES-128 routines in String and ByteArray overloads, and encrypts
 * text with an RSA public key given as PEM text. Every AES overload ends in a ByteArray-key
 * variant. That variant hashes the key with the given HashType, keeps the first 16 hex characters
 * of the digest as a UTF-8 key, and carries ciphertext as Base64. AES failures are logged and
 * become null, which the String overloads turn into an empty string; the RSA methods let their
 * exceptions reach the caller.
 */
package com.galvivo.base

import android.util.Base64
import com.prilerex.hivecore.Crypto.HashType
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.StringUtil
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object Crypto {

    /**
     * 해시값 생성
     */
    fun createHash(cryptoHashType: HashType, data: ByteArray): String {
        // A null digest from hivecore becomes an empty string; otherwise StringUtil renders the
        // bytes as hex.
        val hashBytes = com.prilerex.hivecore.Crypto.createHash(hashType = cryptoHashType.value, data)
        return hashBytes?.let {
            with(StringUtil) { it.toHexString() }
        } ?: run {
            ""
        }
    }

    /**
     * AES 디코딩
     */
    fun decryptAES(cryptoHashType: HashType, cryptoKey: String, cipherText: String): String {
        // The ciphertext here is Base64 text. Its UTF-8 bytes are Base64-decoded further down, and
        // a null result maps to an empty string.
        val decryptBuffer = decryptAES(cryptoHashType, cryptoKey, cipherText.toByteArray(Charsets.UTF_8))
        return decryptBuffer?.let {
            String(it, Charsets.UTF_8)
        } ?: run {
            ""
        }
    }

    /**
     * AES 디코딩
     */
    fun decryptAES(cryptoHashType: HashType, cryptoKey: String, cipherText: ByteArray): ByteArray? {
        return decryptAES(cryptoHashType, cryptoKey.toByteArray(Charsets.UTF_8), cipherText)
    }

    /**
     * AES 디코딩
     */
    fun decryptAES(cryptoHashType: HashType, cryptoKey: ByteArray, cipherText: ByteArray): ByteArray? {
        try {
            // Cutting the digest to 16 hex characters gives the 16-byte key AES128 needs; a
            // 64-character digest, for instance, contributes only its first 16 characters. An
            // empty digest makes substring throw, and the catch turns that into null.
            val cryptoKey = createHash(cryptoHashType, cryptoKey).substring(0, 16)
            return com.prilerex.hivecore.Crypto.decrypt(com.prilerex.hivecore.Crypto.CryptoType.AES128, cryptoKey.toByteArray(Charsets.UTF_8), with(StringUtil) { cipherText.toBase64Decode(Base64.CRLF) })
        }catch (e: Exception) {
            Logger.e("[Crypto] decryptAES()\ne: ${e.message}")
        }
        return null
    }

    /**
     * AES 인코딩
     */
    fun encryptAES(cryptoHashType: HashType, cryptoKey: String, plainText: String): String {
        // CRLF-flagged Base64 output is ASCII, so reading it back as UTF-8 yields the encoded
        // text.
        val encryptBuffer = encryptAES(cryptoHashType, cryptoKey, plainText.toByteArray(Charsets.UTF_8), Base64.CRLF)
        return encryptBuffer?.let {
            String(it, Charsets.UTF_8)
        } ?: run {
            ""
        }
    }

    /**
     * AES 인코딩
     */
    fun encryptAES(cryptoHashType: HashType, cryptoKey: String, plainText: ByteArray, base64Flag: Int): ByteArray? {
        return encryptAES(cryptoHashType, cryptoKey.toByteArray(Charsets.UTF_8), plainText, base64Flag)
    }

    /**
     * AES 인코딩
     */
    fun encryptAES(cryptoHashType: HashType, cryptoKey: ByteArray, plainText: ByteArray, base64Flag: Int): ByteArray? {
        try {
            val cryptoKey = createHash(cryptoHashType, cryptoKey).substring(0, 16)
            // A null encrypt result skips the Base64 step and is returned as null.
            return com.prilerex.hivecore.Crypto.encrypt(com.prilerex.hivecore.Crypto.CryptoType.AES128, cryptoKey.toByteArray(Charsets.UTF_8), plainText)?.let {
                with(StringUtil) { it.toBase64Encode(base64Flag) }
            }
        }catch (e: Exception) {
            Logger.e("[Crypto] encryptAES()\ne: ${e.message}")
        }
        return null
    }

    /**
     * Strips the PEM header, footer and line feeds so only the Base64 body of the key remains.
     */
    fun getOnlyKey(key: String): String {
        return key
            .replace("-----BEGIN PUBLIC KEY-----".toRegex(), "")
            .replace("-----END PUBLIC KEY-----".toRegex(), "")
            .replace("\n", "")
            .trim()
    }

    /**
     * Decodes the PEM body and reads it as an X.509 SubjectPublicKeyInfo RSA key.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun String.toRsaPublicKey(): PublicKey {
        val onlyKey = getOnlyKey(this)
        val decoded = Base64.decode(onlyKey, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(decoded)
        return KeyFactory.getInstance("RSA").generatePublic(keySpec)
    }

    /**
     * Encrypts the UTF-8 bytes of data with PKCS#1 v1.5 padding, which limits the input to the
     * key's byte length minus 11. The result comes back as a single line of Base64 with no
     * wrapping.
     */
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encryptRSA(data: String, key: String): String {
        val rsaPubKey = key.toRsaPublicKey()
        val cipher = Cipher.getInstance("RSA/None/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, rsaPubKey)
        val encryptedData = cipher.doFinal(data.toByteArray())
        val encodedData = Base64.encodeToString(encryptedData, Base64.NO_WRAP)
        return encodedData
    }
}

/*
 * Wraps the platform's JCA providers for AES and RSA encryption, message digests and gzip
 * compression behind one stateless object. Encrypt and decrypt both go through crypt, which checks
 * the inputs, builds a transformation string from the type, block and padding enums, initialises a
 * Cipher and runs doFinal. For RSA the key bytes are PEM text that toRsaPublicKey and getOnlyKey
 * turn into a PublicKey. The hash helpers all end in createHash(String, ...), which hands the name
 * to MessageDigest. crypt and createHash log their failures and return null, while toRsaPublicKey
 * and ungzip let exceptions reach the caller.
 */
package com.prilerex.hivecore

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.xor

object Crypto {

    /**
     * The value is the JCA algorithm name, so AES128 and AES256 share "AES"; only the key-length
     * check in crypt tells them apart.
     */
    enum class CryptoType(val value : String) {
        AES128("AES"),
        AES256("AES"),
        RSA ("RSA");
    }

    /**
     * Values are standard MessageDigest names; in declaration order the digests are 16, 20, 32, 48
     * and 64 bytes long.
     */
    enum class HashType(val value: String) {
        MD5("MD5"),
        SHA1("SHA-1"),
        SHA256("SHA-256"),
        SHA384("SHA-384"),
        SHA512("SHA-512")
    }

    /**
     * Used as the middle part of the Cipher transformation; ECB is the only value for which crypt
     * supplies no IV parameter.
     */
    enum class BlockType(val value: String) {
        CBC("CBC"),
        ECB("ECB"),
        None("None")
    }

    enum class PaddingType(val value: String) {
        PKCS7Padding("PKCS7Padding"),
        PKCS5Padding("PKCS5Padding"),
        PKCS1Padding("PKCS1Padding"),
        NoPadding("NoPadding")
    }

    /*
    다음은 Crypto 객체에서 지원하는 기능에 대해 정리합니다.
     実装されている内容：
     - toRsaPublic
     - encrypt/decrypt
     - sha1/sha256/sha512/md5/createHash
     - zip(gzip)/unzip
     */

    /*
    키 문자열 바이트에서 RSA PublicKey 객체로 변환합니다.
     */
    fun ByteArray.toRsaPublicKey(): PublicKey {
        // The bytes are read as UTF-8 PEM text and stripped to the Base64 body; malformed text
        // makes decode or generatePublic throw, which crypt catches.
        val publicKeyStr = getOnlyKey(String(this))
        // Base64 -> DER 바이너리(X.509 SubjectPublicKeyInfo)
        val keyBytes = Base64.decode(publicKeyStr, Base64.DEFAULT)
        // X.509 스펙 포장 및 실제 키 객체 생성
        val keySpec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance(CryptoType.RSA.value)
        return keyFactory.generatePublic(keySpec)
    }

    /*
    IV 파라미터를 생성합니다. 각 바이트를 자기 자신과 XOR 하므로 결과는 0으로 채워진 16바이트 IV입니다.
     */
    private fun createAlgorithmParameter(blockType: BlockType = BlockType.CBC): AlgorithmParameterSpec {
        val zeroIv = ByteArray(16)
        val secureRandom = SecureRandom()
        secureRandom.nextBytes(zeroIv)
        var i = 0
        while (i <= 15) {
            zeroIv[i] = zeroIv[i].xor(zeroIv[i])
            i++
        }
        return IvParameterSpec(zeroIv)
    }

    /**
     * Shared by encrypt and decrypt, which differ only in cryptMode. It returns null, after
     * logging, for any null argument, a bad key length or any exception from the cipher, so
     * callers cannot tell the cause from the result.
     */
    private fun crypt(cryptMode: Int,
              type: CryptoType?,
              keyData: ByteArray?,
              data: ByteArray?,
              blockType: BlockType = BlockType.CBC,
              paddingType: PaddingType = PaddingType.PKCS7Padding): ByteArray? {
        if (type == null || keyData == null || data == null) {
            Logger.coreLog("Crypt failed. keyData=$keyData, data=$data, $type/$blockType/$paddingType", Logger.LogType.Error)
            return null
        }

        // An empty key is rejected for every type; AES128 needs exactly 16 bytes and AES256
        // exactly 32, so a 24-byte key is refused for both. RSA key length is not checked here.
        if (keyData.isEmpty() ||
            (type == CryptoType.AES128 && keyData.size != 16) ||
            (type == CryptoType.AES256 && keyData.size != 32)) {
            Logger.coreLog("Crypt $type failed. key data is invalid", Logger.LogType.Error)
            return null
        }

        var result: ByteArray? = null
        val algorithmType = type.value
        val cipher: Cipher
        try {
            // With the defaults, AES128 gives "AES/CBC/PKCS7Padding"; RSA callers pass their own
            // values, e.g. ECB and PKCS1Padding give "RSA/ECB/PKCS1Padding".
            cipher = Cipher.getInstance("$algorithmType/${blockType.value}/${paddingType.value}")
            when (type) {
                //AES 계열은 IV 파라미터와 함께, RSA는 공개키만으로 초기화함.
                CryptoType.AES128, CryptoType.AES256 -> if (blockType == BlockType.ECB) cipher.init(cryptMode, SecretKeySpec(keyData, "AES")) else cipher.init(cryptMode, SecretKeySpec(keyData, "AES"), createAlgorithmParameter())
                // For RSA, keyData must be the PEM text of a public key, not raw key bytes.
                CryptoType.RSA -> cipher.init(cryptMode, keyData.toRsaPublicKey())
            }
            result = cipher.doFinal(data)
        } catch (e: Exception) {
            Logger.coreLog("[Crypto] crypt e: ${e.message}", Logger.LogType.Error)
        }
        return result
    }

    /*
    공통 hash 생성 메서드. 첨부된 상수값의 string value값을 넘기면 다양한 해시를 생성할 수 있습니다.
    createHash(hashType, data)
     */
    fun createHash(hashType: String, data: ByteArray?): ByteArray? {
        // Only null input is refused; an empty array is hashed normally, so sha256 of zero bytes
        // still returns 32 bytes.
        if (data == null) return null
        return try {
            //생성기를 만들고 데이터 전달
            val messageDigest = MessageDigest.getInstance(hashType)
            messageDigest.update(data)
            //해시 계산
            messageDigest.digest()
        }
        catch (e: NoSuchAlgorithmException) {
            // A name that MessageDigest does not know ends here and yields null.
            Logger.coreLog("[Crypto] createHash() e: ${e.message}", Logger.LogType.Error)
            null
        }
        catch (e: Exception) {
            Logger.coreLog("[Crypto] createHash() e: ${e.message}", Logger.LogType.Error)
            null
        }
    }

    /*
    공통 hash 생성 메서드. 첨부된 상수값의 enum을 넘기면 다양한 해시를 생성할 수 있습니다.
    createHash(hashType, data)
     */
    fun createHash(hashType: HashType, data: ByteArray?): ByteArray? = createHash(hashType.value, data)

    /*
        Hash 계열
     */
    fun md5(data: ByteArray?): ByteArray? = createHash(HashType.MD5, data)
    fun sha1(data: ByteArray?): ByteArray? = createHash(HashType.SHA1, data)
    fun sha256(data: ByteArray?): ByteArray? = createHash(HashType.SHA256, data)
    fun sha384(data: ByteArray?): ByteArray? = createHash(HashType.SHA384, data)
    fun sha512(data: ByteArray?): ByteArray? = createHash(HashType.SHA512, data)

    /*
  암호화 / 복호화
     */
    fun encrypt(type: CryptoType?,
                keyData: ByteArray?,
                data: ByteArray?,
                blockType: BlockType = BlockType.CBC,
                paddingType: PaddingType = PaddingType.PKCS7Padding): ByteArray? = crypt(Cipher.ENCRYPT_MODE, type, keyData, data, blockType, paddingType)

    fun decrypt(type: CryptoType?,
                keyData: ByteArray?,
                data: ByteArray?,
                blockType: BlockType = BlockType.CBC,
                paddingType: PaddingType = PaddingType.PKCS7Padding): ByteArray? = crypt(Cipher.DECRYPT_MODE, type, keyData, data, blockType, paddingType)

    /*
    PEM 공개키 문자열에서 헤더/푸터와 개행을 제거하여 키 본문만 반환
     */
    fun getOnlyKey(key: String):String {
        val begin="-----BEGIN PUBLIC KEY-----"
        val end="-----END PUBLIC KEY-----"
        // The armor strings go through toRegex but match literally, since '-' is special only
        // inside brackets; other PEM labels, such as an RSA PUBLIC KEY header, are left in place.
        return key.replace(begin.toRegex(), "")
            .replace(end.toRegex(), "")
            .replace("\r", "")
            .replace("\n", "")
            .trim()
    }

    /*
    Gzip을 압축, 해제합니다.
    문자열은 Charsets.UTF_8로 인코딩/디코딩합니다. 압축된 데이터는 바이너리입니다.
     */
    fun gzip(content: String): ByteArray {
        val bos = ByteArrayOutputStream()
        // use closes the writer and with it the GZIPOutputStream, which writes the gzip trailer;
        // bos must be read only after that, or the output would be cut short.
        GZIPOutputStream(bos).bufferedWriter(Charsets.UTF_8).use { it.write(content) }
        return bos.toByteArray()
    }

    /**
     * Input that is not gzip data makes GZIPInputStream throw, and unlike the crypto and hash
     * helpers, the exception reaches the caller.
     */
    fun ungzip(content: ByteArray): String =
        GZIPInputStream(content.inputStream())
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }

}

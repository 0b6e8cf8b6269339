package com.galvivo.iapv4.wechat

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Helpers for WeChat Pay requests.
 */
object WXPayUtil {
    private const val SYMBOLS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
    private val random = SecureRandom()

    /**
     * A random 32-character alphanumeric string.
     */
    fun generateNonceStr(): String =
        String(CharArray(32) { SYMBOLS[random.nextInt(SYMBOLS.length)] })

    /**
     * The current time in seconds.
     */
    fun getCurrentTimestamp(): Long = System.currentTimeMillis() / 1000

    /**
     * Signs the parameters: the non-blank values except "sign", sorted by key and joined as
     * key=value with "&", followed by "&key=" and the payment key, hashed with signType and written
     * as upper-case hex.
     */
    fun generateSignature(data: Map<String, String>, key: String, signType: WXPayConstants.SignType): String {
        val text = data.keys.sorted()
            .filter { it != WXPayConstants.FIELD_SIGN && data[it].orEmpty().trim().isNotEmpty() }
            .joinToString("&") { "$it=${data[it]!!.trim()}" } + "&key=$key"
        val hash = when (signType) {
            WXPayConstants.SignType.MD5 -> MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            WXPayConstants.SignType.HMACSHA256 -> Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
                doFinal(text.toByteArray(Charsets.UTF_8))
            }
        }
        return hash.joinToString("") { "%02X".format(it) }
    }
}

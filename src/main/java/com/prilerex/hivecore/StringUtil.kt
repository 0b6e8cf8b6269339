package com.prilerex.hivecore

import android.util.Base64
import java.net.URLDecoder
import java.net.URLEncoder

object StringUtil {

    /**
     * Checks if a string is null or blank.
     * @param value the string to check
     * @return true if the string is null or only whitespace, false otherwise
     */
    fun isEmptyString(value: String?): Boolean {
        // Whitespace-only strings count as empty, so "  " returns true.
        return value == null || value.isBlank()
    }

    /**
     * Decodes a Base64 encoded byte array.
     * @receiver the Base64 encoded byte array to decode
     * @param base64Flag the Base64 flag (default: NO_WRAP)
     * @return the decoded byte array, or null on failure
     */
    fun ByteArray.toBase64Decode(base64Flag: Int = Base64.NO_WRAP): ByteArray? {
        // Malformed input, such as bad padding, throws inside the decoder; it is logged and
        // returned as null.
        return try {
            Base64.decode(this, base64Flag)
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] toBase64Encode() e: ${e.message}", Logger.LogType.Warning)
            null
        }
    }

    /**
     * Converts a byte array to a Base64 encoded byte array.
     * @receiver the byte array to encode
     * @param base64Flag the Base64 encoding flag (default: NO_WRAP)
     * @return the Base64 encoded byte array, or null on failure
     */
    fun ByteArray.toBase64Encode(base64Flag: Int = Base64.NO_WRAP): ByteArray? {
        return try {
            // The default NO_WRAP leaves out line breaks, so the output is one unbroken run.
            Base64.encode(this, base64Flag)
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] toBase64Encode() e: ${e.message}", Logger.LogType.Warning)
            null
        }
    }

    /**
     * Converts a hexadecimal string to a byte array.
     * @receiver the hexadecimal string to convert
     * @return the resulting byte array, or null on failure
     */
    fun String.toHexByteArray(): ByteArray? {
        return try {
            // Two characters make one byte, so "ff" gives 255, which toByte wraps to -1. An odd
            // length parses the last single digit alone: "abc" gives 0xAB, 0x0C. A non-hex
            // character throws and returns null.
            chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray()
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] toHexByteArray() e: ${e.message}", Logger.LogType.Warning)
            null
        }
    }

    /**
     * Converts a byte array to a hexadecimal string.
     * @receiver the byte array to convert
     * @return the resulting hexadecimal string
     */
    fun ByteArray.toHexString(): String {
        // The mask stops sign extension, so -1 prints as "ff" rather than "ffffffff". Output is
        // always lowercase, two digits per byte.
        return joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Decodes a URL-encoded string.
     * @param value the URL-encoded string to decode
     * @return the decoded string, or null on failure
     */
    fun urlDecode(value: String?): String? {
        return try {
            // Malformed % escapes throw and return null instead of partial text.
            URLDecoder.decode(value, Charsets.UTF_8.name())
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] urlDecode() e: ${e.message}", Logger.LogType.Warning)
            null
        }
    }

    /**
     * Encodes a string for use in a URL.
     * @param value the string to encode
     * @return the URL-encoded string, or null on failure
     */
    fun urlEncode(value: String?): String? {
        return try {
            // A space becomes "+" here, not "%20".
            URLEncoder.encode(value, Charsets.UTF_8.name())
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] urlEncode() e: ${e.message}", Logger.LogType.Warning)
            null
        }
    }

}

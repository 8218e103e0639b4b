/*
 * Holds a shared Gson instance plus conversions between bytes and lowercase hex strings.
 */
package net.solritia.sjkeylesssdk.lib.utils

import android.util.Log
import com.google.gson.Gson

object SjConvert {
    val gson = Gson()

    fun toHex(raw: ByteArray): String {
        return raw.map{ "%02x".format(it) }.joinToString("")
    }

    /**
     * Reads two characters per byte, so "0aff" gives [10, -1]. An odd trailing character is
     * ignored, and non-hex input throws NumberFormatException.
     */
    fun hexStringToByteArray(raw: String): ByteArray {
        val len = raw.length / 2
        val byteArray = ByteArray(len)
        for (i in 0 until len) {
            val index = i * 2
            val byteValue = raw.substring(index, index + 2).toInt(16).toByte()
            byteArray[i] = byteValue
        }
        Log.d("hexStringToByteArray",raw.toByteArray().toString())
        for (i in 0 until len) {
            Log.d("hexStringToByteArray","Byte [${byteArray[i]}]")
        }
        return byteArray
    }

}

/*
 * Delivery channel for a command; fromValue maps strings exactly, so "ble" gives BLE, and it
 * throws an Exception on any other string.
 */
package net.solritia.sjkeylesssdk.api

enum class SJCommandChannel(val value: String){
    SERVER("server"),
    BLE("ble");


    companion object {
        @Throws(Exception::class)
        fun fromValue(value: String): SJCommandChannel {
            return SJCommandChannel.values()
                .find { it.value == value } ?: throw Exception("Unknown command channel $value")
        }
    }
}

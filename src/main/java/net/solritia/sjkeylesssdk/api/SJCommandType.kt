/*
 * Command kinds keyed by lowercase strings; fromValue compares exactly and case-sensitively, so
 * "horn_signal" yields HORN_SIGNAL while "HORN_SIGNAL" throws an Exception naming the value.
 */
package net.solritia.sjkeylesssdk.api

enum class SJCommandType(var value: String) {
    DOOR_UNLOCK("door_unlock"),
    DOOR_LOCK("door_lock"),
    ENGINE_UNLOCK("engine_unlock"),
    ENGINE_LOCK("engine_lock"),
    HORN_SIGNAL("horn_signal"),
    BLINKER_SIGNAL("blinker_signal");


    companion object {
        fun fromValue(value: String): SJCommandType {
            return SJCommandType.values()
                .find { it.value == value } ?: throw Exception("Unknown command type $value")
        }
    }

}

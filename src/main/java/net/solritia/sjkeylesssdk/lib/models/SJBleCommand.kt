/*
 * Models a command carried out as a sequence of BLE writes, parsed from JSON through the shared
 * Gson instance. Its channel is always BLE, whatever the channel string holds.
 */
package net.solritia.sjkeylesssdk.lib.models

import net.solritia.sjkeylesssdk.api.SJCommandChannel
import net.solritia.sjkeylesssdk.api.SJCommandType
import net.solritia.sjkeylesssdk.lib.utils.SjConvert
import org.json.JSONObject

data class SJBleCommand(
    val delay: Int,
    val sequence: List<SJBleWrite>,
    val type: String,
    val channel: String
): SJCommand() {
    /**
     * Recomputed from the type string on every read.
     */
    override val commandType: SJCommandType
        get() = SJCommandType.fromValue(type)

    override val commandChannel: SJCommandChannel
        get() = SJCommandChannel.BLE

    companion object {
        fun fromJson(json: JSONObject): SJBleCommand {
            return SjConvert.gson.fromJson(json.toString(), SJBleCommand::class.java)
        }
    }
}

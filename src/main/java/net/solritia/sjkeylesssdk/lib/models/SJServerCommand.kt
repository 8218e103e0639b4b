/*
 * Models a command identified by a code string, parsed from JSON through the shared Gson instance.
 * Its channel is always SERVER, whatever the channel string holds.
 */
package net.solritia.sjkeylesssdk.lib.models

import net.solritia.sjkeylesssdk.api.SJCommandChannel
import net.solritia.sjkeylesssdk.api.SJCommandType
import net.solritia.sjkeylesssdk.lib.utils.SjConvert
import org.json.JSONObject

data class SJServerCommand(
    val code: String,
    val type: String,
    val channel: String
) : SJCommand() {
    /**
     * Recomputed from the type string on every read.
     */
    override val commandType: SJCommandType
        get() = SJCommandType.fromValue(type)

    override val commandChannel: SJCommandChannel
        get() = SJCommandChannel.SERVER

    companion object {
        fun fromJson(json: JSONObject): SJServerCommand {
            return SjConvert.gson.fromJson(json.toString(), SJServerCommand::class.java)
        }
    }
}

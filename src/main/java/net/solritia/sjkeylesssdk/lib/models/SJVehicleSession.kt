/*
 * Holds one vehicle session built from JSON: vehicle and device data plus the commands available
 * for it. fromJson parses the nested objects with Gson and picks a command subclass for each entry
 * from its channel field. toApi then reduces the session to the public SJSessionInfo.
 */
package net.solritia.sjkeylesssdk.lib.models

import android.util.Log
import net.solritia.sjkeylesssdk.api.SJSessionInfo
import net.solritia.sjkeylesssdk.lib.utils.SjConvert
import org.json.JSONObject

data class SJVehicleSession(
    val vehicleData: SJVehicleData,
    val deviceData: SJDeviceData,
    val commands: List<SJCommand>
) {
    /**
     * Each command keeps only its type and channel in the result, so the BLE sequence and the
     * server code stay internal.
     */
    fun toApi(): SJSessionInfo {
        Log.d("SJVehicleSession", "toApi commands: " + commands.size.toString())
        return SJSessionInfo (
            vehicleID = vehicleData.vehicleId,
            vehiclePlate = vehicleData.vehiclePlate,
            commandsAvailable = commands.map { it.toApi() }.toList()
        )
    }

    fun toJson(): String {
        return SjConvert.gson.toJson(this)
    }

    companion object {
        fun fromJson(json: JSONObject): SJVehicleSession {
            Log.d("SJVehicleSession", "from JSON $json")

            // getJSONObject and getJSONArray throw JSONException when a key is missing, so
            // vehicleData, deviceData and commands are all required.
            val jvData = json.getJSONObject("vehicleData")
            val vehicleData = SjConvert.gson.fromJson(jvData.toString(), SJVehicleData::class.java)

            val jdData = json.getJSONObject("deviceData")
            val deviceData = SjConvert.gson.fromJson(jdData.toString(), SJDeviceData::class.java)

            val commands = mutableListOf<SJCommand>()
            val jCommands = json.getJSONArray("commands")

            // Commands with an unknown channel are skipped
            for(i in 0 until jCommands.length()) {
                val comm = jCommands.getJSONObject(i)
                val commandChannel = comm.getString("channel")
                // Matching is exact and case-sensitive, so "BLE" or "Server" is skipped. An entry
                // with no channel key throws from getString.
                if(commandChannel == "ble") {
                    commands.add(SJBleCommand.fromJson(comm))
                } else if(commandChannel == "server") {
                    commands.add(SJServerCommand.fromJson(comm))
                }
            }

            return SJVehicleSession(vehicleData, deviceData, commands)
        }
    }
}

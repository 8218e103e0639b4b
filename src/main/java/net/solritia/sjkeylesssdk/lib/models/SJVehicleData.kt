/*
 * Vehicle fields that Gson reads from a session's vehicleData JSON object.
 */
package net.solritia.sjkeylesssdk.lib.models

data class SJVehicleData(
    val vehicleId: Int,
    val vehiclePlate: String
)

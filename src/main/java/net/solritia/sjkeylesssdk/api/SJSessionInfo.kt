/*
 * Public session view that authorize and sessionInfo build through toApi.
 */
package net.solritia.sjkeylesssdk.api

data class SJSessionInfo (
    val vehicleID: Int,
    val vehiclePlate: String,
    val commandsAvailable: List<SJApiCommand>
)

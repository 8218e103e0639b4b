/*
 * Pair of type and channel that sendCommand matches against stored session commands.
 */
package net.solritia.sjkeylesssdk.api

data class SJApiCommand(
    val type: SJCommandType,
    val channel: SJCommandChannel
)

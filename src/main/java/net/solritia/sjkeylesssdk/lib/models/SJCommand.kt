/*
 * Base for session commands: subclasses supply a type and a channel, and toApi copies only those
 * two into an SJApiCommand.
 */
package net.solritia.sjkeylesssdk.lib.models

import net.solritia.sjkeylesssdk.api.SJApiCommand
import net.solritia.sjkeylesssdk.api.SJCommandChannel
import net.solritia.sjkeylesssdk.api.SJCommandType

abstract class SJCommand {
    abstract val commandType: SJCommandType
    abstract val commandChannel: SJCommandChannel

    fun toApi(): SJApiCommand {
        return SJApiCommand(commandType, commandChannel)
    }
}

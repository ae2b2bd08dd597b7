package org.jetbrains.wip.protocol

import org.jetbrains.jsonProtocol.OutMessage

/**
 * A command of the protocol, named by its method (such as "Debugger.enable"), with the parameters
 * written into it; T is the result type read from the reply (Unit where no reply data is used).
 */
class WipRequest<T>(val method: String) : OutMessage()

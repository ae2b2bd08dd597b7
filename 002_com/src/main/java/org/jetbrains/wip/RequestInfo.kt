package org.jetbrains.wip

import org.jetbrains.wip.protocol.network.InitiatorValue
import org.jetbrains.wip.protocol.network.RequestValue

/**
 * A network request the page made, with its initiator and, once answered, its status or failure.
 */
class RequestInfo(val value: RequestValue, val initiator: InitiatorValue?) {
  var statusCode: Int = 0

  var statusText: String? = null

  var isFailed: Boolean = false

  var failDescription: String? = null
}

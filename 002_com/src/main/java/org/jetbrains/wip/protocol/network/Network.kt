package org.jetbrains.wip.protocol.network

import org.jetbrains.wip.protocol.WipRequest

/**
 * Sets headers sent with every request the page makes from now on.
 * @property headers Header names mapped to their values.
 */
fun SetExtraHTTPHeaders(headers: Map<String, String>): WipRequest<Unit> {
  val _m = WipRequest<Unit>("Network.setExtraHTTPHeaders")
  _m.writeMessage("headers", headers)
  return _m
}

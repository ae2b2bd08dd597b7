package org.jetbrains.wip.protocol.page

import org.jetbrains.jsonProtocol.writeString
import org.jetbrains.wip.protocol.WipRequest

/**
 * Navigates the page to the URL.
 * @property url URL to navigate the page to.
 */
fun Navigate(url: String): WipRequest<Unit> {
  val _m = WipRequest<Unit>("Page.navigate")
  _m.writeString("url", url)
  return _m
}

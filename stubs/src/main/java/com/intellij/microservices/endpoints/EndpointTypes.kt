// Stand-in for the host: the well-known endpoint kinds.
package com.intellij.microservices.endpoints

object EndpointTypes {
  @JvmField
  val HTTP_SERVER_TYPE: EndpointType = EndpointType("HTTP-Server")
}

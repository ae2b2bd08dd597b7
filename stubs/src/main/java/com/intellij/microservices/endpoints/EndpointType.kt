// Stand-in for the host: a kind of endpoints shown in the endpoints view (HTTP server, client, ...).
package com.intellij.microservices.endpoints

class EndpointType(@Suppress("UNUSED_PARAMETER") queryTag: String)

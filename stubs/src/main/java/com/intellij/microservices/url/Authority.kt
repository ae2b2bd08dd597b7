// Stand-in for the host: the authority (host and port) part of a URL.
package com.intellij.microservices.url

sealed class Authority {
  data class Exact(val text: String) : Authority()
}

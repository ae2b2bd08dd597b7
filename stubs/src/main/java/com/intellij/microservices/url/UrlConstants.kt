// Stand-in for the host: well-known URL schemes and HTTP method names.
package com.intellij.microservices.url

object UrlConstants {
  @JvmField
  val HTTP_SCHEMES: List<String> = listOf("http", "https")

  @JvmField
  val HTTP_METHODS: List<String> = listOf("GET", "HEAD", "POST", "PUT", "DELETE", "CONNECT", "OPTIONS", "TRACE", "PATCH")
}

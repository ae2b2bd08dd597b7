// Stand-in for the host: supplies the root context (accepted schemes, HTTP method) of URL path references.
package com.intellij.microservices.url.references

interface UrlPathContextProvider {
  val schemes: List<String>

  /** The context with the path appended to its roots; the stand-in keeps no roots. */
  fun withAppended(path: com.intellij.microservices.url.UrlPath): UrlPathContextProvider = this

  companion object {
    fun supportingSchemes(schemes: List<String>, method: String?): UrlPathContextProvider =
      object : UrlPathContextProvider {
        override val schemes: List<String> = schemes
      }
  }
}

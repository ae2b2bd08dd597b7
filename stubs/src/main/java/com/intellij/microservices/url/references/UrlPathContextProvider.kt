// Stand-in for the host: supplies the root context (accepted schemes, HTTP method) of URL path references.
package com.intellij.microservices.url.references

interface UrlPathContextProvider {
  val schemes: List<String>

  companion object {
    fun supportingSchemes(schemes: List<String>, method: String?): UrlPathContextProvider =
      object : UrlPathContextProvider {
        override val schemes: List<String> = schemes
      }
  }
}

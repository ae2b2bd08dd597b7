// Stand-in for the host: how an HTTP endpoint is shown (its path, its methods, where it is declared).
package com.intellij.microservices.endpoints.presentation

import com.intellij.navigation.ItemPresentation
import javax.swing.Icon

class HttpMethodPresentation(private val path: String?, @Suppress("UNUSED_PARAMETER") methods: List<String>, private val definitionSource: String?, private val icon: Icon?) : ItemPresentation {
  override fun getPresentableText(): String? = path

  override fun getLocationString(): String? = definitionSource

  override fun getIcon(unused: Boolean): Icon? = icon
}

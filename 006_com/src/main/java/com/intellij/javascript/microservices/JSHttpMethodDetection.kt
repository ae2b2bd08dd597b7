package com.intellij.javascript.microservices

import com.intellij.lang.javascript.psi.JSArgumentList
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.microservices.url.UrlConstants

/**
 * The HTTP method of a request whose URL is this call argument, read from the called name
 * (`axios.get(url)` gives "GET"); null when the call names no method (as `fetch(url)`).
 */
fun JSExpression.detectHttpMethod(): String? {
  val call = (parent as? JSArgumentList)?.parent as? JSCallExpression ?: return null
  val name = (call.methodExpression as? JSReferenceExpression)?.referenceName ?: return null
  return UrlConstants.HTTP_METHODS.firstOrNull { it.equals(name, ignoreCase = true) }
}

// Stand-in for the host: helpers of the endpoints view.
package com.intellij.microservices.utils

import com.intellij.openapi.util.ValueKey
import com.intellij.psi.PsiElement

object EndpointsViewUtils {
  /** The value of the key the matcher matched; the stand-in knows no common endpoint keys beside it. */
  @JvmStatic
  fun orCheckCommonEndpointKeys(matcher: ValueKey.BeforeIf, element: PsiElement?): Any? = matcher.orNull()
}

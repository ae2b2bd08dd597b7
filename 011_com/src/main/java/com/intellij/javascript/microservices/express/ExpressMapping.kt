package com.intellij.javascript.microservices.express

import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.psi.SmartPsiElementPointer

/**
 * One Express route: the call declaring it, its path as written, its path with the prefix the
 * router is mounted under ([fullPath]), its HTTP methods and where it is declared ([source]).
 */
internal data class ExpressMapping(
  val pointer: SmartPsiElementPointer<JSCallExpression>,
  val path: String,
  val fullPath: String,
  val methods: Set<String>,
  val source: String?,
)

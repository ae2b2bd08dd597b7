/*
 * Marks a JavaScript element as implicitly used when its attribute list holds a decorator, and
 * never reports implicit reads or writes.
 */
package com.intellij.lang.javascript.frameworks

import com.intellij.codeInsight.daemon.ImplicitUsageProvider
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

class DecoratedUsageProvider : ImplicitUsageProvider {

  override fun isImplicitUsage(element: PsiElement?): Boolean {
    if (element is JSAttributeListOwner && element.attributeList != null) {
      // The first decorator to reach forEach returns true, so one decorator child is enough; no
      // attribute list or no decorators gives false.
      element.attributeList!!.children.filterIsInstance<ES6Decorator>()
        .map { dec -> PsiTreeUtil.findChildOfType(dec, JSCallExpression::class.java) }
        .forEach { return true }
    }
    return false
  }

  override fun isImplicitRead(element: PsiElement?): Boolean = false

  override fun isImplicitWrite(element: PsiElement?): Boolean = false
}

/*
 * Adds extra qualifier types for JavaScript references that involve jQuery's "$" or "jQuery"
 * names. It adds the jQuery type when the start of the call chain has such a name, and an
 * HTMLElement type when the qualifier itself has one. TypeScript and ActionScript contexts get
 * nothing.
 */
package com.intellij.lang.javascript.frameworks.jquery

import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.frameworks.JSFrameworkSpecificHandler
import com.intellij.lang.javascript.index.JSSymbolUtil
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSReferenceItem
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator
import com.intellij.lang.javascript.psi.types.JSContext
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.lang.javascript.psi.util.JSUtils
import com.intellij.psi.PsiElement

class JQueryFrameworkSpecificHandler : JSFrameworkSpecificHandler {
  override fun getAdditionalTypes(context: PsiElement,
                                  qualifier: JSReferenceItem,
                                  evaluateContext: JSEvaluateContext): List<JSType> {
    // These dialects are left alone, so they always get an empty list.
    if (DialectDetector.isTypeScript(context) || DialectDetector.isActionScript(context)) {
      return emptyList()
    }
    // Only a reference expression is walked back to the start of its call chain; any other
    // reference item is checked as it is.
    val topmostQualifier = if ((qualifier is JSReferenceExpression)) JSUtils.findRefExprThatStartCallChaining(qualifier) else qualifier
    val types = ArrayList<JSType>(2)
    // Because of the else branch, at most one jQuery type is added, even when several name checks
    // match.
    if (JSSymbolUtil.isAccurateReferenceExpressionName(topmostQualifier, "$") || JSSymbolUtil.isAccurateReferenceExpressionName(topmostQualifier, "jQuery")) {
      types.add(JSTypeEvaluator.getJQueryType(context))
    }
    else if (JSSymbolUtil.isAccurateReferenceExpressionName(topmostQualifier, "jQuery", "$")) {
      types.add(JSTypeEvaluator.getJQueryType(context))
    }
    // This check uses the direct qualifier, not the chain start, so a bare "$" qualifier can yield
    // both types; this is why the list is sized for two.
    if (JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "$") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "jQuery")) {
      val typeSource = JSTypeSourceFactory.createTypeSource(context, false)
      types.add(JSNamedTypeFactory.createType("HTMLElement", typeSource, JSContext.UNKNOWN))
    }
    return types
  }
}

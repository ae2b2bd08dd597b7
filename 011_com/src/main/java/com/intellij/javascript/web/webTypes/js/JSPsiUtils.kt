package com.intellij.javascript.web.webTypes.js

import com.intellij.lang.ecmascript6.psi.JSClassExpression
import com.intellij.lang.ecmascript6.psi.JSExportAssignment
import com.intellij.lang.javascript.psi.JSFunctionExpression
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.psi.PsiElement
import com.intellij.psi.ResolveResult

/**
 * A resolve result names a web-types source only when it is valid and points at an element;
 * candidates kept for error reporting are skipped.
 */
internal fun isTargetElement(result: ResolveResult): Boolean =
  result.isValidResult && result.element != null

internal object JSPsiUtils {

  /**
   * The entity an export provides: an `export default` gives its expression (or what it names), a
   * variable initialized with a class, function or object literal gives that value, and any other
   * declaration is the entity itself.
   */
  fun getProvidedEntity(result: ResolveResult): PsiElement? {
    val element = result.element ?: return null
    return when (element) {
      is JSExportAssignment -> element.expression ?: element.stubSafeElement ?: element
      is JSVariable -> element.initializer
                         ?.takeIf { it is JSClassExpression || it is JSFunctionExpression || it is JSObjectLiteralExpression }
                       ?: element
      else -> element
    }
  }
}

/** Flat-maps each element of the sequence to an iterable, in order. */
internal fun <T, R> Sequence<T>.flatMapIterable(transform: (T) -> Iterable<R>): Sequence<R> =
  flatMap { transform(it).asSequence() }

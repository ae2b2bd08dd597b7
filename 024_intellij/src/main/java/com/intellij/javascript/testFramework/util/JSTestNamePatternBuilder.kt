/*
 * Turns a JavaScript test-name expression into a JSTestNamePattern made of literal and wildcard
 * ranges. build tries strategies in a fixed order: string, template and numeric literals; then
 * references that resolve to a file path, class, function or class name; then `+` concatenations.
 * Template arguments and `+` operands are fed back through build recursively. A thread-local flag
 * lets a bare reference fall back once to its initializer's literal. Anything still unmatched
 * becomes one anyRange over the expression's source text.
 */
package com.intellij.javascript.testFramework.util

import com.intellij.javascript.testFramework.jasmine.AbstractJasmineElement
import com.intellij.javascript.testFramework.jasmine.JestTestNamePatternUtil
import com.intellij.lang.javascript.BaseJSTokenTypes
import com.intellij.lang.javascript.JSStringUtil
import com.intellij.lang.javascript.psi.JSBinaryExpression
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilCore
import com.intellij.util.containers.ContainerUtil

class JSTestNamePatternBuilder(private val withEachGenerator: Boolean,
                               private val jasmineElement: AbstractJasmineElement) {
  fun build(expr: JSExpression): JSTestNamePattern {
    getLiteralExpressionPattern(expr as? JSLiteralExpression)?.let { return it }
    getReferencePattern(expr as? JSReferenceExpression)?.let { return it }
    getPlusOperationPattern(expr as? JSBinaryExpression)?.let { return it }
    // Only a build that is not already inside an initializer extraction on this thread extracts
    // one. For `const a = `x${b}``, build(a) extracts the template, and the nested build(b) sees
    // the flag set, so it does not follow b's initializer.
    if (!ourExtractInitPerformed.get()) {
      try {
        ourExtractInitPerformed.set(true)
        if (expr is JSReferenceExpression) {
          val initializer = JsPsiUtils.extractInitExpression(expr)
          getLiteralExpressionPattern(initializer as? JSLiteralExpression)?.let { return it }
        }
      }
      finally {
        // Cleared in finally so later calls on this thread can extract again, even after the early
        // return above or an exception.
        ourExtractInitPerformed.set(false)
      }
    }
    // Fallback: the whole source text becomes a single any-range, so the name still yields a
    // pattern rather than nothing.
    return JSTestNamePattern.pattern(JSTestNamePattern.anyRange(expr.text))
  }

  private fun getLiteralExpressionPattern(literalExpr: JSLiteralExpression?): JSTestNamePattern? {
    if (literalExpr == null) {
      return null
    }
    if (literalExpr.isStringLiteral) {
      val stringValue = literalExpr.getStringValue()
      if (stringValue == null) {
        // Returning null instead of failing lets build continue with its other strategies.
        logger<JSTestNamePatternBuilder>().error("Unexpected null string value for " + literalExpr.text)
        return null
      }
      return createLiteralPattern(stringValue)
    }
    if (literalExpr is JSStringTemplateExpression) {
      return getTemplateStringPattern(literalExpr)
    }
    // The literal's source text is used verbatim, not its numeric value.
    if (literalExpr.isNumericLiteral) {
      val text = literalExpr.text
      return JSTestNamePattern.literalPattern(text)
    }
    return null
  }

  private fun getTemplateStringPattern(templateExpr: JSStringTemplateExpression): JSTestNamePattern {
    val templateText = templateExpr.text
    val templateTextRange = templateExpr.getTextRange()

    // Embedded arguments are paired with ranges shifted to be relative to the template start.
    // Non-empty string parts are paired with null. Sorting by start offset restores source order,
    // so `a${x}b` yields "a", then x's ranges, then "b".
    return (
      templateExpr.arguments.map { it to it.textRange.shiftLeft(templateTextRange.getStartOffset()) } +
      templateExpr.stringRanges.filterNot(TextRange::isEmpty).map { null to it }
      )
      .sortedBy { it.second.startOffset }
      .flatMap {
        val expr = it.first
        if (expr != null) {
          build(expr).ranges
        }
        else {
          // A string part's range indexes into the template's own text, and escapes are undone
          // before the part is turned into a pattern.
          val unescaped = JSStringUtil.unescapeStringLiteralValue(it.second.substring(templateText))
          createLiteralPattern(unescaped).ranges
        }
      }
      .let(JSTestNamePattern::normalizeAndCreate)
  }

  private fun getReferencePattern(referenceExpr: JSReferenceExpression?): JSTestNamePattern? {
    if (referenceExpr == null) {
      return null
    }

    val referenceName = referenceExpr.referenceName ?: return null
    // Only unqualified __filename and __dirname are handled. They become the file's path, or its
    // parent's, in platform-dependent form. If there is no virtual file, the result is null.
    if (referenceExpr.qualifier == null && referenceName == "__filename") {
      return getSystemDependentPathLiteralPattern(PsiUtilCore.getVirtualFile(referenceExpr))
    }
    if (referenceExpr.qualifier == null && referenceName == "__dirname") {
      return getSystemDependentPathLiteralPattern(PsiUtilCore.getVirtualFile(referenceExpr)?.parent)
    }

    // An element is returned only for exactly one strict resolve result, so ambiguous references
    // fall through to null.
    val resolvedElement = referenceExpr.resolveStrictly()

    if (resolvedElement is JSClassBase<*> || resolvedElement is JSFunction) {
      return JSTestNamePattern.literalPattern(referenceName)
    }

    val qualifier = referenceExpr.qualifier
    val qualifier1 = qualifier as? JSReferenceExpression
    // `Foo.name`, where Foo strictly resolves to a class, matches the literal class name "Foo".
    if (referenceName == "name" && qualifier1 != null) {
      val className = (qualifier1.resolveStrictly() as? JSClassBase<*>)?.name
      if (className != null) {
        return JSTestNamePattern.literalPattern(className)
      }
    }

    return null
  }

  private fun getSystemDependentPathLiteralPattern(file: VirtualFile?) =
    file?.let { JSTestNamePattern.literalPattern(FileUtil.toSystemDependentName(it.path)) }

  private fun JSReferenceExpression.resolveStrictly(): PsiElement? {
    val resolveResults = this.multiResolve(false)
    if (resolveResults.size == 1 && JSResolveUtil.isResolveStrict(this, resolveResults)) {
      return resolveResults[0].element
    }
    return null
  }

  private fun getPlusOperationPattern(binaryExpr: JSBinaryExpression?): JSTestNamePattern? {
    if (binaryExpr == null) {
      return null
    }

    val operationSign = binaryExpr.operationSign ?: return null
    if (operationSign == BaseJSTokenTypes.PLUS) {
      val leftOperand = binaryExpr.lOperand
      val rightOperand = binaryExpr.rOperand
      if (leftOperand != null && rightOperand != null) {
        val leftPattern = build(leftOperand)
        val rightPattern = build(rightOperand)
        // Operand ranges are joined and then normalized, so `'a ' + x` with an unresolvable x
        // gives a literal followed by an any-range.
        return JSTestNamePattern.normalizeAndCreate(ContainerUtil.concat(leftPattern.ranges, rightPattern.ranges))
      }
    }
    return null
  }

  private fun createLiteralPattern(unescapedString: String): JSTestNamePattern {
    // With each-generators, the string is parsed against the enclosing call expression rather than
    // used as a plain literal.
    if (withEachGenerator) {
      return JestTestNamePatternUtil.parseEachPattern(jasmineElement.getEnclosingCallExpression(), unescapedString)
    }
    else {
      return JSTestNamePattern.literalPattern(unescapedString)
    }
  }

  /**
   * The flag lives in the companion, so it is shared by all builder instances on a thread, not
   * kept per builder.
   */
  companion object {
    // Prevents nested initializer extraction while one is already in progress on this thread
    private val ourExtractInitPerformed = ThreadLocal.withInitial { false }
  }
}

/*
 * Postfix template "cast" that wraps a selected TypeScript expression, other than a literal, in a
 * type assertion. getTemplateString builds the wrapped text around the $expr$ and $AssertionType$
 * placeholders, using the cast syntax for the element's dialect. setVariables then fills
 * AssertionType with an editable default: the type expected at that spot, or any.
 */
package com.intellij.lang.typescript.template.postfix

import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.impl.TextExpression
import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.types.JSAnyType
import com.intellij.lang.javascript.template.postfix.JSPostfixTemplateUtils
import com.intellij.lang.javascript.validation.fixes.JSInsertCastFix
import com.intellij.openapi.util.Conditions
import com.intellij.psi.PsiElement

class TypeScriptCastPostfixTemplate : StringBasedPostfixTemplate(
  "cast",
  "(<any>value)",
  JSPostfixTemplateUtils.selectorAllExpressionsWithCurrentOffset(
    Conditions.and(JSPostfixTemplateUtils.DEFAULT_AND_NON_LITERAL_CONDITION,
                   JSPostfixTemplateUtils.TYPESCRIPT_CONDITION))) {
  override fun getTemplateString(element: PsiElement): String? {
    // getCast needs a dialect, so an element whose dialect cannot be detected ends in a
    // NullPointerException.
    val dialect = DialectDetector.dialectOfElement(element)
                  ?: throw NullPointerException()
    return "(" + JSInsertCastFix.getCast("\$AssertionType\$", "\$expr\$", dialect,
                                         element.containingFile) + ")"
  }

  override fun setVariables(template: Template, element: PsiElement) {
    super.setVariables(template, element)
    val typeText = getTypeText(element)
    val typeExpression = TextExpression(typeText)
    // The same text serves as both expression and default value, and true makes the caret always
    // stop there so the user can change the type.
    template.addVariable("AssertionType", typeExpression, typeExpression, true)
  }

  fun getTypeText(element: PsiElement): String {
    // Expected-type lookup takes a JSExpression, so other elements get the any type directly.
    if (element !is JSExpression) {
      return JSAnyType.get(element, true).getTypeText(JSType.TypeTextFormat.CODE)
    }
    var type = JSDialectSpecificHandlersFactory.findExpectedType(element)
    if (type == null) {
      type = JSAnyType.get(element, true)
    }
    return type.getTypeText(JSType.TypeTextFormat.CODE)
  }

  override fun getElementToRemove(expr: PsiElement?): PsiElement {
    // The result type is non-null, so a null expression is rejected instead of returned.
    if (expr == null) throw NullPointerException()
    return expr
  }
}

/*
 * Supplies TypeScript-specific type inlay hints by specializing the JavaScript type hint provider:
 * it narrows the supported language and dialects to TypeScript and stores its settings under its
 * own key. For a hinted element it also offers actions that turn the hint into an explicit type
 * annotation, one for the single element and, for suitable parameters, one covering all
 * parameters. Each action starts from the PSI element at the hint's offset, walks up to the node
 * the matching quick fix expects, and runs that fix inside a named command and a write action.
 */
package com.intellij.lang.typescript.editing

import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.lang.Language
import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.JavaScriptBundle.message
import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.lang.javascript.editing.JSTypeHintsInlayProvider
import com.intellij.lang.javascript.editing.PsiBasedHintAction
import com.intellij.lang.javascript.editing.isTypeScript
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSParameter
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil
import com.intellij.lang.typescript.inspection.TypeScriptSpecifyAllParameterTypesExplicitlyQuickFix
import com.intellij.lang.typescript.inspection.TypeScriptSpecifyTypeExplicitlyQuickFix
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

internal class TypeScriptTypeHintsInlayProvider : JSTypeHintsInlayProvider() {

  override fun getBaseLanguage(): Language {
    return JavaScriptSupportLoader.TYPESCRIPT as Language
  }

  /**
   * A null dialect is treated as unsupported rather than as plain TypeScript.
   */
  override fun isSupportedDialect(dialectOfElement: DialectOptionHolder?): Boolean {
    return dialectOfElement != null && dialectOfElement.isTypeScript
  }

  override fun isLanguageSupported(language: Language): Boolean  = isTypeScript(language)

  override val key: SettingsKey<JSTypeHintsInlayProvider.Settings>
    get() = ourKey

  /**
   * Destructuring parents and elements the single-type fix rejects get no actions. Otherwise a
   * parameter for which the multi-parameter fix is suggested gets two actions, and anything else
   * gets one.
   */
  override fun getExtraActions(element: PsiElement): Array<AnAction> {
    if (JSDestructuringUtil.isDestructuring(element.parent)) {
      return emptyArray()
    }
    if (!TypeScriptSpecifyTypeExplicitlyQuickFix.isAvailable(element)) {
      return emptyArray()
    }
    return if (element is JSParameter && TypeScriptSpecifyAllParameterTypesExplicitlyQuickFix.shouldSuggestMultiParamFix(element)) {
      arrayOf(AddExplicitTypeAnnotationAction(), AddAllExplicitTypeAnnotationsAction())
    }
    else {
      arrayOf(AddExplicitTypeAnnotationAction())
    }
  }

  class AddExplicitTypeAnnotationAction : PsiBasedHintAction(message("typescript.specify.type.explicitly.from.hint")) {
    override fun runOnElement(project: Project, elementAtOffset: PsiElement) {
      // Walks up from the offset to the nearest type declaration owner or function. If neither
      // encloses it, the action quietly does nothing.
      val element: JSElement? = PsiTreeUtil.getParentOfType(elementAtOffset, JSTypeDeclarationOwner::class.java, JSFunction::class.java)
      if (element == null) {
        return
      }

      // The change runs as a command titled with the hint message, so it forms one undoable step,
      // and inside a write action because the quick fix modifies PSI.
      CommandProcessor.getInstance().executeCommand(project, {
        WriteAction.run<RuntimeException> { TypeScriptSpecifyTypeExplicitlyQuickFix.doSpecifyExplicitType(element) }
      }, message("typescript.specify.type.explicitly.from.hint"), null)
    }
  }

  class AddAllExplicitTypeAnnotationsAction : PsiBasedHintAction(message("typescript.specify.all.param.types.explicitly.from.hint")) {
    override fun runOnElement(project: Project, elementAtOffset: PsiElement) {
      // Only the enclosing parameter is resolved; the quick fix is handed this single parameter
      // and works out the rest from it.
      val element: JSParameter? = PsiTreeUtil.getParentOfType(elementAtOffset, JSParameter::class.java)
      if (element == null) {
        return
      }

      CommandProcessor.getInstance().executeCommand(project, {
        WriteAction.run<RuntimeException> { TypeScriptSpecifyAllParameterTypesExplicitlyQuickFix.doSpecifyAllParameterTypes(element) }
      }, message("typescript.specify.all.param.types.explicitly.from.hint"), null)
    }
  }

  /**
   * The preview snippet includes an untyped variable, a function and a method with inferred
   * returns, a field initializer, and arrow-function parameters written with and without
   * parentheses.
   */
  override fun getPreviewText(): String {
    return """var z = 3;
      
function test() { return "a" }

class Clazz {
  x = 5;
  m(p: (t: string) => void) {
    return 5;
  }
}

new Clazz().m(p => {})
new Clazz().m((p) => {})
"""
  }

  companion object {
    /**
     * This id identifies the stored settings of this provider, separate from the JavaScript
     * provider's key.
     */
    val ourKey = SettingsKey<JSTypeHintsInlayProvider.Settings>("ts.type.hints")
  }
}

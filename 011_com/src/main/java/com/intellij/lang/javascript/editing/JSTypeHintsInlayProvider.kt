/*
 * Shows inferred types as inline hints in JavaScript code. For each visited element, the collector
 * first stops while the project is indexing and skips dialects the provider does not support. It
 * then looks at variables, fields and parameters that have no type annotation, and at functions
 * with no declared return type. For each of these it resolves a JSType and inserts a ": type" hint
 * after the name or after the closing parenthesis. The Settings flags choose which kinds of
 * element get hints, and unit test mode ignores them all. Subclasses can override the accepted
 * dialect, the base language and the extra actions attached to each hint.
 */
package com.intellij.lang.javascript.editing

import com.intellij.codeInsight.hints.ChangeListener
import com.intellij.codeInsight.hints.FactoryInlayHintsCollector
import com.intellij.codeInsight.hints.ImmediateConfigurable
import com.intellij.codeInsight.hints.InlayGroup
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.lang.Language
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.JavascriptLanguage
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.JSNamedElement
import com.intellij.lang.javascript.psi.JSParameter
import com.intellij.lang.javascript.psi.JSParameterList
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner
import com.intellij.lang.javascript.psi.JSTypeUtils
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil
import com.intellij.lang.javascript.psi.types.JSFunctionReturnWrapperType
import com.intellij.lang.javascript.psi.types.JSNamedType
import com.intellij.lang.javascript.psi.types.JSTypeContext
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil
import com.intellij.lang.javascript.refactoring.util.JSFunctionsRefactoringUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbService
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.PsiUtilCore
import com.intellij.ui.layout.panel
import javax.swing.JPanel

open class JSTypeHintsInlayProvider : InlayHintsProvider<JSTypeHintsInlayProvider.Settings> {
  override fun getCollectorFor(file: PsiFile, editor: Editor, settings: Settings, sink: InlayHintsSink): FactoryInlayHintsCollector {
    return object : FactoryInlayHintsCollector(editor) {

      /**
       * Read once per collector; when true, every settings check below is bypassed so that tests
       * see hints for all element kinds.
       */
      val unitTestMode = ApplicationManager.getApplication().isUnitTestMode
      
      /**
       * Returning false in dumb mode ends collection for this pass, because types cannot be
       * resolved without indexes. Every other path returns true, so traversal continues even for
       * unsupported dialects.
       */
      override fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean {
        if (DumbService.isDumb(element.project)) {
          return false
        }
        if (!isSupportedDialect(DialectDetector.dialectOfElement(element))) return true

        // Parameters are gated only by shouldShowForParam, and all other elements only by
        // showForVariablesAndFields. For example, a parameter still gets a hint when
        // showForVariablesAndFields is false, as long as showForInferredParameters is true.
        if (unitTestMode ||
            (element !is JSParameter || shouldShowForParam(element)) && (element is JSParameter || settings.showForVariablesAndFields)) {
          presentFieldVariable(element)
        }
        if (unitTestMode || settings.showForFunctions) {
          presentFunction(element)
        }
        return true
      }

      /**
       * For a single parameter written without parentheses, as in `p => "a"`, the shorthand flag
       * decides. Every other parameter, including one whose parent is not a JSParameterList, uses
       * the inferred-parameters flag.
       */
      private fun shouldShowForParam(element: JSParameter): Boolean {
        val parent = element.parent
        if (parent is JSParameterList &&
            JSFunctionsRefactoringUtil.noBracesAroundSingleParameter(parent)) return settings.showForShorthandFunctions
        return settings.showForInferredParameters
      }

      /**
       * Return hints are anchored on the parameter list, so they appear right after the ')'.
       * Setters, constructors, functions with a declared return type and lists not starting with
       * '(' get none. So `function test() {...}` gets a hint but `p => "a"` does not.
       */
      private fun presentFunction(element: PsiElement) {
        if (element !is JSFunction) {
          return
        }
        val functionReturnTypeElement = element.getReturnTypeElement()
        if (functionReturnTypeElement != null) return
        if (element.isSetProperty || element.isConstructor) return
        val parameterList = element.getParameterList() ?: return
        val firstChild = parameterList.firstChild
        if (PsiUtilCore.getElementType(firstChild) != JSTokenTypes.LPAR) return
        presentType(element.returnType, parameterList, element)
      }

      /**
       * Only named type-declaration owners without an explicit type element qualify, and enum
       * fields are excluded.
       */
      private fun presentFieldVariable(element: PsiElement) {
        if (element !is JSTypeDeclarationOwner) return
        if (element.typeElement != null) return
        if (element !is JSNamedElement || element is TypeScriptEnumField) return
        // an explicitly typed enclosing destructuring already shows the type
        var elementParent: PsiElement? = element.parent
        // Walks outward through every nested destructuring level. A type annotation at any of
        // those levels suppresses the hint.
        while (JSDestructuringUtil.isDestructuring(elementParent)) {
          if (elementParent is JSTypeDeclarationOwner &&
              (elementParent as JSTypeDeclarationOwner).typeElement != null) return
          elementParent = elementParent?.parent
        }
        // Elements without a name identifier have no place to anchor a hint.
        val nameIdentifier = element.findNameIdentifier()?.psi ?: return
        val jsType = JSResolveUtil.getElementJSType(element)
        if (isFrameworkDefinedType(jsType, element)) return
        // place the hint after an optional '?' or definite '!' marker
        var anchor: PsiElement = nameIdentifier
        // For `x?` or `x!` the hint goes after the marker rather than between the name and the
        // marker.
        val nextElement = PsiTreeUtil.skipWhitespacesAndCommentsForward(nameIdentifier)
        val elementType = PsiUtilCore.getElementType(nextElement)
        if (nextElement != null && (elementType == JSTokenTypes.QUEST || elementType == JSTokenTypes.EXCL)) {
          anchor = nextElement
        }
        presentType(jsType, anchor, element)
      }

      /**
       * Treats a type whose source element is the element itself as defined by that element and
       * not inferred, so it is not shown.
       */
      private fun isFrameworkDefinedType(jsType: JSType?, element: PsiElement): Boolean {
        return jsType?.sourceElement == element
      }

      private fun presentType(
        jsType: JSType?,
        anchor: PsiElement, element: PsiElement
      ) {
        var presentableType = jsType
        // Wrapper and evaluable-only types are substituted first so that the checks below see the
        // resulting type. A null result is then dropped by the null check.
        if (presentableType is JSFunctionReturnWrapperType || presentableType is JSEvaluableOnlyType) {
          presentableType = presentableType?.substitute()
        }

        // Null, any-typed and unsuitable types produce no hint at all, rather than an
        // uninformative one.
        if (presentableType == null || JSTypeUtils.isAnyType(presentableType) || !isSuitableType(presentableType)) return

        val presentation = JSTypeHintsPresentationFactory(factory, 3).typeHintWithColon(presentableType)

        // Attaches actions tied to this provider and its base language, plus whatever extra
        // actions a subclass returns for the element.
        val finalPresentation = createPresentationWithAction(presentation, anchor.project, getBaseLanguage(),
                                                             this@JSTypeHintsInlayProvider, *getExtraActions(element))
        // The offset is the end of the anchor: the name, the '?'/'!' marker, or the parameter
        // list.
        val endOffset = anchor.textRange.endOffset
        sink.addInlineElement(endOffset, false, finalPresentation, false)
      }

      private fun isSuitableType(type: JSType?): Boolean {
        if (type == null) return false
        if (JSTypeUtils.isAnyType(type)) return false

        // Named types in the static context and all function types are rejected.
        if (type is JSNamedType && (type as JSNamedType).typeContext === JSTypeContext.STATIC) return false
        if (type is JSFunctionType) return false
        return true
      }
    }
  }

  /**
   * Hook for subclasses to add actions to each hint; the base provider adds none.
   */
  protected open fun getExtraActions(element: PsiElement): Array<AnAction?> {
    return AnAction.EMPTY_ARRAY
  }

  /**
   * Language passed along with each hint's actions; subclasses may return a different one.
   */
  protected open fun getBaseLanguage(): Language {
    return JavascriptLanguage.INSTANCE
  }

  override fun getKey(): SettingsKey<Settings> {
    return ourKey
  }

  /**
   * By default, only parameters in parentheses get hints. Each flag is mutated in place through
   * the property references in getCases.
   */
  data class Settings(
    var showForFunctions: Boolean = false,
    var showForVariablesAndFields: Boolean = false,
    var showForInferredParameters: Boolean = true,
    var showForShorthandFunctions: Boolean = false
  )

  override fun createSettings(): Settings {
    return Settings()
  }

  override fun getName(): String {
    return JavaScriptBundle.message("type.annotations")
  }

  override fun getGroup(): InlayGroup {
    return InlayGroup.TYPES_GROUP
  }

  /**
   * The sample shows every hint kind: a variable, a function return, a parameter in parentheses
   * and a shorthand parameter.
   */
  override fun getPreviewText(): String? {
    return """var z = 3;
function test() { return "a" }
/**
* @param {function(number): string} p
*/
function x(p) {}
x(p => "a")
x((p) => "a")
"""
  }

  /**
   * Accepts only elements whose detected dialect reports isJavaScript. A null dialect is rejected.
   */
  protected open fun isSupportedDialect(dialectOfElement: DialectOptionHolder?): Boolean {
    return dialectOfElement != null && dialectOfElement.isJavaScript()
  }

  /**
   * Registers for every language except those for which isTypeScript is true.
   */
  override fun isLanguageSupported(language: Language): Boolean {
    return !isTypeScript(language)
  }

  override fun createConfigurable(settings: Settings): ImmediateConfigurable {
    return object : ImmediateConfigurable {
      /**
       * The panel is empty because all options are exposed through the checkbox cases below.
       */
      override fun createComponent(listener: ChangeListener): JPanel {
        return panel {}
      }

      /**
       * Each case binds a checkbox to one Settings property by reference, so toggling it writes
       * directly into the settings instance passed to createConfigurable.
       */
      override fun getCases() = listOf(
        ImmediateConfigurable.Case(JavaScriptBundle.message("variables.and.fields"), "variables.and.fields", settings::showForVariablesAndFields),
        ImmediateConfigurable.Case(JavaScriptBundle.message("parameters.in.parentheses"), "parameters.in.parens", settings::showForInferredParameters),
        ImmediateConfigurable.Case(JavaScriptBundle.message("non.parenthesized.single.parameter"), "non.paren.single.param", settings::showForShorthandFunctions),
        ImmediateConfigurable.Case(JavaScriptBundle.message("function.returns"), "function.returns", settings::showForFunctions)
      )

      override fun getMainCheckboxText(): String = "Show type hints for:"
    }

  }

  companion object {
    /**
     * Identifier under which the Settings instance is stored and looked up.
     */
    val ourKey: SettingsKey<Settings> = SettingsKey("js.type.hints")
  }
}

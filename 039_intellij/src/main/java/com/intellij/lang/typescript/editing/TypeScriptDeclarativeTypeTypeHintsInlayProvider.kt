/*
 * Supplies TypeScript type inlay hints, with a registry option choosing between service-only,
 * internal-only and service-then-internal modes. For hints from the service, it asks the
 * TypeScript service for quick info at the element and parses the display text. It turns the part
 * after the name into a type expression, parses that with JSTypeParser and renders the result in
 * presentable form. The language and dialect checks limit the provider to TypeScript.
 */
package com.intellij.lang.typescript.editing

import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.lang.Language
import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.JSLanguageDialect
import com.intellij.lang.javascript.editing.JSDeclarativeTypeHintsInlayProvider
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.types.JSTypeParser
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.documentation.TypeScriptServiceQuickInfoParser
import com.intellij.openapi.util.registry.Registry

internal class TypeScriptDeclarativeTypeTypeHintsInlayProvider : JSDeclarativeTypeHintsInlayProvider() {

  companion object {
    const val LANGUAGE_SERVICE_USAGE_KEY = "typescript.inlayTypeHints.languageServiceUsage"
    const val ONLY_INTERNAL_OPTION = "Only internal"
    const val ONLY_SERVICE_OPTION = "Only service"
  }

  override fun isLanguageSupported(language: Language): Boolean {
    return language is JSLanguageDialect && language.optionHolder.isTypeScript
  }

  override fun isSupportedDialect(dialectOfElement: DialectOptionHolder?): Boolean {
    return dialectOfElement != null && dialectOfElement.isTypeScript
  }

  override fun getLanguageServiceUsage(): LanguageServiceUsage {
    // An unrecognised option maps to null, which falls back to SERVICE_THEN_INTERNAL.
    return when (Registry.get(LANGUAGE_SERVICE_USAGE_KEY).selectedOption) {
             ONLY_INTERNAL_OPTION -> LanguageServiceUsage.ONLY_INTERNAL
             ONLY_SERVICE_OPTION -> LanguageServiceUsage.ONLY_SERVICE
             else -> null
           } ?: LanguageServiceUsage.SERVICE_THEN_INTERNAL
  }

  override fun getTypeFromService(
    element: JSElement,
    kind: HintFromServiceKind,
    serviceTimeoutMs: Long,
  ): String? {
    val compilerSettings = TypeScriptCompilerSettings.getSettings(element.project) ?: return null
    // No hint comes from the service when the project has no compiler settings or the service is
    // not in use.
    if (!compilerSettings.useService()) return null

    val file = element.containingFile?.virtualFile ?: return null
    if (file is VirtualFileWindow) return null // don't execute quickInfo for injections

    val service = TypeScriptService.getForFile(element.project, file) ?: return null

    // Quick info is requested for originalElement and its own file, waiting at most
    // serviceTimeoutMs; a null result or null display string ends here.
    val quickInfoResult = JSLanguageServiceUtil.awaitFuture(service.getQuickInfoAt(element.originalElement, element.originalElement.containingFile.virtualFile), serviceTimeoutMs)
    val quickInfo = quickInfoResult?.displayString ?: return null

    val parsedInfo = TypeScriptServiceQuickInfoParser.parseServiceTextAsInfo(quickInfo) ?: return null
    val restText = parsedInfo.myRestPart ?: return null
    // A field or variable hint needs a rest part starting with ": ", so ": number" leaves
    // "number". A return-type hint needs a function or method kind, and the rest text T becomes
    // "function T" so it parses as a function type. Any other combination gives no hint.
    val typeExpression = if (kind == HintFromServiceKind.FIELD_OR_VAR_TYPE && restText.startsWith(": ")) {
      restText.substring(2)
    }
    else if (kind == HintFromServiceKind.FUNCTION_RETURN_TYPE &&
             (parsedInfo.myKeywords.contains("function") ||
              parsedInfo.myKindPrefix.contains("function") ||
              parsedInfo.myKindPrefix.contains("method"))
    ) {
      "function $restText"
    }
    else return null

    val createdType = JSTypeParser.createTypeFromJSDoc(element.project, typeExpression, JSTypeSource.EMPTY) ?: return null
    // For a return-type hint, only the return type of a parsed function type is kept.
    var finalType = if (kind == HintFromServiceKind.FUNCTION_RETURN_TYPE) {
      (createdType as? JSFunctionType)?.returnType ?: return null
    }
    else createdType
    // A type rejected by isSuitableType yields an empty string, not null.
    if (!isSuitableType(finalType)) return ""
    return finalType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)
  }
}

/*
 * Supplies PSI references for JavaScript property, literal and destructuring-property elements.
 * For properties, registered reference providers are used unless implicit elements exist, with a
 * name reference as the fallback. For literals, the work runs inside a type-engine evaluation tied
 * to the hint target. Non-string literals are skipped. Provider references come first; otherwise
 * quoted text gets a fallback reference set. References are suppressed when injections exist, or
 * when they are all soft and symbol references or declarations exist.
 */
package com.intellij.javascript

import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.lang.javascript.flex.ActionScriptPsiExtensions
import com.intellij.lang.javascript.psi.JSDestructuringProperty
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSLiteralExpressionKind
import com.intellij.lang.javascript.psi.impl.JSDestructuringPropertyReference
import com.intellij.lang.javascript.psi.impl.JSLiteralTextReference
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl
import com.intellij.lang.javascript.psi.impl.JSPropertyNameReference
import com.intellij.lang.javascript.psi.impl.JSReferenceSet
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil
import com.intellij.model.psi.PsiSymbolReferenceService
import com.intellij.polySymbols.declarations.PolySymbolDeclarationProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceService
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry

class BackendJavaScriptReferenceSupport : JavaScriptReferenceSupport {
  override fun getReferences(element: JSPropertyImpl): Array<PsiReference> {
    // A null indexing-data result or a null implicit-element list both count as having no implicit
    // elements.
    val hasImplicitElements = !element.indexingData?.implicitElements.isNullOrEmpty()
    val nameIdentifier = element.nameIdentifier
    // Providers are consulted only when there are no implicit elements and there is a name
    // identifier; an empty provider result falls through to the name reference.
    if (!hasImplicitElements && nameIdentifier != null) {
      val referenceFromProviders: Array<PsiReference> = ReferenceProvidersRegistry.getReferencesFromProviders(element)
      if (!referenceFromProviders.isEmpty()) {
        return referenceFromProviders
      }
    }

    val name = element.name
    return if (name != null) {
      arrayOf(JSPropertyNameReference(element, name))
    }
    else {
      PsiReference.EMPTY_ARRAY
    }
  }

  override fun getReferences(element: JSLiteralExpression, hints: PsiReferenceService.Hints): Array<PsiReference> {
    // The resolution body runs as a lambda so the evaluation wrapper can scope it to
    // `hints.target`.
    return JSTypeEngineEvaluation.performReferenceResolutionToTargetAtLocation(element, hints.target) {
      doGetReferences(element, hints)
    }
  }

  private fun doGetReferences(element: JSLiteralExpression, hints: PsiReferenceService.Hints): Array<PsiReference> {
    val indexingData = element.getIndexingData()
    if (indexingData != null) {
      val implicitElements = indexingData.getImplicitElements()
      // Unlike properties, literals with implicit elements get no references at all, not even a
      // fallback.
      if (!implicitElements.isNullOrEmpty()) {
        return PsiReference.EMPTY_ARRAY
      }
    }

    val kind = element.getExpressionKind(false)
    // Numeric, boolean and null literals never carry references.
    if (kind.isNumeric() || kind.isBoolean() || kind === JSLiteralExpressionKind.NULL) {
      return PsiReference.EMPTY_ARRAY
    }

    val references: Array<PsiReference> =
      ReferenceProvidersRegistry.getReferencesFromProviders(element, hints)
    // The fallback applies only when providers gave nothing, the text is under 4096 characters, it
    // is not a template with arguments, and it is quoted.
    if (references.isEmpty() &&
        element.getTextLength() < 4096 &&
        kind !== JSLiteralExpressionKind.TEMPLATE_WITH_ARGS &&
        element.isQuotedLiteral()
    ) {
      // An ActionScript-specific set is preferred; when none is returned, the local set yields a
      // single `JSLiteralTextReference`.
      var s: JSReferenceSet? = ActionScriptPsiExtensions.getInstance().createStringLiteralReferenceSet(element)
      if (s == null) {
        s = JSStringLiteralValueReferenceSet(element)
      }
      // The whole element text, quotes included, is parsed from offset 0.
      s.update(element.getText(), 0)
      val refs = s.getReferences()
      if (!refs.isEmpty()) {
        var softRefsOnly = true
        for (ref in refs) {
          // A null entry counts as non-soft and ends the scan.
          if (ref?.isSoft() != true) {
            softRefsOnly = false
            break
          }
        }
        // `&&` binds tighter than `||`, so injections suppress the references even when a hard
        // reference exists. All-soft references are dropped only if symbol references or
        // declarations are present.
        if (softRefsOnly && (hasSymbolReferences(element) || hasSymbolDeclarations(element)) || hasInjections(element)) {
          return PsiReference.EMPTY_ARRAY
        }
        return refs
      }
    }

    // Provider references are also withheld whenever the literal hosts an injection.
    return if (references.isEmpty() || hasInjections(element)) PsiReference.EMPTY_ARRAY else references
  }

  private class JSStringLiteralValueReferenceSet(element: PsiElement) : JSReferenceSet(element) {
    override fun reparse(value: String, start: Int): Array<PsiReference> {
      return arrayOf(JSLiteralTextReference(this, value, start))
    }
  }

  override fun getReference(element: JSDestructuringProperty): JSDestructuringPropertyReference? {
    // A reference is created only when the parent is a destructuring construct; the nullable cast
    // lets a missing parent pass through to the check.
    return if (JSDestructuringUtil.isDestructuring(element.getParent() as PsiElement?)
    ) JSDestructuringPropertyReference(element) else null
  }

  private fun hasInjections(element: JSLiteralExpression): Boolean {
    var result = false

    // Any enumerated injected file sets the flag; the callback arguments are ignored.
    InjectedLanguageManager.getInstance(element.getProject())
      .enumerate(element) { _, _ -> result = true }

    return result
  }

  /**
   * True when any poly-symbol declaration is found on the literal.
   */
  private fun hasSymbolDeclarations(element: JSLiteralExpression): Boolean {
    return !PolySymbolDeclarationProvider.getAllDeclarations(element, -1).isEmpty()
  }

  private fun hasSymbolReferences(element: JSLiteralExpression): Boolean {
    return !PsiSymbolReferenceService.getService().getReferences(element).isEmpty()
  }
}

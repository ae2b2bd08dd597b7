/*
 * Renders TSSymbol completion items, doing the work that item creation leaves for later. It runs
 * the element's own rendering first, then sets the icon and stores insert-handler hints for
 * function declarations. Last, it asks the symbol for its type text and shows it with the package
 * location through the base renderer.
 */
package com.intellij.lang.javascript.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupElementRenderer
import com.intellij.javascript.types.TSSymbol
import com.intellij.javascript.types.impl.TSSymbolImpl
import com.intellij.lang.javascript.completion.JSLookupUtilImpl.JSLookupElementFunctionData
import com.intellij.lang.javascript.completion.JSLookupUtilImpl.POSSIBLE_FUNCTION_DATA_KEY
import com.intellij.lang.javascript.completion.JSLookupUtilImpl.SEVERAL_DEFINITIONS_ICON
import com.intellij.lang.javascript.completion.JSLookupUtilImpl.TypeAndTail
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils
import com.intellij.lang.typescript.compiler.OutdatedTypeCheckerIdException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.psi.PsiElement

internal class TSSymbolExpensiveRenderer(private val baseRenderer: JSLookupElementRenderer,
                                         private val symbol: TSSymbol,
                                         private val psiDeclarations: List<PsiElement>) : LookupElementRenderer<LookupElement>() {
  override fun renderElement(element: LookupElement, presentation: LookupElementPresentation) {
    element.renderElement(presentation)

    // This is null when there are zero or several declarations. Insert-handler keys and the
    // location are then skipped, and so is the icon unless there are several declarations.
    val psiDeclaration = psiDeclarations.singleOrNull()
    putInsertHandlerKeys(element, psiDeclaration)
    // With two or more declarations the shared several-definitions icon is used. A null icon
    // leaves whatever element.renderElement set.
    val lookupElementIcon = if (psiDeclarations.size > 1) SEVERAL_DEFINITIONS_ICON else JSLookupUtilImpl.getLookupElementIcon(psiDeclaration)
    if (lookupElementIcon != null) {
      presentation.icon = lookupElementIcon
    }
    computeTypeAndTail(psiDeclaration)?.let {
      JSLookupElementRenderer.renderTypeAndTail(baseRenderer, presentation, it, psiDeclaration, false)
    }
  }

  private fun putInsertHandlerKeys(element: LookupElement, psiDeclaration: PsiElement?) {
    val function = psiDeclaration as? JSFunction ?: return

    // Maps the function kind to a forced-completion mode. NOT_FUNCTION yields null, so no key is
    // stored.
    when (JSLookupElementInfo.calcFunctionType(function)) {
      JSLookupElementInfo.FunctionType.FUNCTION -> JSInsertHandler.ForcedCompleteFunctionType.WITH_PARAMETERS
      JSLookupElementInfo.FunctionType.FUNCTION_NO_ARGS -> JSInsertHandler.ForcedCompleteFunctionType.EMPTY_PARAMETERS
      JSLookupElementInfo.FunctionType.NOT_FUNCTION -> null
    }?.let {
      element.putUserData(JSInsertHandler.FORCED_COMPLETE_FUNCTION, it)
    }

    // The possible-function data is stored only when getPossibleFunction finds one, with both
    // flags false.
    JSPsiImplUtils.getPossibleFunction(function)?.let {
      val possibleFunctionData = JSLookupElementFunctionData(it, false, false)
      element.putUserData(POSSIBLE_FUNCTION_DATA_KEY, possibleFunctionData)
    }
  }

  private fun computeTypeAndTail(psiDeclaration: PsiElement?): TypeAndTail? {
    // Without type text, neither the type nor the location is rendered.
    val typeText = fetchTypeText() ?: return null
    val location = psiDeclaration?.let { JSLookupUtilImpl.getPackageLocationString(it) }
    return TypeAndTail(typeText, null, location)
  }

  private fun fetchTypeText(): String? {
    // Only TSSymbolImpl provides type text; any other TSSymbol implementation yields null.
    return try {
      (symbol as? TSSymbolImpl)?.getTypeText()
    }
    catch (e: OutdatedTypeCheckerIdException) {
      Logger.getInstance(TSSymbolExpensiveRenderer::class.java).warn("Failed to fetch type text for symbol: ${symbol.escapedName}", e)
      null
    }
  }
}

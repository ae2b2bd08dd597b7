/*
 * Renders a TypeScript completion item from a compiler symbol and the PSI declarations found for
 * it. renderElement first lets the element render itself, then picks one representative
 * declaration, stores insert-handler hints on the element, chooses an icon, and fills in type,
 * tail and location text. The type text is read from the symbol inside softTscReadAction. When
 * there are several declarations and exactly one implementation among them, the last call
 * signature of the symbol's object type is formatted. Otherwise the symbol's type text is split on
 * its arrow.
 */
package com.intellij.lang.javascript.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupElementRenderer
import com.intellij.javascript.types.TSObjectType
import com.intellij.javascript.types.TSSymbol
import com.intellij.javascript.types.TSTypeFormatFlags
import com.intellij.javascript.types.impl.TSSymbolImpl
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils
import com.intellij.lang.typescript.compiler.softTscReadAction
import com.intellij.psi.PsiElement

/**
 * psiDeclarations may hold several overload signatures of one symbol; the renderer only reads this
 * list and never changes it.
 */
internal class TSSymbolExpensiveRenderer(private val baseRenderer: JSLookupElementRenderer, private val symbol: TSSymbol, private val psiDeclarations: List<PsiElement>) : LookupElementRenderer<LookupElement>() {
  override fun renderElement(element: LookupElement, presentation: LookupElementPresentation) {
    element.renderElement(presentation)

    // Null when the list is empty or when more than one declaration is a non-overload, so later
    // steps must accept a missing item.
    val psiDeclarationItem = psiDeclarations.singleOrNotOverload()

    putInsertHandlerKeys(element, psiDeclarationItem)

    val icon =
      if (psiDeclarations.size > 1)
        JSLookupUtilImpl.SEVERAL_DEFINITIONS_ICON
      else
        JSLookupUtilImpl.getLookupElementIcon(psiDeclarationItem)

    // A null icon leaves whatever icon element.renderElement already set.
    if (null != icon) {
      presentation.setIcon(icon)
    }

    val typeAndTail = computeTypeAndTail()

    JSLookupElementRenderer.renderTypeAndTail(baseRenderer, presentation, typeAndTail, psiDeclarationItem, false)
  }

  private fun putInsertHandlerKeys(element: LookupElement, psiElement: PsiElement?) {
    // Without a single function item, every declaration must resolve to a function. For example,
    // overloads with 0 and 2 parameters give a maximum of 2, which yields FUNCTION and then
    // WITH_PARAMETERS.
    val functionType = if (psiElement is JSFunction) {
      JSLookupElementInfo.calcFunctionType(psiElement)
    } else if (psiDeclarations.isEmpty()) {
      // With no declarations at all, neither user-data key is stored.
      return
    } else {
      // any declaration that is not a function leaves the element without insert handler keys
      val functions: List<JSFunction> = psiDeclarations.map { JSPsiImplUtils.getPossibleFunction(it) ?: return }

      val maxParametersCount = functions.maxOfOrNull {
        it.parameterList?.parameters?.size ?: 0
      } ?: 0

      // A lone getter counts as NOT_FUNCTION, so no forced completion type is stored for it.
      if (functions.size == 1 && functions[0].isGetProperty)
        JSLookupElementInfo.FunctionType.NOT_FUNCTION
      else if (maxParametersCount == 0)
        JSLookupElementInfo.FunctionType.FUNCTION_NO_ARGS
      else
        JSLookupElementInfo.FunctionType.FUNCTION
    }

    val forcedFunctionType = when (functionType) {
      JSLookupElementInfo.FunctionType.FUNCTION -> JSInsertHandler.ForcedCompleteFunctionType.WITH_PARAMETERS
      JSLookupElementInfo.FunctionType.FUNCTION_NO_ARGS -> JSInsertHandler.ForcedCompleteFunctionType.EMPTY_PARAMETERS
      JSLookupElementInfo.FunctionType.NOT_FUNCTION -> null
    }

    if (null != forcedFunctionType) {
      element.putUserData(JSInsertHandler.FORCED_COMPLETE_FUNCTION, forcedFunctionType)
    }

    // The function-data key depends only on the representative item. A getter stores null in place
    // of the function.
    val possibleFunction = JSPsiImplUtils.getPossibleFunction(psiElement) ?: return
    element.putUserData(JSLookupUtilImpl.POSSIBLE_FUNCTION_DATA_KEY,
                        JSLookupUtilImpl.JSLookupElementFunctionData(
                          if (possibleFunction.isGetProperty) null else possibleFunction, false, false))
  }

  private fun computeTypeAndTail(): JSLookupUtilImpl.TypeAndTail {
    // This uses plain singleOrNull, so an overload set gets its location string only through the
    // implementation item.
    val psiDeclarationItem = psiDeclarations.singleOrNull()

    val allFunctions = psiDeclarations.all { it is TypeScriptFunction }

    // An implementation item is found only when every declaration is a TypeScriptFunction and
    // exactly one of them is not an overload declaration.
    val psiDeclarationImplementationItem = if (allFunctions) // look for actual implementation signature
      psiDeclarations.singleOrNull { it is TypeScriptFunction && !it.isOverloadDeclaration }
    else null

    val typeAndTail =
      softTscReadAction {
        // A single declaration, or overloads with no unique implementation, fall back to the
        // symbol's type text.
        val signature = if (psiDeclarations.size > 1 && psiDeclarationImplementationItem != null) {
          val type = symbol.type
          (type as? TSObjectType)?.callSignatures?.last()
        }
        else null

        if (signature == null) {
          fetchTypeAndTail()
        }
        else {
          val returnType = signature.resolvedReturnType?.getTypeText(TSTypeFormatFlags.none)

          // Parameters are joined with ", ". For example, a: string and an untyped b give "(a:
          // string, b)", while the return type text becomes the type column.
          val parameters = signature.parameters.joinToString { parameter ->
            val resolvedType = parameter.type
            val typeText = resolvedType?.getTypeText(TSTypeFormatFlags.none)

            parameter.escapedName + (typeText?.let { ": $it" } ?: "")
          }
          JSLookupUtilImpl.TypeAndTail(returnType, "($parameters)", null)
        }
      }

    // The result of the read action is nullable, so each field is read null-safely.
    return JSLookupUtilImpl.TypeAndTail(typeAndTail?.typeText, typeAndTail?.tailText,
                                        (psiDeclarationItem ?: psiDeclarationImplementationItem)?.let { JSLookupUtilImpl.getPackageLocationString(it) })
  }

  private fun fetchTypeAndTail(): JSLookupUtilImpl.TypeAndTail {
    val tscTypeText = (symbol as? TSSymbolImpl)?.typeText

    val lastOneWithTypeInformation = tscTypeText

    // For example, "(x: number) => string" splits at the first arrow into tail "(x: number)" and
    // return text "string". Text without an arrow becomes the return text, with a null tail.
    var (tailText, returnTypeText) = if (lastOneWithTypeInformation != null) {
      val parts = lastOneWithTypeInformation.split("=>", limit = 2).map { it.trim() }
      if (parts.size == 2) parts else listOf(null, lastOneWithTypeInformation)
    }
    else {
      listOf<String?>(null, null)
    }

    return JSLookupUtilImpl.TypeAndTail(returnTypeText, tailText, null)
  }
}

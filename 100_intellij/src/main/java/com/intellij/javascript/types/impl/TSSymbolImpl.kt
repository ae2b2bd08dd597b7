/*
 * Wraps a compiler-service Symbol for one project and exposes its name, its optional and transient
 * flags, its PSI declarations, its converted type and its type text. Type queries go through the
 * symbol's ideTypeCheckerContext and its typeEvaluationSupport. Mapping declarations to PSI and
 * converting types go through the project's TypeScriptCompilerTypeConverter service. getType also
 * reports every conversion attempt to the application-level statistics collector.
 */
package com.intellij.javascript.types.impl

import com.intellij.javascript.types.TSSymbol
import com.intellij.javascript.types.TSType
import com.intellij.lang.typescript.tsc.TypeScriptCompilerServiceStatisticsCollector
import com.intellij.lang.typescript.tsc.TypeScriptCompilerTypeConverter
import com.intellij.lang.typescript.tsc.gen.Symbol
import com.intellij.lang.typescript.tsc.gen.SymbolFlagsValues
import com.intellij.lang.typescript.tsc.gen.TypeFormatFlagsValues
import com.intellij.lang.typescript.tsc.gen.ideTypeCheckerContext
import com.intellij.lang.typescript.tsc.gen.intersects
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.util.application

internal class TSSymbolImpl(internal val tscSymbol: Symbol, private val project: Project) : TSSymbol {
  override val escapedName: String
    get() = tscSymbol.escapedName

  /**
   * True when the optional bit is set in the symbol's flags. isTransient works the same way with
   * the transient bit.
   */
  val isOptional: Boolean
    get() = SymbolFlagsValues.optional.intersects(tscSymbol.flags)

  val isTransient: Boolean
    get() = SymbolFlagsValues.transient.intersects(tscSymbol.flags)

  override fun findPsiDeclarations(): List<PsiElement> {
    // A null declarations list gives an empty result. Declarations the converter cannot map to PSI
    // are dropped, so the result can be shorter than the declarations list.
    return tscSymbol.declarations?.mapNotNull { project.service<TypeScriptCompilerTypeConverter>().findPsiElement(it, null) } ?: emptyList()
  }

  override fun getType(): TSType? {
    // When the symbol has no evaluated type, this returns null before any conversion or statistics
    // call.
    val tscType = tscSymbol.ideTypeCheckerContext.typeEvaluationSupport.getSymbolType(tscSymbol) ?: return null
    val tsType = project.service<TypeScriptCompilerTypeConverter>().toTSType(tscType)
    // Records the type's flags and whether conversion succeeded, so failed conversions are counted
    // as well.
    application.service<TypeScriptCompilerServiceStatisticsCollector>().typeConverted(tscType.flags, tsType != null)
    return tsType
  }

  fun getTypeText(): String? {
    // full, untruncated text, keeping aliases declared outside the current scope
    val flags = TypeFormatFlagsValues.noTruncation or TypeFormatFlagsValues.useAliasDefinedOutsideCurrentScope or TypeFormatFlagsValues.allowUniqueESSymbolType
    return tscSymbol.ideTypeCheckerContext.typeEvaluationSupport.getTypeText(tscSymbol, flags)
  }
}

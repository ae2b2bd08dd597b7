/*
 * Models a JavaScript type that refers to a symbol exported from a module and replaces itself with
 * that symbol's declared type when it can be resolved. Substitution builds a file or module export
 * location from the module string and passes it to JSSymbolResolver, then reads the type from the
 * resolved element. Type text uses the substituted type when it differs from this one. Otherwise
 * it falls back to the bare symbol name or an import('module').symbol expression.
 */
package com.intellij.javascript.web.webTypes.js

import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeOwner
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext
import com.intellij.lang.javascript.psi.JSTypeTextBuilder
import com.intellij.lang.javascript.psi.ecma6.JSTypedEntity
import com.intellij.lang.javascript.psi.types.JSCodeBasedType
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext
import com.intellij.webSymbols.webTypes.WebTypesSymbol.FileExport
import com.intellij.webSymbols.webTypes.WebTypesSymbol.ModuleExport

class JSModuleSymbolRefType(source: JSTypeSource, val symbol: String, val module: String) : JSSimpleTypeBaseImpl(source), JSCodeBasedType {

  override fun copyWithNewSource(newSource: JSTypeSource): JSType {
    return JSModuleSymbolRefType(newSource, symbol, module)
  }

  override fun hashCodeImpl(): Int {
    // Combines the same two fields that equality compares, so equivalent references hash alike.
    return symbol.hashCode()  * 31 + module.hashCode()
  }

  override fun isEquivalentToWithSameClass(rawType: JSType, context: ProcessingContext?, allowResolve: Boolean): Boolean {
    return rawType is JSModuleSymbolRefType && symbol == rawType.symbol && module == rawType.module
  }

  override fun buildTypeTextImpl(format: JSType.TypeTextFormat, builder: JSTypeTextBuilder) {
    if (format != JSType.TypeTextFormat.SIMPLE) {
      // The comparison with this stops an unresolved reference from calling buildTypeText on
      // itself again.
      substitute().takeIf { it != this }?.let {
        return it.buildTypeText(format, builder)
      }
      if (format == JSType.TypeTextFormat.PRESENTABLE) {
        builder.append(symbol)
        return
      }
    }
    // Used for SIMPLE format and for unresolved non-presentable formats, e.g. module ./foo and
    // symbol Bar give import('./foo').Bar.
    builder.append("import('").append(module).append("').").append(symbol)
  }

  override fun substituteImpl(context: JSTypeSubstitutionContext): JSType {
    // Without a source element, a resolved element or a typed resolved element, the type
    // substitutes to itself.
    return sourceElement?.let { element ->
      val files = listOf(element.containingFile.virtualFile)
      // A module starting with ./ becomes a file export resolved against the containing file, and
      // any other string becomes a module-name export.
      val location = if (module.startsWith("./")) FileExport(module, symbol, files) else ModuleExport(module, symbol)
      JSSymbolResolver.resolveSymbol(location, element.project, files).value?.let {
        when (it) {
          is JSTypedEntity -> it.jsType
          is JSTypeOwner -> it.jsType
          else -> null
          }
        }
      }
      ?: this
  }

}

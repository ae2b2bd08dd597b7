/*
 * Turns a web-types source entry into a symbol location. A file and offset pair becomes a
 * FileOffset. A module and symbol pair becomes a FileExport when the module path starts with "./",
 * and a ModuleExport otherwise. A missing file, offset or symbol gives null, and so does any other
 * kind of source.
 */
package com.intellij.javascript.web.webTypes.nodejs

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.webSymbols.webTypes.WebTypesSymbol.FileExport
import com.intellij.webSymbols.webTypes.WebTypesSymbol.FileOffset
import com.intellij.webSymbols.webTypes.WebTypesSymbol.Location
import com.intellij.webSymbols.webTypes.WebTypesSymbol.ModuleExport
import com.intellij.webSymbols.webTypes.json.SourceBase
import com.intellij.webSymbols.webTypes.json.SourceFileOffset
import com.intellij.webSymbols.webTypes.json.SourceSymbol

object PackageJsonSourceLocationResolver {

  fun getSymbolLocation(source: SourceBase, defaultModuleName: String, context: List<VirtualFile>): Location? =
    when (source) {
      is SourceFileOffset -> {
        source.file?.let { file ->
          source.offset?.let { offset ->
            FileOffset(file, offset, context)
          }
        }
      }
      is SourceSymbol -> {
        (source.module ?: defaultModuleName).let { module ->
          source.symbol?.let { symbol ->
            if (module.startsWith("./"))
              // Only relative "./" module paths get the context files; package module names are
              // resolved without them.
              FileExport(module, symbol, context)
            else ModuleExport(module, symbol)
          }
        }
      }
      else -> null
    }

}

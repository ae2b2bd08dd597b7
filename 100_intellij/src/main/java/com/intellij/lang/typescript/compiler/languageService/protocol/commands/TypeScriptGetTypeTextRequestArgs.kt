/*
 * Carries the arguments for asking a type checker for a symbol's type text, and compares instances
 * by project id, type checker id, symbol id and optional flags.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject
import com.intellij.lang.typescript.tsc.gen.TypeScriptServerTypeCheckerContext

internal class TypeScriptGetTypeTextRequestArgs(typeCheckerContext: TypeScriptServerTypeCheckerContext,
                                                val symbolId: Int,
                                                val flags: Int? = null,
) : TypeScriptCheckerContextRequestArgs(typeCheckerContext), JSLanguageServiceObject {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Needs the exact same runtime class, so a subclass instance never equals an instance of this
    // class.
    if (other == null || javaClass != other.javaClass) return false

    other as TypeScriptGetTypeTextRequestArgs

    if (ideProjectId != other.ideProjectId) return false
    if (ideTypeCheckerId != other.ideTypeCheckerId) return false
    if (symbolId != other.symbolId) return false
    if (flags != other.flags) return false

    return true
  }

  override fun hashCode(): Int {
    // Hashes the same four fields that equals compares, each step multiplying by 31; a null flags
    // adds 0, so equal objects hash alike.
    var result = ideProjectId
    result = 31 * result + ideTypeCheckerId
    result = 31 * result + symbolId
    result = 31 * result + (flags?.hashCode() ?: 0)
    return result
  }
}

// Stand-in for the host: the service that picks the element type of a block statement for a language and its async
// and generator context; every key gets the program's one block statement type.
package com.intellij.lang.javascript.types

import com.intellij.lang.Language
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.psi.tree.IElementType

interface JSBlockStatementElementTypeFactory {
  data class JSBlockStatementElementTypeKey(val language: Language, val isAsync: Boolean, val isGenerator: Boolean)

  companion object {
    fun getBlockStatementElementType(key: JSBlockStatementElementTypeKey): IElementType = JSElementTypes.BLOCK_STATEMENT
  }
}

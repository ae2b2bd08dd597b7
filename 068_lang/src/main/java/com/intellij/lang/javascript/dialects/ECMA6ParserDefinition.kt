/*
 * Parser definition for ECMAScript 6 that keeps the base JavaScript parsing and only swaps in a
 * file node type built for the ECMA_SCRIPT_6 dialect.
 */
package com.intellij.lang.javascript.dialects

import com.intellij.lang.javascript.BasicJavaScriptFileElementTypeFactory
import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.lang.javascript.JavascriptParserDefinition
import com.intellij.psi.tree.IFileElementType

open class ECMA6ParserDefinition: JavascriptParserDefinition() {
  override fun getFileNodeType(): IFileElementType = ECMA6_FILE

  private companion object {
    /**
     * Built on first access and then shared by every instance.
     */
    val ECMA6_FILE: IFileElementType by lazy { BasicJavaScriptFileElementTypeFactory.create(JavaScriptSupportLoader.ECMA_SCRIPT_6) }
  }
}

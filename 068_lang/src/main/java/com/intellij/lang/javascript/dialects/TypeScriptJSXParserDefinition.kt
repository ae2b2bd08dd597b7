/*
 * Parser definition for .tsx files. The lexer is configured with the option holder that
 * TypeScriptJSXLanguageDialect exposes, parsing goes through the TypeScript parser bound to
 * TYPESCRIPT_JSX, and the file root uses a TSX-specific node type.
 */
package com.intellij.lang.javascript.dialects

import com.intellij.lang.PsiBuilder
import com.intellij.lang.javascript.BasicJavaScriptFileElementTypeFactory
import com.intellij.lang.javascript.JSFlexAdapter
import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.lang.javascript.JavascriptParserDefinition
import com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptParser
import com.intellij.lang.javascript.parsing.JavaScriptParser
import com.intellij.lexer.Lexer
import com.intellij.openapi.project.Project
import com.intellij.psi.tree.IFileElementType

class TypeScriptJSXParserDefinition : JavascriptParserDefinition() {
  /**
   * Creates a new lexer on each call; project may be null and is not read.
   */
  override fun createLexer(project: Project?): Lexer = JSFlexAdapter(TypeScriptJSXLanguageDialect.DIALECT_OPTION_HOLDER)
  override fun getFileNodeType(): IFileElementType = TSX_FILE

  override fun createJSParser(builder: PsiBuilder): JavaScriptParser<*, *, *, *> {
    return TypeScriptParser(JavaScriptSupportLoader.TYPESCRIPT_JSX, builder)
  }

  private companion object {
    /**
     * Built on first access and then shared by all instances.
     */
    val TSX_FILE: IFileElementType by lazy { BasicJavaScriptFileElementTypeFactory.create(JavaScriptSupportLoader.TYPESCRIPT_JSX) }
  }
}

/*
 * Adapts the JavaScript parser definition to TypeScript by overriding three hooks: the lexer,
 * built from the TypeScript dialect's options, the node type of the file root, and the parser that
 * createJSParser hands back.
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

/**
 * TypeScript files: the TypeScript dialect's lexer and TypeScriptParser, under a root of the TypeScript language.
 */
class TypeScriptParserDefinition : JavascriptParserDefinition() {
  /**
   * The project argument is not used: the lexer depends only on the dialect options.
   */
  override fun createLexer(project: Project?): Lexer = JSFlexAdapter(TypeScriptLanguageDialect.DIALECT_OPTION_HOLDER)
  override fun getFileNodeType(): IFileElementType = TS_FILE

  override fun createJSParser(builder: PsiBuilder): JavaScriptParser<*, *, *, *> {
    // The parser gets the TypeScript language as well as the builder.
    return TypeScriptParser(JavaScriptSupportLoader.TYPESCRIPT, builder)
  }

  private companion object {
    /**
     * Built lazily on first access and then shared by every instance through the companion, so all
     * TypeScript files get this one root type.
     */
    val TS_FILE: IFileElementType by lazy { BasicJavaScriptFileElementTypeFactory.create(JavaScriptSupportLoader.TYPESCRIPT) }
  }
}

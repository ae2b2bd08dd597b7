/*
 * Connects JavaScript to the platform's parsing pipeline. A JSX-capable lexer feeds a parser that
 * builds the tree under the JS file element type. A lazily fetched element factory service creates
 * the PSI files, elements and composite nodes. Subclasses can change the parser by overriding
 * createJSParser, which the PsiParser lambda calls on each parse.
 */
package com.intellij.lang.javascript

import com.intellij.lang.ASTFactory
import com.intellij.lang.ASTNode
import com.intellij.lang.LanguageUtil
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.lang.javascript.ecmascript6.parsing.jsx.JSXParser
import com.intellij.lang.javascript.parsing.JavaScriptParser
import com.intellij.lexer.Lexer
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.impl.source.tree.CompositeElement
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

open class JavascriptParserDefinition: ASTFactory(), ParserDefinition {
  override fun createLexer(project: Project?): Lexer = JSFlexAdapter(DialectOptionHolder.JS_WITH_JSX)

  override fun getFileNodeType(): IFileElementType = JSFileElementTypes.FILE
  override fun getWhitespaceTokens(): TokenSet = JSTokenTypes.PARSER_WHITE_SPACE_TOKENS
  override fun getCommentTokens(): TokenSet = JSTokenTypes.COMMENTS
  override fun getStringLiteralElements(): TokenSet = JSTokenTypes.STRING_LITERALS

  /**
   * parseJS consumes the builder's tokens under root; treeBuilt is read afterwards because only
   * then is the tree complete.
   */
  override fun createParser(project: Project?): PsiParser = PsiParser {root, builder ->
    createJSParser(builder).parseJS(root)
    builder.treeBuilt
  }

  open fun createJSParser(builder: PsiBuilder): JavaScriptParser<*, *, *, *> {
    return JSXParser(JavaScriptSupportLoader.ECMA_SCRIPT_6, builder)
  }

  override fun createFile(viewProvider: FileViewProvider): PsiFile {
    // The language is taken from the file element type, so created files carry the language of
    // JSFileElementTypes.FILE.
    val language = fileNodeType.language
    return elementFactory.createFile(viewProvider, language)
  }

  /**
   * A whitespace, backquote or XML left brace on the left needs no space. Otherwise a fresh lexer
   * decides whether the two tokens can be written together.
   */
  override fun spaceExistenceTypeBetweenTokens(left: ASTNode, right: ASTNode): ParserDefinition.SpaceRequirements {
    if (left is PsiWhiteSpace) {
      return ParserDefinition.SpaceRequirements.MAY
    }
    if (left.elementType == JSTokenTypes.BACKQUOTE) {
      return ParserDefinition.SpaceRequirements.MAY
    }
    if (left.elementType == JSTokenTypes.XML_LBRACE) {
      return ParserDefinition.SpaceRequirements.MAY
    }
    // left.psi may be null, giving a null project, which createLexer in this class does not use.
    val lexer = createLexer(left.psi?.project)
    return LanguageUtil.canStickTokensTogetherByLexer(left, right, lexer)
  }

  override fun createElement(node: ASTNode): PsiElement {
    return elementFactory.createElement(node)
  }

  override fun createComposite(type: IElementType): CompositeElement? {
    return elementFactory.createComposite(type)
  }

  /**
   * The service is looked up on first use and then cached for the life of this definition.
   */
  private val elementFactory: BasicJavaScriptElementFactory by lazy {
    service<BasicJavaScriptElementFactory>()
  }
}

/*
 * Tells the IntelliJ platform how to turn Liquid text into a PSI tree: a Liquid lexer produces
 * tokens, a Liquid parser builds an AST under the Liquid file node type, and the generated factory
 * wraps each AST node in a PSI element.
 */
package com.intellij.lang.liquid.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lang.liquid.psi.tree.LiquidElementTypes;
import com.intellij.lang.liquid.psi.tree.LiquidElementTypesGenerated;
import com.intellij.lang.liquid.psi.tree.LiquidTokenSets;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

public class LiquidParserDefinition implements ParserDefinition {
  /**
   * Returns a fresh lexer on each call, so no lexer state is shared.
   */
  public @NotNull Lexer createLexer(Project project) {
    return new LiquidLexerAdapter();
  }

  public PsiParser createParser(Project project) {
    return new LiquidBnfParser();
  }

  public IFileElementType getFileNodeType() {
    return LiquidElementTypes.LIQUID_FILE;
  }

  /**
   * The platform's parser builder skips these tokens like whitespace, so grammar rules never see
   * comments.
   */
  public @NotNull TokenSet getCommentTokens() {
    return LiquidTokenSets.PARSER_COMMENTS;
  }

  public @NotNull TokenSet getStringLiteralElements() {
    return LiquidTokenSets.LITERALS;
  }

  /**
   * The generated factory picks the PSI class from the node's element type.
   */
  public @NotNull PsiElement createElement(ASTNode astNode) {
    return LiquidElementTypesGenerated.Factory.createElement(astNode);
  }

  @Override
  public PsiFile createFile(FileViewProvider fileViewProvider) {
    return new LiquidPsiFile(fileViewProvider);
  }
}

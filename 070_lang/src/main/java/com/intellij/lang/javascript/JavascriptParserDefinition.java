/*
 * Wires the ECMAScript 6 lexer, the JavaScript token sets and JSParser into the platform's parser
 * definition. createFile and createElement build nothing and throw IllegalStateException.
 * spaceExistenceTypeBetweenTokens decides whether two adjacent tokens may touch by lexing them
 * with a fresh lexer.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageUtil;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

public class JavascriptParserDefinition implements ParserDefinition {
  @Override
  @NotNull
  public Lexer createLexer(Project project) {
    // Returns a new lexer on every call, so callers never share lexer state.
    return new JSFlexAdapter(DialectOptionHolder.ECMA_6);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return JSFileElementTypes.FILE;
  }

  @Override
  @NotNull
  public TokenSet getWhitespaceTokens() {
    return JSTokenTypes.PARSER_WHITE_SPACE_TOKENS;
  }

  @Override
  @NotNull
  public TokenSet getCommentTokens() {
    return JSTokenTypes.COMMENTS;
  }

  @Override
  @NotNull
  public TokenSet getStringLiteralElements() {
    return JSTokenTypes.STRING_LITERALS;
  }

  @Override
  @NotNull
  public PsiParser createParser(Project project) {
    return new JSParser();
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    throw new IllegalStateException();
  }

  @Override
  public SpaceRequirements spaceExistenceTypeBetweenTokens(final ASTNode left, final ASTNode right) {
    // Whitespace or a template backquote on the left is allowed next to any right token without
    // further checks.
    if (left instanceof PsiWhiteSpace) {
      return SpaceRequirements.MAY;
    }
    if (left.getElementType() == JSTokenTypes.BACKQUOTE) return SpaceRequirements.MAY;

    // createLexer never reads its project argument, so null is passed here. LanguageUtil lexes the
    // joined text of both tokens to judge whether they would still split the same way.
    Lexer lexer = this.createLexer(null);
    return LanguageUtil.canStickTokensTogetherByLexer(left, right, lexer);
  }

  @Override
  @NotNull
  public PsiElement createElement(ASTNode node) {
    throw new IllegalStateException();
  }
}

/*
 * Supplies the Slim lexer, parser, token sets and PSI factories. The file node type and the
 * container types given to the parser come from the first registered outer language provider. The
 * lexer here always uses the DEFAULT language level, and SLIM_TAG nodes become SlimTagImpl while
 * all others become generic wrappers.
 */
package org.jetbrains.plugins.slim;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.slim.lexer.SlimLexer;
import org.jetbrains.plugins.slim.parser.SlimParser;
import org.jetbrains.plugins.slim.psi.SlimElementTypes;
import org.jetbrains.plugins.slim.psi.SlimLanguageLevel;
import org.jetbrains.plugins.slim.psi.SlimTokenTypes;
import org.jetbrains.plugins.slim.psi.impl.SlimFileImpl;
import org.jetbrains.plugins.slim.psi.impl.SlimTagImpl;

/**
 * Lexes and parses Slim markup; the file node type and the statement containers come from the
 * outer language provider that the descriptor registers.
 */
public class SlimParserDefinition implements ParserDefinition {
  private static final ExtensionPointName<SlimOuterLanguageProvider> OUTER_LANGUAGE_PROVIDER =
    ExtensionPointName.create("org.jetbrains.plugins.slim.outerLanguageProvider");

  /**
   * Takes the first extension in registration order; with none registered, get(0) throws
   * IndexOutOfBoundsException, so a provider must be present before any parsing.
   */
  private static SlimOuterLanguageProvider getOuterLanguageProvider() {
    return OUTER_LANGUAGE_PROVIDER.getExtensionList().get(0);
  }

  @NotNull
  @Override
  public Lexer createLexer(Project project) {
    // SLIM_1_3 is never chosen here, so files lexed through this definition follow the current
    // syntax.
    return new SlimLexer(SlimLanguageLevel.DEFAULT, false);
  }

  @NotNull
  @Override
  public PsiParser createParser(Project project) {
    // The container types are fetched each time a parser is created, so the provider is asked
    // again on every call.
    return new SlimParser(getOuterLanguageProvider().getContainerElementTypes());
  }

  @NotNull
  @Override
  public IFileElementType getFileNodeType() {
    return getOuterLanguageProvider().getFileElementType();
  }

  @NotNull
  @Override
  public TokenSet getWhitespaceTokens() {
    // Only WHITESPACE is treated as whitespace; no token counts as a comment, and STRING_LITERAL
    // is the only string element.
    return TokenSet.create(SlimTokenTypes.WHITESPACE);
  }

  @NotNull
  @Override
  public TokenSet getCommentTokens() {
    return TokenSet.EMPTY;
  }

  @NotNull
  @Override
  public TokenSet getStringLiteralElements() {
    return TokenSet.create(SlimTokenTypes.STRING_LITERAL);
  }

  @NotNull
  @Override
  public PsiElement createElement(ASTNode node) {
    return node.getElementType() == SlimElementTypes.SLIM_TAG ? new SlimTagImpl() : new ASTWrapperPsiElement(node);
  }

  @NotNull
  @Override
  public PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new SlimFileImpl(viewProvider);
  }
}

// Stand-in for the host: what the host needs to turn a language's text into PSI.
package com.intellij.lang;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

public interface ParserDefinition {
  @NotNull Lexer createLexer(Project project);

  PsiParser createParser(Project project);

  IFileElementType getFileNodeType();

  /** Tokens the parser never sees: they are kept in the tree between the nodes. */
  default @NotNull TokenSet getWhitespaceTokens() {
    return TokenSet.create(TokenType.WHITE_SPACE);
  }

  @NotNull TokenSet getCommentTokens();

  default @NotNull TokenSet getStringLiteralElements() {
    return TokenSet.EMPTY;
  }

  @NotNull PsiElement createElement(ASTNode node);

  PsiFile createFile(FileViewProvider viewProvider);

  default SpaceRequirements spaceExistenceTypeBetweenTokens(ASTNode left, ASTNode right) {
    return SpaceRequirements.MAY;
  }

  enum SpaceRequirements { MAY, MUST, MUST_NOT, MUST_LINE_BREAK }
}

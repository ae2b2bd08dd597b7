// Stand-in for the host: the JSON parser definition; its files are read straight from their text (see JsonFileImpl), with
// no lexer, parser or AST of their own.
package com.intellij.json;

import com.intellij.json.psi.impl.JsonFileImpl;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

public class JsonParserDefinition implements ParserDefinition {
  private static final IFileElementType FILE = new IFileElementType(JsonLanguage.INSTANCE);

  @Override
  public @NotNull Lexer createLexer(Project project) {
    throw new UnsupportedOperationException("JSON files are read from their text, without a lexer");
  }

  @Override
  public PsiParser createParser(Project project) {
    throw new UnsupportedOperationException("JSON files are read from their text, without a parser");
  }

  @Override
  public IFileElementType getFileNodeType() {
    return FILE;
  }

  @Override
  public @NotNull TokenSet getCommentTokens() {
    // Empty in this stub; the host's JSON definition lists its line and block comment tokens.
    return TokenSet.EMPTY;
  }

  @Override
  public @NotNull PsiElement createElement(ASTNode node) {
    throw new UnsupportedOperationException("JSON files have no AST nodes here");
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    return new JsonFileImpl(viewProvider);
  }
}

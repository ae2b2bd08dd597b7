/*
 * Connects HTTP request files to the platform's parsing. For each parse the platform takes a fresh
 * HttpRequestFileLexer and HttpRequestParser and roots the tree at FILE. It then makes PSI for
 * each node through the element type factory and wraps the whole tree in an HttpRequestPsiFile.
 */
package com.intellij.ws.http.request;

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
import com.intellij.ws.http.request.lexer.HttpRequestFileLexer;
import com.intellij.ws.http.request.parser.HttpRequestParser;
import com.intellij.ws.http.request.psi.HttpRequestElementTypes;

import org.jetbrains.annotations.NotNull;

/**
 * Turns the text of HTTP request files into PSI.
 */
public class HttpRequestParserDefinition implements ParserDefinition {
  /**
   * One shared root type, which the parser receives as root and uses to close its whole-file
   * marker.
   */
  public static final IFileElementType FILE = new IFileElementType(HttpRequestLanguage.INSTANCE);

  @NotNull
  @Override
  public Lexer createLexer(Project project) {
    return new HttpRequestFileLexer();
  }

  @Override
  public PsiParser createParser(Project project) {
    return new HttpRequestParser();
  }

  @Override
  public IFileElementType getFileNodeType() {
    return FILE;
  }

  /**
   * An empty set, so the builder skips no token as a comment.
   */
  @NotNull
  @Override
  public TokenSet getCommentTokens() {
    return TokenSet.EMPTY;
  }

  @NotNull
  @Override
  public PsiElement createElement(ASTNode node) {
    return HttpRequestElementTypes.Factory.createElement(node);
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    return new HttpRequestPsiFile(viewProvider);
  }
}

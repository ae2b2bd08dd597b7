// Stand-in for the host: the host's token feeder over a lexer.
package com.intellij.lang.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class PsiBuilderImpl implements PsiBuilder {
  private final Lexer myLexer;

  public PsiBuilderImpl(@NotNull Lexer lexer) {
    myLexer = lexer;
  }

  public @NotNull Lexer getLexer() {
    return myLexer;
  }

  @Override
  public IElementType getTokenType() {
    return null;
  }

  @Override
  public void advanceLexer() {
  }

  @Override
  public boolean eof() {
    return true;
  }

  @Override
  public int getCurrentOffset() {
    return 0;
  }

  @Override
  public Marker mark() {
    return new Marker() {
      @Override
      public void done(IElementType type) {
      }

      @Override
      public void drop() {
      }

      @Override
      public void rollbackTo() {
      }

      @Override
      public Marker precede() {
        return this;
      }
    };
  }

  @Override
  public void error(String message) {
  }

  @Override
  public ASTNode getTreeBuilt() {
    return null;
  }
}

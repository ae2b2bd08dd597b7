// Stand-in for the host: a lexer whose tokens of some types are lexed again by other lexers (here the base lexer's tokens are kept).
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public class LayeredLexer extends Lexer {
  private final Lexer myBaseLexer;
  private final Map<Lexer, IElementType[]> myLayers = new LinkedHashMap<>();

  public LayeredLexer(@NotNull Lexer baseLexer) {
    myBaseLexer = baseLexer;
  }

  public void registerSelfStoppingLayer(@NotNull Lexer lexer, IElementType @NotNull [] startTokens, IElementType @NotNull [] stopTokens) {
    myLayers.put(lexer, startTokens);
  }

  public void registerLayer(@NotNull Lexer lexer, IElementType @NotNull ... startTokens) {
    myLayers.put(lexer, startTokens);
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBaseLexer.start(buffer, startOffset, endOffset, initialState);
  }

  @Override
  public int getState() {
    return myBaseLexer.getState();
  }

  @Override
  public @Nullable IElementType getTokenType() {
    return myBaseLexer.getTokenType();
  }

  @Override
  public int getTokenStart() {
    return myBaseLexer.getTokenStart();
  }

  @Override
  public int getTokenEnd() {
    return myBaseLexer.getTokenEnd();
  }

  @Override
  public void advance() {
    myBaseLexer.advance();
  }

  @Override
  public @NotNull CharSequence getBufferSequence() {
    return myBaseLexer.getBufferSequence();
  }

  @Override
  public int getBufferEnd() {
    return myBaseLexer.getBufferEnd();
  }
}

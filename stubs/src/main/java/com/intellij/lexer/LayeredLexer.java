// Stand-in for the host: a lexer whose tokens of some types are lexed again by other lexers (each such token by its layer).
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

  /** The layer lexing the current base token again, if any. */
  private Lexer myLayer;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBaseLexer.start(buffer, startOffset, endOffset, initialState);
    enterLayer();
  }

  /** A base token of a layer's start type is lexed by that layer over the token's text; one it gives no token for is skipped. */
  private void enterLayer() {
    myLayer = null;
    for (IElementType type = myBaseLexer.getTokenType(); type != null && myLayer == null; type = myBaseLexer.getTokenType()) {
      for (Map.Entry<Lexer, IElementType[]> layer : myLayers.entrySet()) {
        if (java.util.Arrays.asList(layer.getValue()).contains(type)) myLayer = layer.getKey();
      }
      if (myLayer == null) return;
      myLayer.start(myBaseLexer.getBufferSequence(), myBaseLexer.getTokenStart(), myBaseLexer.getTokenEnd(), 0);
      if (myLayer.getTokenType() == null) {
        myLayer = null;
        myBaseLexer.advance();
      }
    }
  }

  @Override
  public int getState() {
    return myBaseLexer.getState();
  }

  @Override
  public @Nullable IElementType getTokenType() {
    return myLayer != null ? myLayer.getTokenType() : myBaseLexer.getTokenType();
  }

  @Override
  public int getTokenStart() {
    return myLayer != null ? myLayer.getTokenStart() : myBaseLexer.getTokenStart();
  }

  @Override
  public int getTokenEnd() {
    return myLayer != null ? myLayer.getTokenEnd() : myBaseLexer.getTokenEnd();
  }

  @Override
  public void advance() {
    if (myLayer != null) {
      myLayer.advance();
      if (myLayer.getTokenType() != null) return;
    }
    myBaseLexer.advance();
    enterLayer();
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

/*
 * Reparseable element type for an embedded JavaScript block: the dialect options given at
 * construction configure its inner flex lexer, and parse runs the light JavaScript parser over the
 * builder's tokens.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JSParser;
import com.intellij.lexer.Lexer;
import com.intellij.psi.ITokenSequence;
import com.intellij.psi.builder.FleetPsiBuilder;
import com.intellij.psi.tree.IReparseableElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSEmbeddedContentElementType extends IReparseableElementType {
  private final DialectOptionHolder dialectOptionHolder;

  public JSEmbeddedContentElementType(@NotNull DialectOptionHolder dialectOptionHolder, @NotNull String externalIdPrefix) {
    // The name is the prefix followed by EMBEDDED_CONTENT; for example, prefix TS_ gives
    // TS_EMBEDDED_CONTENT.
    super(externalIdPrefix + "EMBEDDED_CONTENT");
    this.dialectOptionHolder = dialectOptionHolder;
  }

  /**
   * Accepts any token range without inspecting the tokens or the bounds.
   */
  public boolean isParsable(@NotNull ITokenSequence buffer, int startLexeme, int endLexeme) {
    return true;
  }

  @Override
  public void parse(@NotNull FleetPsiBuilder<?> builder) {
    new JSParser().parseLight(this, builder);
  }

  @Nullable
  @Override
  public Lexer createInnerLexer() {
    return new JSFlexAdapter(dialectOptionHolder);
  }
}

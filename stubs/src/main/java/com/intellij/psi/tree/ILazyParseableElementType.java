// Stand-in for the host: the type of a node whose contents are parsed only when first needed.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import com.intellij.lexer.Lexer;
import com.intellij.psi.builder.FleetPsiBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ILazyParseableElementType extends IElementType {
  public ILazyParseableElementType(@NotNull String debugName, @Nullable Language language) {
    super(debugName, language);
  }

  public ILazyParseableElementType(@NotNull String debugName) {
    this(debugName, null);
  }

  public void parse(@NotNull FleetPsiBuilder<?> builder) {
  }

  public @Nullable Lexer createInnerLexer() {
    return null;
  }
}

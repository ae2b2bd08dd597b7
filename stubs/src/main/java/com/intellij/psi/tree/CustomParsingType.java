// Stand-in for the host: a node type that makes its own node from the text the parser collapsed into it.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CustomParsingType extends IElementType implements ICustomParsingType {
  public CustomParsingType(@NotNull String debugName, @Nullable Language language) {
    super(debugName, language);
  }
}

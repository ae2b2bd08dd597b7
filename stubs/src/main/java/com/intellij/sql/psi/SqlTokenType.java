// Stand-in for the host: a token type of the SQL lexer.
package com.intellij.sql.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.psi.tree.IElementType;

public class SqlTokenType extends IElementType {
  public SqlTokenType(@NotNull String debugName) {
    super(debugName, null);
  }
}

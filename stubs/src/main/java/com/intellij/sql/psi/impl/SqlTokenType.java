// Stand-in for the host: the SQL language engine's token type.
package com.intellij.sql.psi.impl;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class SqlTokenType extends IElementType {
  public SqlTokenType(@NotNull String debugName) {
    super(debugName, null);
  }
}

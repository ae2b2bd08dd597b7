// Stand-in for the host: the SQL language engine's composite (non-token) element type.
package com.intellij.sql.psi;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import java.util.function.Function;

public class SqlCompositeElementType extends IElementType {
  public SqlCompositeElementType(@NotNull String debugName) {
    super(debugName, null);
  }

  /** A composite type whose content is parsed outside the SQL parser. */
  public static class External extends SqlCompositeElementType {
    public static final Function<String, External> FACTORY = External::new;

    public External(@NotNull String debugName) {
      super(debugName);
    }
  }
}

// Stand-in for the host: an HSQLDB table column.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface HsqlTableColumn extends BasicTableColumn {
  /** The default expression, as the column gives it. */
  @Nullable
  default String getDefault() {
    return getDefaultExpression();
  }
}

// Stand-in for the host: an Oracle table.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface OraTable extends BasicTable {
  /** The table's keys. */
  @NotNull
  default java.util.List<? extends OraKey> getKeys() {
    java.util.List<OraKey> keys = new java.util.ArrayList<>();
    for (BasicElement e : getChildren()) if (e instanceof OraKey) keys.add((OraKey)e);
    return keys;
  }
}

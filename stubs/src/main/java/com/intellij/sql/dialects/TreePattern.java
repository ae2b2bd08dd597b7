// Stand-in for the host: the SQL engine's pattern of the schemas/databases in scope for resolution.
package com.intellij.sql.dialects;

import org.jetbrains.annotations.Nullable;

public class TreePattern {
  public static final TreePattern EMPTY = new TreePattern(null);

  public TreePattern(@Nullable TreePatternNode root) {
  }
}

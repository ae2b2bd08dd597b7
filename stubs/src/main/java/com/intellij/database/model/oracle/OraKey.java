// Stand-in for the host: an Oracle primary or unique key.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface OraKey extends BasicKey {
  /** The name of the index the key rests on. */
  @Nullable
  default String getUnderlyingIndexName() {
    return null;
  }
}

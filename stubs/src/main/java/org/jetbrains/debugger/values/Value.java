// Stand-in for the host: a value shown by the script debugger.
package org.jetbrains.debugger.values;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Value {
  @NotNull ValueType getType();

  @Nullable String getValueString();
}

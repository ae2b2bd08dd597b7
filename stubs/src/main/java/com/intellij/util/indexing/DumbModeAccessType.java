// Stand-in for the host: kinds of index data that may be read while indexes are being built.
package com.intellij.util.indexing;

import com.intellij.openapi.util.ThrowableComputable;
import org.jetbrains.annotations.NotNull;

public enum DumbModeAccessType {
  RELIABLE_DATA_ONLY;

  /** Runs the code with index access of this kind allowed (always allowed here). */
  public void ignoreDumbMode(@NotNull Runnable runnable) {
    runnable.run();
  }

  /** Computes the value with index access of this kind allowed (always allowed here). */
  public <T, E extends Throwable> T ignoreDumbMode(@NotNull ThrowableComputable<T, E> computable) throws E {
    return computable.compute();
  }
}

// Stand-in for the host: an argument of a routine.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface DasArgument extends DasObject {
  enum Direction {
    IN, OUT, INOUT, RETURN, RESULT;

    public boolean isIn() {
      return this == IN || this == INOUT;
    }

    public boolean isOut() {
      return this == OUT || this == INOUT;
    }

    public boolean isReturnOrResult() {
      return this == RETURN || this == RESULT;
    }
  }

  @NotNull
  Direction getArgumentDirection();

  /**
   * UNKNOWN here unless an implementation overrides it.
   */
  default @NotNull DataType getDataType() {
    return DataType.UNKNOWN;
  }
}

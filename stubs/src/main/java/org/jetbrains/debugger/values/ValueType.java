// Stand-in for the host: the kinds of script values (fromIndex reads a kind by its position).
package org.jetbrains.debugger.values;

import org.jetbrains.annotations.NotNull;

public enum ValueType {
  OBJECT, NUMBER, STRING, FUNCTION, BOOLEAN, ARRAY, NULL, UNDEFINED;

  /** The access the host gives Java callers of its Kotlin companion: ValueType.Companion.fromIndex(index). */
  public static final Companion Companion = new Companion();

  public static final class Companion {
    private Companion() {
    }

    public @NotNull ValueType fromIndex(int index) {
      return values()[index];
    }
  }
}

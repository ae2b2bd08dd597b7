/*
 * Each merger tests one text value and names a column type when it accepts it. The priorities
 * order the mergers so that narrower types are tried first: integers (0), then decimals (1), then
 * strings (Integer.MAX_VALUE). The string merger takes any value, null included, so a value always
 * finds a type.
 */
package com.intellij.database.dbimport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chooses the column type of imported text values: the first merger (by priority) that accepts a value gives its type name.
 */
public abstract class TypeMerger {
  private final String myName;
  private final int myPriority;

  protected TypeMerger(@NotNull String name, int priority) {
    myName = name;
    myPriority = priority;
  }

  /** The type name written for the column. */
  @NotNull
  public String getName() {
    return myName;
  }

  /** Lower runs first. */
  public int getPriority() {
    return myPriority;
  }

  public abstract boolean isSuitable(@Nullable String data);

  public static class IntegerMerger extends TypeMerger {
    public IntegerMerger(@NotNull String name) {
      super(name, 0);
    }

    @Override
    public boolean isSuitable(@Nullable String data) {
      if (data == null) return false;
      try {
        // Trimming lets " 42 " pass as an integer. A value beyond the long range throws and is
        // rejected here, even when it is written only in digits.
        Long.parseLong(data.trim());
        return true;
      }
      catch (NumberFormatException e) {
        return false;
      }
    }
  }

  public static class DoubleMerger extends TypeMerger {
    public DoubleMerger(@NotNull String name) {
      super(name, 1);
    }

    @Override
    public boolean isSuitable(@Nullable String data) {
      if (data == null) return false;
      try {
        // Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", so these
        // count as decimal values.
        Double.parseDouble(data.trim());
        return true;
      }
      catch (NumberFormatException e) {
        return false;
      }
    }
  }

  public static class StringMerger extends TypeMerger {
    public StringMerger(@NotNull String name) {
      super(name, Integer.MAX_VALUE);
    }

    @Override
    public boolean isSuitable(@Nullable String data) {
      // Accepts null and empty values too, so this is the type for a value that no other merger
      // takes.
      return true;
    }
  }
}

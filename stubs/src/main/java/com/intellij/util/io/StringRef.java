// Stand-in for the host: a string read from a stub stream.
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StringRef {
  public static final StringRef[] EMPTY_ARRAY = new StringRef[0];

  private final String myString;

  private StringRef(String string) {
    myString = string;
  }

  public static @Nullable StringRef fromString(@Nullable String string) {
    return string == null ? null : new StringRef(string);
  }

  public static StringRef @NotNull [] createArray(int count) {
    return count == 0 ? EMPTY_ARRAY : new StringRef[count];
  }

  public static @Nullable String toString(@Nullable StringRef ref) {
    return ref == null ? null : ref.myString;
  }

  public String getString() {
    return myString;
  }

  @Override
  public String toString() {
    return myString;
  }
}

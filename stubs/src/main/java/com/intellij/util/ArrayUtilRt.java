// Stand-in for the host: array helpers.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public class ArrayUtilRt {
  public static final String[] EMPTY_STRING_ARRAY = new String[0];
  public static final java.io.File[] EMPTY_FILE_ARRAY = new java.io.File[0];

  public static String @NotNull [] toStringArray(@NotNull Collection<String> collection) {
    // Null input throws here, unlike the platform.
    return collection.toArray(EMPTY_STRING_ARRAY);
  }
}

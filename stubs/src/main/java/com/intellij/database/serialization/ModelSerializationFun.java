// Stand-in for the host: string helpers of the model serializer.
package com.intellij.database.serialization;

import org.jetbrains.annotations.NotNull;

public final class ModelSerializationFun {
  private ModelSerializationFun() {}

  public static boolean startsWith(@NotNull CharSequence s, char c) {
    return s.length() > 0 && s.charAt(0) == c;
  }
}

// Stand-in for the host: converts the text of a DOM value to its value and back.
package com.intellij.util.xml;

import org.jetbrains.annotations.Nullable;

public abstract class Converter<T> {
  public abstract @Nullable T fromString(@Nullable String s, ConvertContext context);

  public abstract @Nullable String toString(@Nullable T t, ConvertContext context);

  public @Nullable String getErrorMessage(@Nullable String s, ConvertContext context) {
    return null;
  }
}

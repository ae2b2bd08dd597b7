// Stand-in for the host: a value that has a text and a converted form.
package com.intellij.util.xml;

import org.jetbrains.annotations.Nullable;

public interface GenericValue<T> {
  @Nullable T getValue();

  default @Nullable String getStringValue() {
    T value = getValue();
    return value == null ? null : value.toString();
  }
}

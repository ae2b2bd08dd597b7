// Stand-in for the host: a DOM element holding one value (tag text or attribute).
package com.intellij.util.xml;

import org.jetbrains.annotations.Nullable;

public interface GenericDomValue<T> extends DomElement, GenericValue<T> {
  @Override
  default @Nullable T getValue() {
    return null;
  }

  default @Nullable String getRawText() {
    return getStringValue();
  }

  default void setValue(@Nullable T value) {
  }

  default void setStringValue(@Nullable String value) {
  }
}

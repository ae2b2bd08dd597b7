// Stand-in for the host: one property of a bean that the serializer reads and writes.
package com.intellij.util.xmlb;

import org.jetbrains.annotations.NotNull;

import java.lang.reflect.Type;

public interface Accessor {
  @NotNull String getName();

  @NotNull Type getGenericType();

  Object read(@NotNull Object bean);
}

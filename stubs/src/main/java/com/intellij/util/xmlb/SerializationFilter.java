// Stand-in for the host: decides which properties are written.
package com.intellij.util.xmlb;

import org.jetbrains.annotations.NotNull;

public interface SerializationFilter {
  boolean accepts(@NotNull Accessor accessor, @NotNull Object bean);
}

// Stand-in for the host: a converter whose values can be completed.
package com.intellij.util.xml;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public abstract class ResolvingConverter<T> extends Converter<T> {
  public @NotNull Collection<? extends T> getVariants(ConvertContext context) {
    return Collections.emptyList();
  }
}

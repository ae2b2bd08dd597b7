// Stand-in for the host: an extension registered under a key (such as a language), created when first asked for.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public interface KeyedLazyInstance<T> {
  @NotNull T getInstance();
}

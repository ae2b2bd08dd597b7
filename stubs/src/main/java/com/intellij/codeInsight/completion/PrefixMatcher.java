// Stand-in for the host: matches completion variants against the typed prefix.
package com.intellij.codeInsight.completion;

import org.jetbrains.annotations.NotNull;

public abstract class PrefixMatcher {
  public abstract boolean prefixMatches(@NotNull String name);
}

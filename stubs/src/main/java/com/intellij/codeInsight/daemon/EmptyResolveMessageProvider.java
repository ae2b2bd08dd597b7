// Stand-in for the host: a reference that words its own "cannot resolve" message.
package com.intellij.codeInsight.daemon;

import org.jetbrains.annotations.NotNull;

public interface EmptyResolveMessageProvider {
  @NotNull String getUnresolvedMessagePattern();
}

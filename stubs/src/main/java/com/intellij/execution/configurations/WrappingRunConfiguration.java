// Stand-in for the host: a run configuration that wraps another (this host has none).
package com.intellij.execution.configurations;

import org.jetbrains.annotations.Nullable;

public interface WrappingRunConfiguration {
  /** The configuration a wrapper stands for; a profile that wraps nothing is answered as it is. */
  static @Nullable RunProfile unwrapRunProfile(@Nullable RunProfile profile) {
    return profile;
  }
}

// Stand-in for the host: told when a registry setting changes.
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;

public interface RegistryValueListener {
  default void afterValueChanged(@NotNull RegistryValue value) {
  }
}

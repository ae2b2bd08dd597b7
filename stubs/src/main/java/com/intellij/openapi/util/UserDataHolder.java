// Stand-in for the host: something that carries user data under keys.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserDataHolder {
  default @Nullable <T> T getUserData(@NotNull Key<T> key) {
    return null;
  }

  default <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
  }
}

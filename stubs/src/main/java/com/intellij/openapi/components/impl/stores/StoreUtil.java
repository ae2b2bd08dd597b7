// Stand-in for the host: helpers of the settings store.
package com.intellij.openapi.components.impl.stores;

import com.intellij.openapi.components.State;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StoreUtil {
  private StoreUtil() {
  }

  /** The @State annotation of a persisted component class. */
  public static @Nullable State getStateSpec(@NotNull Class<?> aClass) {
    return aClass.getAnnotation(State.class);
  }
}

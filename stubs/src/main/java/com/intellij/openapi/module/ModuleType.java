// Stand-in for the host: the type of a module.
package com.intellij.openapi.module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ModuleType<T> {
  private final String myId;

  protected ModuleType(@NotNull String id) {
    myId = id;
  }

  public @NotNull String getId() {
    return myId;
  }

  /** The module's type; modules here are Java modules. */
  public static @Nullable ModuleType<?> get(@NotNull Module module) {
    return JavaModuleType.getModuleType();
  }
}

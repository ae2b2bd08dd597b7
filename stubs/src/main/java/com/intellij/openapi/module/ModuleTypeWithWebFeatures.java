// Stand-in for the host: a module type whose modules may have web features (JavaScript and the like) turned on.
package com.intellij.openapi.module;

import org.jetbrains.annotations.NotNull;

public interface ModuleTypeWithWebFeatures {
  boolean hasWebFeatures(@NotNull Module module);
}

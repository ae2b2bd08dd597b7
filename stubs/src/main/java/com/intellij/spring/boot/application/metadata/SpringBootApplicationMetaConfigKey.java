// Stand-in for the host: the Spring Boot plug-in's configuration metadata key.
package com.intellij.spring.boot.application.metadata;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SpringBootApplicationMetaConfigKey {
  enum AccessType {NORMAL, INDEXED, MAP, ENUM_MAP}

  @NotNull String getName();

  boolean isAccessType(AccessType @NotNull ... types);

  boolean matches(@NotNull String key);

  default @Nullable String getDefaultValue() {
    return null;
  }
}

// Stand-in for the host: the Spring Boot plug-in's registry of configuration metadata keys (knows none here).
package com.intellij.spring.boot.application.metadata;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringBootApplicationMetaConfigKeyManager {
  private static final SpringBootApplicationMetaConfigKeyManager ourInstance = new SpringBootApplicationMetaConfigKeyManager();

  public static @NotNull SpringBootApplicationMetaConfigKeyManager getInstance() {
    return ourInstance;
  }

  public @Nullable SpringBootApplicationMetaConfigKey findApplicationMetaConfigKey(@Nullable Module module, @NotNull String key) {
    return null;
  }
}

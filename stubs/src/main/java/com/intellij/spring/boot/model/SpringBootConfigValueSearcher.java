// Stand-in for the host: the Spring Boot plug-in's search for a configuration key's values (finds none here).
package com.intellij.spring.boot.model;

import com.intellij.openapi.module.Module;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

public class SpringBootConfigValueSearcher {
  public static @NotNull SpringBootConfigValueSearcher productionForProfiles(@NotNull Module module, @NotNull String key,
                                                                             @Nullable Set<String> activeProfiles) {
    return new SpringBootConfigValueSearcher();
  }

  public @Nullable String findValueText() {
    return null;
  }

  public boolean process(@NotNull Processor<Object> processor) {
    return true;
  }
}

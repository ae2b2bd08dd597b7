// Stand-in for the host: the Spring plug-in's reader of spring.factories (finds no entries here).
package com.intellij.spring.spi;

import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiClass;
import com.intellij.util.PairProcessor;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public class SpringSpiManager {
  public static @NotNull SpringSpiManager getInstance(@NotNull Module module) {
    return new SpringSpiManager();
  }

  /**
   * Ignores both arguments here; the Spring plug-in returns the classes listed under key.
   */
  public @NotNull List<PsiClass> getClassesListValue(boolean includeTests, @NotNull String key) {
    return Collections.emptyList();
  }

  public boolean processClassesListValues(boolean includeTests, @NotNull String valueFilter,
                                          @NotNull PairProcessor<IProperty, PsiClass> processor) {
    return false;
  }
}

// Stand-in for the host: the Spring Boot plug-in's sorter of configuration classes by @Order (keeps the given order here).
package com.intellij.spring.boot.model.autoconfigure;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class SpringOrderClassSorter {
  private final List<PsiClass> myConfigs;

  public SpringOrderClassSorter(@NotNull List<PsiClass> configs) {
    myConfigs = configs;
  }

  public @NotNull List<PsiClass> getSortedConfigs() {
    return myConfigs;
  }
}

// Stand-in for the host: a Spring model (beans found in configuration files, annotations, implicit beans).
package com.intellij.spring;

import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiFile;
import com.intellij.spring.model.SpringBeanPointer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public interface CommonSpringModel {
  default @Nullable Module getModule() {
    return null;
  }

  default @NotNull Set<PsiFile> getConfigFiles() {
    return Collections.emptySet();
  }

  default @NotNull Collection<SpringBeanPointer> getAllDomBeans() {
    return Collections.emptyList();
  }

  /**
   * Here no bean reaches the processor, while platform models pass it each bean of that class.
   */
  default boolean processByClass(@NotNull com.intellij.spring.model.SpringModelSearchParameters.BeanClass params,
                                 @NotNull com.intellij.util.Processor<? super SpringBeanPointer> processor) {
    return true;
  }
}

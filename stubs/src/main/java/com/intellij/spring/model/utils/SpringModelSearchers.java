// Stand-in for the host: searches of a Spring model (the stand-in host's models hold no beans).
package com.intellij.spring.model.utils;

import com.intellij.psi.PsiClass;

import com.intellij.spring.CommonSpringModel;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.model.SpringModelSearchParameters;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

public final class SpringModelSearchers {
  private SpringModelSearchers() {
  }

  /** The bean of the given name among the model's beans. */
  public static @Nullable SpringBeanPointer findBean(@NotNull CommonSpringModel model, @NotNull String beanName) {
    for (SpringBeanPointer pointer : model.getAllDomBeans()) {
      if (beanName.equals(pointer.getName())) return pointer;
    }
    return null;
  }

  /**
   * Always empty in this stub, so both doesBeanExist overloads give false; the Spring plug-in
   * returns the model's beans that match the parameters.
   */
  public static @NotNull List<SpringBeanPointer> findBeans(@NotNull CommonSpringModel model, @NotNull SpringModelSearchParameters.BeanClass parameters) {
    return Collections.emptyList();
  }

  public static boolean doesBeanExist(@NotNull CommonSpringModel model, @NotNull SpringModelSearchParameters.BeanClass parameters) {
    return !findBeans(model, parameters).isEmpty();
  }

  public static boolean doesBeanExist(@NotNull CommonSpringModel model, @NotNull PsiClass beanClass) {
    return doesBeanExist(model, SpringModelSearchParameters.byClass(beanClass));
  }
}

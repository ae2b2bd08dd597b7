// Stand-in for the host: a lasting pointer to a Spring bean.
package com.intellij.spring.model;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SpringBeanPointer<T extends CommonSpringBean> {
  @NotNull T getSpringBean();

  default @Nullable String getName() {
    return getSpringBean().getBeanName();
  }

  default boolean isValid() {
    return getSpringBean().isValid();
  }

  default @Nullable PsiElement getPsiElement() {
    return null;
  }

  default @Nullable PsiClass getBeanClass() {
    return null;
  }
}

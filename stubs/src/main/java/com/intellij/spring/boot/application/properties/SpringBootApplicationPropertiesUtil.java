// Stand-in for the host: the Spring Boot plug-in's helpers for a property's key and value elements.
package com.intellij.spring.boot.application.properties;

import com.intellij.lang.properties.psi.impl.PropertyImpl;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SpringBootApplicationPropertiesUtil {
  public static @Nullable PsiElement getPropertyKey(@NotNull PropertyImpl property) {
    return property;
  }

  public static @Nullable PsiElement getPropertyValue(@NotNull PropertyImpl property) {
    return property;
  }
}

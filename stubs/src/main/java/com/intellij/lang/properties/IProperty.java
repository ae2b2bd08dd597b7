// Stand-in for the host: a property of a properties file (the Properties plug-in).
package com.intellij.lang.properties;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IProperty {
  @Nullable String getName();

  @Nullable String getValue();

  @NotNull PsiElement getPsiElement();

  default @Nullable String getKey() {
    return getName();
  }

  default @org.jetbrains.annotations.Nullable String getUnescapedKey() {
    return null;
  }
}

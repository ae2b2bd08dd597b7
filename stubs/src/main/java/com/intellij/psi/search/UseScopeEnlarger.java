// Stand-in for the host: widens the scope in which uses of an element are searched.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UseScopeEnlarger {
  public static final com.intellij.openapi.extensions.ExtensionPointName<UseScopeEnlarger> EP_NAME =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.useScopeEnlarger");

  @Nullable
  public abstract SearchScope getAdditionalUseScope(@NotNull PsiElement element);
}

// Stand-in for the host: an implicit variable of Thymeleaf templates (a name, a type and where it is declared).
package com.intellij.thymeleaf.lang.support.beans;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.thymeleaf.lang.support.ThymeleafElementProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ThymeleafVariable implements PsiVariable {
  private final String myName;
  private final PsiType myType;
  private final PsiElement myNavigationElement;

  public ThymeleafVariable(@NotNull String name, @NotNull PsiType type, @Nullable PsiElement navigationElement) {
    myName = name;
    myType = type;
    myNavigationElement = navigationElement;
  }

  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @NotNull PsiType getType() {
    return myType;
  }

  @Override
  public @NotNull PsiElement getNavigationElement() {
    return myNavigationElement != null ? myNavigationElement : this;
  }

  /** Offers the declarations this variable brings along; returns false when the processor stopped. */
  public boolean processDeclarations(@NotNull ThymeleafElementProcessor processor) {
    return true;
  }
}

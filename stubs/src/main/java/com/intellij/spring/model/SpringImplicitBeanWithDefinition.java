// Stand-in for the host: a bean that no configuration declares but that has a place in code defining it.
package com.intellij.spring.model;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;
import com.intellij.util.xml.DomElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringImplicitBeanWithDefinition implements CommonSpringBean {
  private final String myName;
  private final PsiClass myClass;
  private final DomElement myOwner;
  private final PsiElement myDefinition;

  public SpringImplicitBeanWithDefinition(@NotNull String name, @NotNull PsiClass psiClass, @NotNull DomElement owner, @NotNull PsiElement definition) {
    myName = name;
    myClass = psiClass;
    myOwner = owner;
    myDefinition = definition;
  }

  @Override
  public @NotNull String getBeanName() {
    return myName;
  }

  public @NotNull PsiClass getBeanClass() {
    return myClass;
  }

  public @NotNull DomElement getOwner() {
    return myOwner;
  }

  @Override
  public @Nullable PsiType getBeanType() {
    return null;
  }
}

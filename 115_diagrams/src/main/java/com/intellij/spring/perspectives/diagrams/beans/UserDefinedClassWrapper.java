package com.intellij.spring.perspectives.diagrams.beans;

import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

/**
 * A class the user added to the diagram by hand.
 */
public class UserDefinedClassWrapper extends SpringBeanClassWrapper {
  public UserDefinedClassWrapper(@NotNull PsiClass psiClass) {
    super(psiClass);
  }
}

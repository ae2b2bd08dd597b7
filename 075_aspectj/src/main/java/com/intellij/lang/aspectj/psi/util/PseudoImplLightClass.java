package com.intellij.lang.aspectj.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A light class standing for the implementations of an interface: the class that inter-type members aimed at the
 * interface belong to.
 */
public class PseudoImplLightClass implements PsiClass {
  private final PsiClass myInterface;

  public PseudoImplLightClass(@NotNull PsiClass anInterface) {
    myInterface = anInterface;
  }

  /** The interface this class stands for. */
  public @NotNull PsiClass getDelegate() {
    return myInterface;
  }

  @Override
  public @Nullable String getName() {
    return myInterface.getName();
  }

  @Override
  public @Nullable String getQualifiedName() {
    return myInterface.getQualifiedName();
  }

  @Override
  public PsiClass @NotNull [] getInterfaces() {
    return new PsiClass[]{myInterface};
  }

  @Override
  public @NotNull Project getProject() {
    return myInterface.getProject();
  }

  @Override
  public @NotNull PsiElement getNavigationElement() {
    return myInterface;
  }
}

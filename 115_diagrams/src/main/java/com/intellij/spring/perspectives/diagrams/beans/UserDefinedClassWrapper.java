package com.intellij.spring.perspectives.diagrams.beans;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.psi.PsiClass;
import com.intellij.spring.CommonSpringModel;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * A class the user added to the diagram by hand.
 */
public class UserDefinedClassWrapper extends SpringElementWrapper<PsiClass> {
  public UserDefinedClassWrapper(@NotNull PsiClass psiClass) {
    super(psiClass);
  }

  @Override
  public Icon getIcon() {
    return getWrapped().getIcon(0);
  }

  @Override
  public Module getModule() {
    return ModuleUtilCore.findModuleForPsiElement(getWrapped());
  }

  @Override
  public String getName() {
    return getWrapped().getName();
  }

  @Override
  public CommonSpringModel getProcessingSpringModel(boolean local) {
    return null;
  }

  @Override
  public String getFqn() {
    return getWrapped().getQualifiedName();
  }
}

// Stand-in for the host: a Spring bean however it is declared.
package com.intellij.spring.model;

import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiType;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.Nullable;

public interface CommonSpringBean {
  default @Nullable String getBeanName() {
    return null;
  }

  default @Nullable PsiType getBeanType() {
    return null;
  }

  default @Nullable XmlTag getXmlTag() {
    return null;
  }

  default @Nullable Module getModule() {
    return null;
  }

  default @Nullable PsiFile getContainingFile() {
    return null;
  }

  default boolean isValid() {
    return true;
  }

  default @Nullable com.intellij.psi.PsiElement getIdentifyingPsiElement() {
    return null;
  }
}

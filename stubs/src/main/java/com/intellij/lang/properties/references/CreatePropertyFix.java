// Stand-in for the host: creates a missing property in a properties file.
package com.intellij.lang.properties.references;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.psi.PsiElement;

import java.util.List;

public class CreatePropertyFix implements LocalQuickFix {
  private final String myKey;

  public CreatePropertyFix(PsiElement element, String key, List<?> propertiesFiles) {
    myKey = key;
  }
}

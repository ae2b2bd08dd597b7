// Stand-in for the host: fixes that add a bean property (field and accessors) to a class (none made here).
package com.intellij.psi.impl.beanProperties;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiType;

public class CreateBeanPropertyFixes {
  public static LocalQuickFix[] createFixes(String propertyName, PsiClass aClass, PsiType type, boolean createSetter) {
    return LocalQuickFix.EMPTY_ARRAY;
  }
}

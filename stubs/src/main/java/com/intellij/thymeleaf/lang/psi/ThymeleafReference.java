// Stand-in for the host: a reference of the Thymeleaf expression language to a variable, property or method.
package com.intellij.thymeleaf.lang.psi;

import com.intellij.psi.PsiPolyVariantReference;

public interface ThymeleafReference extends PsiPolyVariantReference {
}

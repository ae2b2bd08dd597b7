// Stand-in for the host: a template name in a Thymeleaf fragment expression.
package com.intellij.thymeleaf.lang.psi;

import com.intellij.psi.PsiElement;

public interface ThymesTemplateName extends PsiElement {
}

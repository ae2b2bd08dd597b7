// Stand-in for the host: Thymeleaf helpers.
package com.intellij.thymeleaf.lang.support.utils;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.thymeleaf.lang.support.beans.ThymeleafVariable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.Map;

public final class ThymeleafCommonUtil {
  private ThymeleafCommonUtil() {
  }

  /** The variables that calls of the setter method put into the context, by name (none found by the stand-in host). */
  public static @NotNull Map<String, ThymeleafVariable> getInitVariables(@NotNull PsiMethod setter) {
    return Collections.emptyMap();
  }

  /** The template attribute an expression is injected into. */
  public static @Nullable XmlAttribute getContextAttribute(@NotNull PsiElement element) {
    PsiElement context = element.getContainingFile() == null ? null : element.getContainingFile().getContext();
    return com.intellij.psi.util.PsiTreeUtil.getParentOfType(context, XmlAttribute.class, false);
  }
}

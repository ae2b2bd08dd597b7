package com.intellij.lang.javascript.psi.jsdoc.impl;

import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The reference from the name of a {@code @param} tag to the parameter of the documented function.
 */
public class JSDocParamReference extends PsiReferenceBase<PsiElement> {
  public JSDocParamReference(@NotNull PsiElement element, @Nullable TextRange rangeInElement) {
    super(element, rangeInElement);
  }

  @Override
  public @Nullable PsiElement resolve() {
    JSParameterList parameterList = findParameterList(getElement());
    if (parameterList == null) return null;
    String name = getValue();
    for (JSParameter parameter : parameterList.getParameters_2()) {
      if (name.equals(parameter.getName())) return parameter;
    }
    return null;
  }

  /** The parameter list of the function the doc comment holding the element documents, or null. */
  public static @Nullable JSParameterList findParameterList(@Nullable PsiElement element) {
    JSDocComment comment = PsiTreeUtil.getParentOfType(element, JSDocComment.class, false);
    JSFunction function = comment == null ? null : JSDocumentationUtils.findFunctionAppliedTo(comment);
    return function == null ? null : function.getParameterList();
  }
}

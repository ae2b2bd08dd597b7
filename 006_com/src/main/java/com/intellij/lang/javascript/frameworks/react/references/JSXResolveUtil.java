package com.intellij.lang.javascript.frameworks.react.references;

import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Resolve rules of JSX literals. */
public final class JSXResolveUtil {
  private JSXResolveUtil() {
  }

  /** The reference of the literal's outermost tag name (the component or element it names); null when it has none. */
  @Nullable
  public static PsiPolyVariantReference getTopLevelReference(@NotNull JSXmlLiteralExpression literal) {
    for (PsiReference reference : literal.getReferences()) {
      if (reference instanceof PsiPolyVariantReference polyVariant) return polyVariant;
    }
    return null;
  }
}

// Stand-in for the host: a reference from an annotation string attribute to its converted value.
package com.intellij.jam;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JamSimpleReference<T> implements PsiReference {
  private final JamStringAttributeElement<T> myContext;

  public JamSimpleReference(@NotNull JamStringAttributeElement<T> context) {
    myContext = context;
  }

  @Override
  public @NotNull PsiElement getElement() {
    return myContext.getPsiLiteral();
  }

  @Override
  public @NotNull TextRange getRangeInElement() {
    return ElementManipulators.getValueTextRange(getElement());
  }

  @Override
  public @Nullable PsiElement resolve() {
    T value = myContext.getValue();
    return value instanceof PsiElement ? (PsiElement)value : null;
  }

  public @NotNull String getValue() {
    String value = myContext.getStringValue();
    return value == null ? "" : value;
  }
}

// Stand-in for the host: the Ruby PSI of a :symbol literal.
package org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RSymbol extends RPsiElement, PsiNamedElement, PsiNameIdentifierOwner {
  @Override
  @org.jetbrains.annotations.Nullable String getName();

  @NotNull PsiElement getContent();

  @NotNull String getValue();

  @NotNull RType getType();
}

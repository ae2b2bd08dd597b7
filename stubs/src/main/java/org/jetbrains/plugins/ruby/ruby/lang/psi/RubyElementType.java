// Stand-in for the host: a node type of the Ruby engine's PSI, with the class of its PSI element.
package org.jetbrains.plugins.ruby.ruby.lang.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.RubyLanguage;

public class RubyElementType extends IElementType {
  private final Class<? extends PsiElement> myPsiClass;

  public RubyElementType(@NotNull String debugName, @NotNull Class<? extends PsiElement> psiClass) {
    super(debugName, RubyLanguage.INSTANCE);
    myPsiClass = psiClass;
  }

  public @NotNull Class<? extends PsiElement> getPsiClass() {
    return myPsiClass;
  }
}

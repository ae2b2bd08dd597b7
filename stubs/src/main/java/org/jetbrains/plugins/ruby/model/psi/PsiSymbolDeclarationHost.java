// Stand-in for the Ruby plug-in: a PSI element that declares symbols.
package org.jetbrains.plugins.ruby.model.psi;

import com.intellij.model.psi.PsiSymbolDeclaration;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public interface PsiSymbolDeclarationHost extends PsiElement {
  @NotNull Collection<? extends PsiSymbolDeclaration> getSymbolDeclarations();
}

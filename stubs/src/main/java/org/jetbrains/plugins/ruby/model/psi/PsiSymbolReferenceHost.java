// Stand-in for the Ruby plug-in: a PSI element that holds symbol references.
package org.jetbrains.plugins.ruby.model.psi;

import com.intellij.model.psi.PsiSymbolReference;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public interface PsiSymbolReferenceHost extends PsiElement {
  @NotNull Collection<? extends PsiSymbolReference> getSymbolReferences();
}

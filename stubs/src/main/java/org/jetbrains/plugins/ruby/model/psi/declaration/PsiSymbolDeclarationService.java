// Stand-in for the Ruby plug-in: finds the symbols a PSI element declares (no providers here: none).
package org.jetbrains.plugins.ruby.model.psi.declaration;

import com.intellij.model.psi.PsiSymbolDeclaration;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public class PsiSymbolDeclarationService {
  private static final PsiSymbolDeclarationService INSTANCE = new PsiSymbolDeclarationService();

  public static @NotNull PsiSymbolDeclarationService getInstance() {
    return INSTANCE;
  }

  public @NotNull Collection<? extends PsiSymbolDeclaration> getDeclarations(@NotNull PsiElement element) {
    return Collections.emptyList();
  }
}

// Stand-in for the Ruby plug-in: a symbol reference that a rename rewrites.
package org.jetbrains.plugins.ruby.model.psi;

import com.intellij.model.psi.PsiSymbolReference;
import com.intellij.refactoring.rename.api.RenameUsage;
import org.jetbrains.annotations.NotNull;

public interface RenamablePsiSymbolReference extends PsiSymbolReference {
  @NotNull RenameUsage getRenameUsage();
}

// Stand-in for the Ruby plug-in: a symbol reference that a rename rewrites.
package org.jetbrains.plugins.ruby.model.psi;

import com.intellij.model.psi.PsiSymbolReference;
import com.intellij.refactoring.rename.api.RenameUsage;
import org.jetbrains.annotations.NotNull;

import java.util.function.Function;

public interface RenamablePsiSymbolReference extends PsiSymbolReference {
  @NotNull RenameUsage getRenameUsage();

  /** The rename usage whose new text is made from the new name by the given function (here: the plain rename usage). */
  default @NotNull RenameUsage getRenameUsage(@NotNull Function<? super String, String> usageTextByName) {
    return getRenameUsage();
  }
}

// Stand-in for the host: a type of the Ruby type engine.
package org.jetbrains.plugins.ruby.ruby.codeInsight.types;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;

import java.util.Collection;
import java.util.List;

public interface RType {
  /** The type's members that the filter keeps; none here. */
  default @NotNull Collection<? extends Symbol> getMembers(@NotNull Symbol.Filter filter, @Nullable PsiElement invocationPoint) {
    return List.of();
  }

  /** The type as shown to the user. */
  default @NotNull String getPresentableName() {
    return "";
  }
}

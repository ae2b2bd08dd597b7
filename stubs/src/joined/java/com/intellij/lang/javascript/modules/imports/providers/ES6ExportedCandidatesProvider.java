// Stand-in for the host: the provider of import candidates from the names ES6 modules export; it expands nothing here.
package com.intellij.lang.javascript.modules.imports.providers;

import com.intellij.lang.javascript.modules.JSImportPlaceInfo;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Optional;

public final class ES6ExportedCandidatesProvider {
  private ES6ExportedCandidatesProvider() {
  }

  /** The exported element an import part stands for, if it may be imported at the place; none here. */
  public static @NotNull Optional<JSElement> expandElementAndFilter(@NotNull PsiElement element, @NotNull JSImportPlaceInfo placeInfo) {
    return Optional.empty();
  }
}

// Stand-in for the host: something that can be renamed.
package com.intellij.refactoring.rename.api;

import com.intellij.model.Pointer;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.search.SearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;

public interface RenameTarget {
  @NotNull Pointer<? extends RenameTarget> createPointer();

  @NotNull String getTargetName();

  @NotNull TargetPresentation presentation();

  default @Nullable SearchScope getMaximalSearchScope() {
    return null;
  }

  default @NotNull Collection<? extends ReplaceTextTarget> textTargets(@NotNull ReplaceTextTargetContext context) {
    return Collections.emptyList();
  }
}

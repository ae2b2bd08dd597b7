// Stand-in for the host: makes a rename target for a symbol.
package com.intellij.refactoring.rename.symbol;

import com.intellij.model.Symbol;
import com.intellij.openapi.project.Project;
import com.intellij.refactoring.rename.api.RenameTarget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SymbolRenameTargetFactory {
  @Nullable RenameTarget renameTarget(@NotNull Project project, @NotNull Symbol symbol);
}

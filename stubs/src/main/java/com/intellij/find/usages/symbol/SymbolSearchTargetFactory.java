// Stand-in for the host: makes a find-usages search target for a symbol.
package com.intellij.find.usages.symbol;

import com.intellij.find.usages.api.SearchTarget;
import com.intellij.model.Symbol;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SymbolSearchTargetFactory<T extends Symbol> {
  @Nullable SearchTarget searchTarget(@NotNull Project project, @NotNull T symbol);
}

// Stand-in for the host: gives the type declarations of a symbol (go to type declaration).
package com.intellij.codeInsight.navigation;

import com.intellij.model.Symbol;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface SymbolTypeProvider {
  @NotNull List<? extends Symbol> getSymbolTypes(@NotNull Project project, @NotNull Symbol symbol);
}

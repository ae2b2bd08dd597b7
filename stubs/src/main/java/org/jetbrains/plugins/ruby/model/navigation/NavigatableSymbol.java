// Stand-in for the Ruby plug-in: a symbol that can be navigated to.
package org.jetbrains.plugins.ruby.model.navigation;

import com.intellij.model.Symbol;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public interface NavigatableSymbol extends Symbol {
  @NotNull Collection<? extends NavigationTarget> getNavigationTargets(@NotNull Project project);
}

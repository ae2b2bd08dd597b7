// Stand-in for the host: contributes names, and the items of a name, to navigation by name (go to symbol, extension point gotoSymbolContributor).
package com.intellij.navigation;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface ChooseByNameContributor {
  String @NotNull [] getNames(Project project, boolean includeNonProjectItems);

  NavigationItem @NotNull [] getItemsByName(String name, String pattern, Project project, boolean includeNonProjectItems);
}

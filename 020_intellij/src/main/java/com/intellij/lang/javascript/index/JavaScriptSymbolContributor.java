/*
 * Serves the "go to symbol" search by passing both the name list and the lookup of a name to the
 * project's JavaScript index. When that index is not available, both methods return empty arrays
 * instead of failing.
 */
package com.intellij.lang.javascript.index;

import com.intellij.navigation.ChooseByNameContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;

public class JavaScriptSymbolContributor implements ChooseByNameContributor {

  @NotNull
  public String[] getNames(Project project, boolean includeNonProjectItems) {
    final JavaScriptIndex index = JavaScriptIndex.getInstance(project);
    // Without an index the name list is empty, so the search offers no JavaScript symbols.
    final String[] ss = index != null ? index.getSymbolNames(): ArrayUtil.EMPTY_STRING_ARRAY;
    if (ss == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                    "com/intellij/lang/javascript/index/JavaScriptSymbolContributor",
                                                    "getNames"));
    }
    return ss;
  }

  @NotNull
  public NavigationItem[] getItemsByName(String name, String pattern, Project project, boolean includeNonProjectItems) {
    final JavaScriptIndex index = JavaScriptIndex.getInstance(project);

    // The flag for non-project items is passed on to the index, which decides which symbols it
    // includes.
    final NavigationItem[] items = index != null ? index.getSymbolsByName(name, includeNonProjectItems):
                                   NavigationItem.EMPTY_NAVIGATION_ITEM_ARRAY;
    if (items == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                    "com/intellij/lang/javascript/index/JavaScriptSymbolContributor",
                                                    "getItemsByName"));
    }
    return items;
  }
}

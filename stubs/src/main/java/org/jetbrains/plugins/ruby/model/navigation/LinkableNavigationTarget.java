// Stand-in for the Ruby plug-in: a navigation target with a link (used in documentation).
package org.jetbrains.plugins.ruby.model.navigation;

import org.jetbrains.annotations.NotNull;

public interface LinkableNavigationTarget extends NavigationTarget {
  @NotNull String getLink();
}

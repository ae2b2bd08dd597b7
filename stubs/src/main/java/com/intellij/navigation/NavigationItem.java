// Stand-in for the host: an item the user can navigate to.
package com.intellij.navigation;

import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.Nullable;

public interface NavigationItem extends Navigatable {
  NavigationItem[] EMPTY_NAVIGATION_ITEM_ARRAY = new NavigationItem[0];

  default @Nullable String getName() {
    return null;
  }

  default @Nullable ItemPresentation getPresentation() {
    return null;
  }
}

// Stand-in for the Ruby plug-in: a place to navigate to; targets sort by their location.
package org.jetbrains.plugins.ruby.model.navigation;

import com.intellij.model.Pointer;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.NotNull;

public interface NavigationTarget extends Comparable<NavigationTarget> {
  @NotNull Pointer<? extends NavigationTarget> createPointer();

  @NotNull Navigatable getNavigatable();

  @NotNull TargetLocation location();

  @NotNull TargetPresentation presentation();

  @Override
  default int compareTo(@NotNull NavigationTarget other) {
    return location().compareTo(other.location());
  }
}

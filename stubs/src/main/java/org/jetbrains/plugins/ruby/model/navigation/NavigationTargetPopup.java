// Stand-in for the Ruby plug-in: navigates to one of several targets, or lets the user choose in a popup (no popups here).
package org.jetbrains.plugins.ruby.model.navigation;

import com.intellij.openapi.editor.Editor;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class NavigationTargetPopup {
  private NavigationTargetPopup() {
  }

  public static @NotNull Builder builder(@NotNull Collection<? extends NavigationTarget> targets) {
    return new Builder(List.copyOf(targets));
  }

  public static final class Builder {
    private final List<NavigationTarget> myTargets;

    private Builder(@NotNull List<NavigationTarget> targets) {
      myTargets = targets;
    }

    /** The popup's title (no popups here). */
    public @NotNull Builder withTitle(@NotNull String title) {
      return this;
    }

    /** A single target is opened directly; several would be listed in a popup. */
    public void navigateOrShowInBestPositionFor(@NotNull Editor editor) {
      if (myTargets.size() == 1) {
        myTargets.get(0).getNavigatable().navigate(true);
      }
    }
  }
}

// Stand-in for the host: the Ruby plug-in's "go to related" provider of Rails files, with its item kind.
package org.jetbrains.plugins.ruby.rails.actions.navigation;

import com.intellij.navigation.GotoRelatedItem;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class RailsRelatedFilesProvider {
  private RailsRelatedFilesProvider() {
  }

  /** A related item shown under a group name (its icon is not kept here); a mnemonic of -1 means none. */
  public static class RailsGotoRelatedItem extends GotoRelatedItem {
    private final String myGroup;
    private final int myMnemonic;

    public RailsGotoRelatedItem(@NotNull PsiElement element, @NotNull String group, @Nullable Icon icon, int mnemonic) {
      super(element);
      myGroup = group;
      myMnemonic = mnemonic;
    }

    public @NotNull String getGroup() {
      return myGroup;
    }

    public int getMnemonic() {
      return myMnemonic;
    }
  }
}

// Stand-in for the host: the Ruby plug-in's "navigate from a Rails file" point.
package org.jetbrains.plugins.ruby.rails.actions.navigation;

import com.intellij.navigation.GotoRelatedItem;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.rails.model.RailsModel;

import java.util.Collection;
import java.util.Collections;

public abstract class RailsNavigateFromProvider {
  public static final ExtensionPointName<RailsNavigateFromProvider> EP_NAME =
    ExtensionPointName.create("org.jetbrains.plugins.ruby.rails.navigateFromProvider");

  public @Nullable RailsModel modelBy(@NotNull PsiFile psiFile) {
    return null;
  }

  public @NotNull Collection<GotoRelatedItem> dbTablesBy(@NotNull PsiFile psiFile, @NotNull DataContext context) {
    return Collections.emptyList();
  }
}

// Stand-in for the host: the database view's "Select In" target, which asks its extensions for the object to show.
package com.intellij.database.view;

import com.intellij.ide.SelectInContext;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SelectInDatabaseView {
  private SelectInDatabaseView() {
  }

  public interface Extension {
    ExtensionPointName<Extension> EP_NAME = ExtensionPointName.create("com.intellij.database.selectInDatabaseViewExtension");

    @Nullable PsiElement findTarget(@NotNull SelectInContext context, boolean strict);
  }
}

// Stand-in for the host: a component shown in a tool window tab with its own toolbar.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public interface ComponentWithActions {
  @Nullable ActionGroup getToolbarActions();

  @Nullable JComponent getSearchComponent();

  @Nullable String getToolbarPlace();

  @Nullable JComponent getToolbarContextComponent();

  @NotNull JComponent getComponent();

  boolean isContentBuiltIn();
}

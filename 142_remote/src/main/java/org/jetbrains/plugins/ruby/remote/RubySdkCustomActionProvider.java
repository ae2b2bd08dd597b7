package org.jetbrains.plugins.ruby.remote;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.treeStructure.Tree;

import org.jetbrains.annotations.NotNull;

/**
 * Adds a button of its own to the toolbar of the Ruby SDK list.
 */
public abstract class RubySdkCustomActionProvider {
  public abstract AnActionButton createAction(@NotNull Project project, @NotNull Tree sdkTree, @NotNull Disposable disposable);
}

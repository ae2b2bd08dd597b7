// Stand-in for the host: the tree of a hierarchy view, grown from its base node as nodes open.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class HierarchyTreeStructure {
  protected final Project myProject;
  protected HierarchyNodeDescriptor myBaseDescriptor;

  protected HierarchyTreeStructure(@NotNull Project project, HierarchyNodeDescriptor baseDescriptor) {
    myProject = project;
    myBaseDescriptor = baseDescriptor;
  }

  public final HierarchyNodeDescriptor getBaseDescriptor() {
    return myBaseDescriptor;
  }

  protected abstract Object @NotNull [] buildChildren(@NotNull HierarchyNodeDescriptor descriptor);

  /** Whether the element falls in the chosen scope; the stand-in host has every scope hold everything. */
  protected boolean isInScope(@Nullable PsiElement baseClass, @NotNull PsiElement srcElement, String settingsScopeType) {
    return true;
  }
}

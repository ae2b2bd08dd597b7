// Stand-in for the host: a node of a hierarchy view, holding the element it shows.
package com.intellij.ide.hierarchy;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class HierarchyNodeDescriptor extends NodeDescriptor<Object> {
  private final PsiElement myElement;

  protected HierarchyNodeDescriptor(@NotNull Project project, @Nullable NodeDescriptor<?> parentDescriptor,
                                    @NotNull PsiElement element, boolean isBase) {
    super(project, parentDescriptor);
    myElement = element;
  }

  public @Nullable PsiElement getPsiElement() {
    return myElement;
  }
}

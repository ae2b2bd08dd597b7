// Stand-in for the host: a hierarchy view of one element with several trees (callers, callees, types, ...), one shown at a time.
package com.intellij.ide.hierarchy;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JTree;
import java.util.Comparator;
import java.util.Map;

public abstract class HierarchyBrowserBaseEx {
  protected final Project myProject;
  private final PsiElement myElement;

  protected HierarchyBrowserBaseEx(@NotNull Project project, @NotNull PsiElement element) {
    myProject = project;
    myElement = element;
  }

  protected abstract void createTrees(@NotNull Map<String, JTree> trees);

  protected abstract boolean isApplicableElement(@NotNull PsiElement element);

  protected abstract @Nullable HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String type, @NotNull PsiElement psiElement);

  protected abstract @Nullable Comparator<NodeDescriptor> getComparator();

  protected abstract @Nullable PsiElement getElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor);

  protected @Nullable PsiElement getOpenFileElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor) {
    return getElementFromDescriptor(descriptor);
  }

  /** An empty tree for one of the view's hierarchies. */
  protected @NotNull JTree createTree(boolean dndAware) {
    return new JTree(new javax.swing.tree.DefaultMutableTreeNode());
  }

  /** The scope chosen in the view; the stand-in host offers only the whole project. */
  protected @NotNull String getCurrentScopeType() {
    return "All";
  }
}

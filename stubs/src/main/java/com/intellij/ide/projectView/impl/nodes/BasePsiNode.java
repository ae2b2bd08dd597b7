// Stand-in for the host: a Project-view node of a PSI element.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class BasePsiNode<T extends PsiElement> extends AbstractTreeNode<T> {
  protected BasePsiNode(@NotNull T value) {
    super(value);
  }
}

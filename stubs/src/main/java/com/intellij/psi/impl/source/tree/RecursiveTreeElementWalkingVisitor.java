// Stand-in for the host: walks a syntax tree depth first, telling when each node is entered and left.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

public abstract class RecursiveTreeElementWalkingVisitor {
  /** Visits the node's children; an override that does not call it skips them. */
  protected void visitNode(TreeElement element) {
    for (ASTNode child = element.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child instanceof TreeElement) {
        visitNode((TreeElement)child);
        elementFinished(child);
      }
    }
  }

  /** Called once the node and the children visited under it are done. */
  protected void elementFinished(@NotNull ASTNode element) {
  }
}

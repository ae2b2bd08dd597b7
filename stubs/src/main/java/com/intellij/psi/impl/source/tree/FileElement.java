// Stand-in for the host: the root of a file's syntax tree.
package com.intellij.psi.impl.source.tree;

import java.util.ArrayList;
import java.util.List;

public class FileElement extends TreeElement implements com.intellij.lang.FileASTNode {
  private final List<TreeElement> myChildren = new ArrayList<>();

  public FileElement(com.intellij.psi.tree.IElementType type) {
    super(type);
  }

  public void rawAddChildren(TreeElement child) {
    myChildren.add(child);
  }
}

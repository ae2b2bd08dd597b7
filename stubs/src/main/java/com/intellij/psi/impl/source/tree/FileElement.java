// Stand-in for the host: the root of a file's syntax tree.
package com.intellij.psi.impl.source.tree;

public class FileElement extends CompositeElement implements com.intellij.lang.FileASTNode {
  public FileElement(com.intellij.psi.tree.IElementType type) {
    super(type);
  }

  /** The file of a holder of detached fragments: none here. */
  @Override
  public com.intellij.psi.PsiElement getPsi() {
    return null;
  }
}

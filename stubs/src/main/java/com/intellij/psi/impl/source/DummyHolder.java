// Stand-in for the host: a file that holds detached tree fragments.
package com.intellij.psi.impl.source;

import com.intellij.psi.impl.source.tree.FileElement;

public class DummyHolder {
  private final FileElement myTreeElement = new FileElement(new com.intellij.psi.tree.IElementType("DUMMY_HOLDER", null));

  public FileElement getTreeElement() {
    return myTreeElement;
  }
}

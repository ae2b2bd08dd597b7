// Stand-in for the host: syntax tree helpers.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.util.CharTable;

public class SharedImplUtil {
  private static final CharTable ourTable = new CharTable() { };

  public static CharTable findCharTableByTree(ASTNode tree) {
    return ourTable;
  }
}

// Stand-in for the host: marks tree nodes for the formatter (nothing here).
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.lang.ASTNode;

public final class CodeEditUtil {
  private CodeEditUtil() {
  }

  public static void setNodeGenerated(ASTNode node, boolean value) {
  }
}

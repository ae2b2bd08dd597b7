// Stand-in for the host: helpers of parameter-info handlers.
package com.intellij.lang.parameterInfo;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public final class ParameterInfoUtils {
  private ParameterInfoUtils() {
  }

  /** The index of the argument at the offset: the number of delimiters among the node's children before it. */
  public static int getCurrentParameterIndex(@NotNull ASTNode argList, int offset, @NotNull IElementType delimiterType) {
    int index = 0;
    for (ASTNode child = argList.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getStartOffset() >= offset) break;
      if (child.getElementType() == delimiterType) index++;
    }
    return index;
  }
}

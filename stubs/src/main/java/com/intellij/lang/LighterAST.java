// Stand-in for the host: the light syntax tree of a file, walked to build stubs.
package com.intellij.lang;

import com.intellij.util.CharTable;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public abstract class LighterAST {
  private final CharTable myCharTable;

  protected LighterAST(@NotNull CharTable charTable) {
    myCharTable = charTable;
  }

  public @NotNull CharTable getCharTable() {
    return myCharTable;
  }

  public abstract @NotNull List<LighterASTNode> getChildren(@NotNull LighterASTNode parent);
}

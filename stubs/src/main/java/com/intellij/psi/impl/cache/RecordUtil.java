// Stand-in for the host: helpers that read Java stubs from the light tree (no deprecation is read here).
package com.intellij.psi.impl.cache;

import com.intellij.lang.LighterAST;
import com.intellij.lang.LighterASTNode;
import com.intellij.lang.LighterASTTokenNode;
import com.intellij.util.CharTable;
import org.jetbrains.annotations.NotNull;

public final class RecordUtil {
  private RecordUtil() {
  }

  public static boolean isDeprecatedByDocComment(@NotNull LighterAST tree, @NotNull LighterASTNode comment) {
    return false;
  }

  public static boolean isDeprecatedByAnnotation(@NotNull LighterAST tree, @NotNull LighterASTNode modifierList) {
    return false;
  }

  /** The token's text, stored once in the table. */
  public static @NotNull String intern(@NotNull CharTable table, @NotNull LighterASTNode node) {
    return table.intern(((LighterASTTokenNode)node).getText()).toString();
  }
}

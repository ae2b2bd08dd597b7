// Stand-in for the host: finds the alias statement around a name (none here).
package org.jetbrains.plugins.ruby.ruby.lang.psi.impl.controlStructures;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public final class RAliasStatementNavigator {
  private RAliasStatementNavigator() {
  }

  public static @Nullable PsiElement getAliasByName(@Nullable PsiElement element, boolean isOldName) {
    return null;
  }
}

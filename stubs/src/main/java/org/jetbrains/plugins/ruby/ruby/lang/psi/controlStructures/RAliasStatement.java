// Stand-in for the host: a Ruby alias statement (alias new old).
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RAliasStatement extends RPsiElement {
  @Nullable RPsiElement getPsiNewName();

  @Nullable String getNewName();

  boolean isMethodAlias();

  boolean isGlobalVariableAlias();
}

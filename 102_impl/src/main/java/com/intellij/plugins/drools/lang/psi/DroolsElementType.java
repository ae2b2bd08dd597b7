/*
 * Element type of Drools nodes, built from a debug name alone with null passed as the language.
 */
package com.intellij.plugins.drools.lang.psi;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class DroolsElementType extends IElementType {
  public DroolsElementType(@NotNull String debugName) {
    super(debugName, null);
  }
}

/*
 * Element type identified only by its debug name and created with a null language.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class PuppetElementType extends IElementType {
  public PuppetElementType(@NotNull String debugName) {
    super(debugName, null);
  }
}

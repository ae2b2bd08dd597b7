// Stand-in for the host: an element type of the Expression Language (EL).
package com.intellij.psi.tree.jsp.el;

import com.intellij.psi.impl.source.jsp.el.ELLanguage;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class IELElementType extends IElementType {
  public IELElementType(@NotNull String debugName) {
    super(debugName, ELLanguage.INSTANCE);
  }
}

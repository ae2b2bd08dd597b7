// Stand-in for the host: a variable of the JSP expression language.
package com.intellij.psi.jsp.el;

import org.jetbrains.annotations.Nullable;

public interface ELVariable extends ELExpression {
  default @Nullable String getName() {
    return getText();
  }
}

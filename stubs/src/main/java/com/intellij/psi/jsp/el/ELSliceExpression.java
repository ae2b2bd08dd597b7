// Stand-in for the host: an indexing expression {@code from[index]} of the JSP expression language.
package com.intellij.psi.jsp.el;

import org.jetbrains.annotations.Nullable;

public interface ELSliceExpression extends ELExpression {
  @Nullable ELExpression getFrom();
}

// Stand-in for the host: a call with arguments in EL.
package com.intellij.psi.jsp.el;

public interface ELCallExpression extends ELExpression {
  ELParameterList getParameterList();
}

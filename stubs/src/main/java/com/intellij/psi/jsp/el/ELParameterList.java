// Stand-in for the host: the arguments of a call in EL.
package com.intellij.psi.jsp.el;

public interface ELParameterList extends ELExpression {
  ELExpression[] getParameters();
}

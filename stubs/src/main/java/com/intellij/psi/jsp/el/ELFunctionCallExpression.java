// Stand-in for the host: a function call ns:f(...) in EL.
package com.intellij.psi.jsp.el;

public interface ELFunctionCallExpression extends ELExpression {
  ELVariable getNamespace();
}

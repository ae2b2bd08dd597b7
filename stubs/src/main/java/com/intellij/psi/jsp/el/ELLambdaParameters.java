// Stand-in for the host: the parameters of a lambda in EL.
package com.intellij.psi.jsp.el;

public interface ELLambdaParameters extends ELExpression {
}

// Stand-in for the host: a lambda in EL.
package com.intellij.psi.jsp.el;

import java.util.List;

public interface ELLambdaExpression extends ELExpression {
  List<ELExpression> getELExpressionList();
}

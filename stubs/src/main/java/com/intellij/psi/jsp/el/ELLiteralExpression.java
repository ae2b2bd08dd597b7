// Stand-in for the host: a literal of the JSP expression language.
package com.intellij.psi.jsp.el;

public interface ELLiteralExpression extends ELExpression {
}

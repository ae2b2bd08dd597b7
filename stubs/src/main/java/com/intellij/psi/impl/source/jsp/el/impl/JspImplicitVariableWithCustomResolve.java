// Stand-in for the host: an implicit variable that resolves its properties itself.
package com.intellij.psi.impl.source.jsp.el.impl;

public interface JspImplicitVariableWithCustomResolve {
}

// Stand-in for the host: token types of EL.
package com.intellij.psi.jsp.el;

import com.intellij.psi.tree.IElementType;

public interface ELTokenType {
  IElementType JSP_EL_STRING_LITERAL = new IElementType("JSP_EL_STRING_LITERAL", null);
}

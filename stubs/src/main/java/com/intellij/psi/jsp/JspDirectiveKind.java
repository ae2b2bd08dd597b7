// Stand-in for the host: the kinds of JSP directives.
package com.intellij.psi.jsp;

public enum JspDirectiveKind {
  PAGE, INCLUDE, TAGLIB, TAG, ATTRIBUTE, VARIABLE
}

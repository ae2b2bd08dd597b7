// Stand-in for the host: a JSP file.
package com.intellij.psi.jsp;

import com.intellij.psi.impl.source.jsp.jspJava.JspClass;
import com.intellij.psi.xml.XmlTag;

public interface JspFile extends BaseJspFile {
  /** The Java class the page is compiled to (none here). */
  default JspClass getJavaClass() {
    return null;
  }

  default XmlTag[] getDirectiveTags(JspDirectiveKind kind, boolean searchInIncludes) {
    return getDirectiveTagsInContext(kind);
  }
}

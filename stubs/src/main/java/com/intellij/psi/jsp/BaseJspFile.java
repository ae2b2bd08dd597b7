// Stand-in for the host: a JSP or JSPX file (or tag file).
package com.intellij.psi.jsp;

import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

public interface BaseJspFile extends XmlFile {
  /** The directives of a kind in this page and the pages around it (none here). */
  default XmlTag[] getDirectiveTagsInContext(JspDirectiveKind kind) {
    return XmlTag.EMPTY;
  }
}

// Stand-in for the host: collects the directive tags of a JSP file (no JSP parser here: none).
package com.intellij.jsp.index;

import com.intellij.psi.jsp.BaseJspFile;
import com.intellij.psi.jsp.JspDirectiveKind;
import com.intellij.psi.xml.XmlTag;

import java.util.Collection;
import java.util.Collections;

public class JspDirectiveCollector {
  public static Collection<XmlTag> collectDirectives(BaseJspFile file, JspDirectiveKind kind) {
    return Collections.emptyList();
  }
}

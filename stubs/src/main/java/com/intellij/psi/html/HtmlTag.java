// Stand-in for the host: an HTML tag.
package com.intellij.psi.html;

import com.intellij.psi.xml.XmlTag;

public interface HtmlTag extends XmlTag {
}

// Stand-in for the host: a child of an XML tag's content (text or a subtag).
package com.intellij.psi.xml;

public interface XmlTagChild extends XmlElement {
}

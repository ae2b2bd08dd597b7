// Stand-in for the host: a leaf token of an XML tree.
package com.intellij.psi.xml;

public interface XmlToken extends XmlElement {
}

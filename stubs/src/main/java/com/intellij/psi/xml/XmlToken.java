// Stand-in for the host: a leaf token of an XML tree.
package com.intellij.psi.xml;

public interface XmlToken extends XmlElement {
  /** The token's type: its node's element type. */
  default com.intellij.psi.tree.IElementType getTokenType() {
    return getNode() != null ? getNode().getElementType() : null;
  }
}

// Stand-in for the host: the value of an XML attribute.
package com.intellij.psi.xml;

import org.jetbrains.annotations.NotNull;

public interface XmlAttributeValue extends XmlElement {
  default @NotNull String getValue() {
    String text = getText();
    return text == null ? "" : text;
  }
}

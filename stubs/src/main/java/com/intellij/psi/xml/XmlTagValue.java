// Stand-in for the host: the content of an XML tag between its start and end.
package com.intellij.psi.xml;

public interface XmlTagValue {
  default XmlTagChild @org.jetbrains.annotations.NotNull [] getChildren() {
    return new XmlTagChild[0];
  }
}

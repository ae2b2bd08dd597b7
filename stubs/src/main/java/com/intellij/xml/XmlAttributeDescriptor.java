// Stand-in for the host: describes an XML attribute.
package com.intellij.xml;

public interface XmlAttributeDescriptor {
  XmlAttributeDescriptor[] EMPTY = new XmlAttributeDescriptor[0];

  default String getName() {
    return null;
  }

  default boolean isRequired() {
    return false;
  }
}

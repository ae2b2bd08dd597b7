// Stand-in for the host: describes an XML attribute.
package com.intellij.xml;

public interface XmlAttributeDescriptor {
}

// Stand-in for the host: describes an XML element (tag).
package com.intellij.xml;

public interface XmlElementDescriptor {
}

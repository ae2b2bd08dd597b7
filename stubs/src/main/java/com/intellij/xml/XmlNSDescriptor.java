// Stand-in for the host: describes the elements of an XML namespace.
package com.intellij.xml;

public interface XmlNSDescriptor {
}

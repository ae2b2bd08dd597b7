// Stand-in for the host: describes the elements of an XML namespace.
package com.intellij.xml;

import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlTag;

public interface XmlNSDescriptor {
  default XmlElementDescriptor getElementDescriptor(XmlTag tag) {
    return null;
  }

  default XmlElementDescriptor[] getRootElementsDescriptors(XmlDocument document) {
    return XmlElementDescriptor.EMPTY_ARRAY;
  }
}

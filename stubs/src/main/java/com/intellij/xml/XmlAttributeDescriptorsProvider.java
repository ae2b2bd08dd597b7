// Stand-in for the host: contributes attribute descriptors to tags of other descriptors.
package com.intellij.xml;

import com.intellij.psi.xml.XmlTag;

public interface XmlAttributeDescriptorsProvider {
  XmlAttributeDescriptor[] getAttributeDescriptors(XmlTag context);

  XmlAttributeDescriptor getAttributeDescriptor(String attributeName, XmlTag context);
}

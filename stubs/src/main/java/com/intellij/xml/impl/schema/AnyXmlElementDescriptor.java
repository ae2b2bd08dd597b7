// Stand-in for the host: describes an element allowed with any name.
package com.intellij.xml.impl.schema;

import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlNSDescriptor;

public class AnyXmlElementDescriptor implements XmlElementDescriptor {
  private final XmlElementDescriptor myParentDescriptor;
  private final XmlNSDescriptor myXmlNSDescriptor;

  public AnyXmlElementDescriptor(XmlElementDescriptor parentDescriptor, XmlNSDescriptor xmlNSDescriptor) {
    myParentDescriptor = parentDescriptor;
    myXmlNSDescriptor = xmlNSDescriptor;
  }

  @Override
  public XmlNSDescriptor getNSDescriptor() {
    return myXmlNSDescriptor;
  }
}

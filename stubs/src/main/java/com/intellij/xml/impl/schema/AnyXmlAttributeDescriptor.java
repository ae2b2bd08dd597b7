// Stand-in for the host: describes an attribute allowed with any name.
package com.intellij.xml.impl.schema;

import com.intellij.xml.XmlAttributeDescriptor;

public class AnyXmlAttributeDescriptor implements XmlAttributeDescriptor {
  private final String myAttributeName;

  public AnyXmlAttributeDescriptor(String attributeName) {
    myAttributeName = attributeName;
  }
}

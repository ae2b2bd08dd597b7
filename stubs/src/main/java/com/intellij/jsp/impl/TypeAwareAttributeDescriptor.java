// Stand-in for the host: a tag attribute of a given type.
package com.intellij.jsp.impl;

import com.intellij.xml.XmlAttributeDescriptor;

public interface TypeAwareAttributeDescriptor extends XmlAttributeDescriptor {
  String getType();
}

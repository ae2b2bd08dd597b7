// Stand-in for the host: a tag attribute that takes a method expression of a given signature.
package com.intellij.jsp.impl;

import com.intellij.xml.XmlAttributeDescriptor;

public interface MethodSignatureAwareAttributeDescriptor extends XmlAttributeDescriptor {
  String getMethodSignature();
}

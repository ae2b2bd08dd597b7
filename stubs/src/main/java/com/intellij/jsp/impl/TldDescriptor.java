// Stand-in for the host: the descriptor of a tag library (its tags and functions).
package com.intellij.jsp.impl;

import com.intellij.xml.XmlNSDescriptor;

public interface TldDescriptor extends XmlNSDescriptor {
  FunctionDescriptor getFunctionDescriptor(String name);

  String[] getFunctionNames();
}

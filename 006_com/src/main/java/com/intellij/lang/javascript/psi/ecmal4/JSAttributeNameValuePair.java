package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * One 'key="value"' pair of an attribute.
 */
public interface JSAttributeNameValuePair extends JSElement {
  String getName();

  String getSimpleValue();
}

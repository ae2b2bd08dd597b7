package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * The modifiers and attributes of a declaration.
 */
public interface JSAttributeList extends JSElement {
  /**
   * The access level a declaration is given.
   */
  enum AccessType {
    PACKAGE_LOCAL, PUBLIC, PROTECTED, PRIVATE
  }

  AccessType getAccessType();

  AccessType getExplicitAccessType();
}

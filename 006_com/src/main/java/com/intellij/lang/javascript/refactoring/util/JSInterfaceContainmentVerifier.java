package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.javascript.psi.JSFunction;

/** Tells whether a function is declared by one of the interfaces checked for moving along with the members. */
public interface JSInterfaceContainmentVerifier {
  boolean checkedInterfacesContain(JSFunction method);
}

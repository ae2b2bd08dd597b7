package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.stubs.StubElement;

/** A class, interface or other class-like declaration. */
public interface JSClass<T extends StubElement> extends JSQualifiedNamedElement, JSAttributeListOwner {
  /** The classes this one extends. */
  JSClass[] getSuperClasses();

  /** The interfaces this one implements. */
  JSClass[] getImplementedInterfaces();

  boolean isInterface();

  JSType getJSType();

  JSType getStaticJSType();
}

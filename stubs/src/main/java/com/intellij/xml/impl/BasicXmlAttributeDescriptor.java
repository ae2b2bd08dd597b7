// Stand-in for the host: base of attribute descriptors that describe their attribute's value rules and declaration.
package com.intellij.xml.impl;

import com.intellij.psi.PsiElement;
import com.intellij.xml.XmlAttributeDescriptor;

public abstract class BasicXmlAttributeDescriptor implements XmlAttributeDescriptor {
  public abstract boolean isRequired();

  public abstract boolean hasIdType();

  public abstract boolean hasIdRefType();

  public abstract boolean isEnumerated();

  public abstract PsiElement getDeclaration();

  public abstract void init(PsiElement element);

  public abstract Object[] getDependences();

  public abstract boolean isFixed();

  public abstract String getDefaultValue();

  public abstract String[] getEnumeratedValues();
}

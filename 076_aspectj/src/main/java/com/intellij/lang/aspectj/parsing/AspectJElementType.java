/*
 * Holds one shared instance of each AspectJ node type, so tree elements, PSI classes and stubs can
 * compare types by identity.
 */
package com.intellij.lang.aspectj.parsing;

import com.intellij.lang.aspectj.AspectJLanguage;
import com.intellij.lang.aspectj.psi.stub.AjAspectElementType;
import com.intellij.lang.aspectj.psi.stub.AjClassElementType;
import com.intellij.psi.tree.IElementType;

/**
 * Element types of the AspectJ syntax tree.
 */
public interface AspectJElementType {
  AjAspectElementType ASPECT = new AjAspectElementType();
  AjClassElementType INTER_TYPE_CLASS = new AjClassElementType();
  /**
   * Not a stub type, so these nodes get no stubs of their own.
   */
  IElementType INTER_TYPE_REFERENCE = new IElementType("INTER_TYPE_REFERENCE", AspectJLanguage.INSTANCE);
}

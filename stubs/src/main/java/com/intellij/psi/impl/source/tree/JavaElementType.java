// Stand-in for the host: the element types of the Java syntax tree.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.java.JavaLanguage;
import com.intellij.psi.tree.IElementType;

public interface JavaElementType {
  IElementType MODIFIER_LIST = new IElementType("MODIFIER_LIST", JavaLanguage.INSTANCE);
  IElementType REFERENCE_PARAMETER_LIST = new IElementType("REFERENCE_PARAMETER_LIST", JavaLanguage.INSTANCE);
}

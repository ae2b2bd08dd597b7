// Stand-in for the host: the element types of Java doc comments.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.java.JavaLanguage;
import com.intellij.psi.tree.IElementType;

public class JavaDocElementType {
  public static final IElementType DOC_COMMENT = new IElementType("DOC_COMMENT", JavaLanguage.INSTANCE);
}

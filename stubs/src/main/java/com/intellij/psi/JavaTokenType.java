// Stand-in for the host: the token types of the Java lexer.
package com.intellij.psi;

import com.intellij.lang.java.JavaLanguage;
import com.intellij.psi.tree.IElementType;

public interface JavaTokenType {
  IElementType IDENTIFIER = new IElementType("IDENTIFIER", JavaLanguage.INSTANCE);
}

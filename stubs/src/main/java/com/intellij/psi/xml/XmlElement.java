// Stand-in for the host: an element of an XML PSI tree.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;

public interface XmlElement extends PsiElement {
}

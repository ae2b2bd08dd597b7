// Stand-in for the host: the text inside an XML tag.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;

public interface XmlText extends PsiElement {
}

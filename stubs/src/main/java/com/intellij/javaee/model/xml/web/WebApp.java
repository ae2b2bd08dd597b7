// Stand-in for the host: the <web-app> root of web.xml.
package com.intellij.javaee.model.xml.web;

import com.intellij.psi.PsiFile;
import com.intellij.util.xml.DomElement;
import org.jetbrains.annotations.Nullable;

public interface WebApp extends DomElement {
  default @Nullable PsiFile getContainingFile() {
    return getXmlTag() == null ? null : getXmlTag().getContainingFile();
  }
}

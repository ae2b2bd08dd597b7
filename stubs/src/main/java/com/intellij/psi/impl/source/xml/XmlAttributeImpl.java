// Stand-in for the host: the host's XML attribute node.
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceService;
import com.intellij.psi.xml.XmlAttribute;
import org.jetbrains.annotations.NotNull;

public class XmlAttributeImpl implements XmlAttribute {
  public PsiReference @NotNull [] getReferences(@NotNull PsiReferenceService.Hints hints) {
    return PsiReference.EMPTY_ARRAY;
  }
}

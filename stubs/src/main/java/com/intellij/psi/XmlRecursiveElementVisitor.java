// Stand-in for the host: a visitor that walks an XML tree, element by element, down to its leaves.
package com.intellij.psi;

import com.intellij.psi.xml.XmlAttribute;
import org.jetbrains.annotations.NotNull;

public class XmlRecursiveElementVisitor extends PsiElementVisitor {
  public XmlRecursiveElementVisitor(boolean visitAllFileRoots) {
  }

  @Override
  public void visitElement(@NotNull PsiElement element) {
    if (element instanceof XmlAttribute) {
      visitXmlAttribute((XmlAttribute)element);
      return;
    }
    element.acceptChildren(this);
  }

  /** By default walks on into the attribute's children. */
  public void visitXmlAttribute(@NotNull XmlAttribute attribute) {
    attribute.acceptChildren(this);
  }
}

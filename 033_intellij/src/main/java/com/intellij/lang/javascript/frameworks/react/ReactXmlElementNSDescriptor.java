package com.intellij.lang.javascript.frameworks.react;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlNSDescriptor;
import org.jetbrains.annotations.Nullable;

/**
 * The namespace of the tags inside a JSX tag: every child tag is again described by a {@link ReactXmlElementDescriptor}
 * over the same parent namespace (e.g. HTML), and the root elements are those of that parent namespace.
 */
public class ReactXmlElementNSDescriptor implements XmlNSDescriptor {
  private final @Nullable XmlNSDescriptor myParentNSDescriptor;
  private final boolean myStrict;

  public ReactXmlElementNSDescriptor(@Nullable XmlNSDescriptor parentNSDescriptor, PsiElement context, boolean isStrict) {
    myParentNSDescriptor = parentNSDescriptor;
    myStrict = isStrict;
  }

  @Override
  public XmlElementDescriptor getElementDescriptor(XmlTag tag) {
    return new ReactXmlElementDescriptor(tag.getName(), tag, myParentNSDescriptor, myStrict);
  }

  @Override
  public XmlElementDescriptor[] getRootElementsDescriptors(@Nullable XmlDocument document) {
    return myParentNSDescriptor == null ? XmlElementDescriptor.EMPTY_ARRAY : myParentNSDescriptor.getRootElementsDescriptors(document);
  }
}

package com.intellij.lang.javascript.frameworks.react.tsx;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlNSDescriptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The namespace of the tags the TypeScript JSX declarations name: a child tag is described as its own tag, and the
 * root elements are the intrinsic tags declared in the context's scope.
 */
final class TypeScriptReactXmlElementNSDescriptor implements XmlNSDescriptor {
  @NotNull
  private final PsiElement myContext;

  TypeScriptReactXmlElementNSDescriptor(@NotNull PsiElement context) {
    myContext = context;
  }

  @Nullable
  @Override
  public XmlElementDescriptor getElementDescriptor(XmlTag tag) {
    return new TypeScriptReactXmlElementDescriptorProvider().getDescriptor(tag);
  }

  @Override
  public XmlElementDescriptor[] getRootElementsDescriptors(@Nullable XmlDocument document) {
    List<XmlElementDescriptor> descriptors = new ArrayList<>();
    for (TypeScriptPropertySignature tag : TypeScriptReactTagUtil.getIntrinsicTags(myContext)) {
      String name = tag.getName();
      if (name != null) descriptors.add(new TypeScriptReactXmlElementDescriptor(name, tag, myContext, this));
    }
    return descriptors.toArray(XmlElementDescriptor.EMPTY_ARRAY);
  }
}

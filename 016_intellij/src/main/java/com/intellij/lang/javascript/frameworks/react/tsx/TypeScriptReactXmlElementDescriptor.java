/*
 * Describes one TSX tag for XML-style completion and checking, holding a name, an optional
 * declaration and a context element fixed at construction. The namespace descriptor may be passed
 * in or is built lazily from the context, and it supplies child element descriptors. Attributes
 * come from ReactAttributeDescriptorsProvider.PROVIDER, with a fallback that accepts any attribute
 * name when the tag has no declaration or its name passes ReactXmlExtension.isComponentName.
 */
package com.intellij.lang.javascript.frameworks.react.tsx;

import com.intellij.lang.javascript.frameworks.react.ReactAttributeDescriptorsProvider;
import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ArrayUtil;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlElementsGroup;
import com.intellij.xml.XmlNSDescriptor;
import com.intellij.xml.impl.schema.AnyXmlAttributeDescriptor;
import com.intellij.xml.impl.schema.AnyXmlElementDescriptor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptReactXmlElementDescriptor implements XmlElementDescriptor {
  @NotNull
  private final String myName;
  @Nullable
  private final PsiElement myDeclaration;
  @NotNull
  private final PsiElement myContext;
  @Nullable
  private volatile XmlNSDescriptor myDescriptor;

  public TypeScriptReactXmlElementDescriptor(@NotNull String name,
                                             @Nullable PsiElement declaration,
                                             @NotNull PsiElement context,
                                             @Nullable XmlNSDescriptor defaultDescriptor) {
    myName = name;
    myDeclaration = declaration;
    myContext = context;
    // A null default is allowed; getNSDescriptor then builds one from myContext on first use.
    myDescriptor = defaultDescriptor;
  }

  @Override
  public String getQualifiedName() {
    return myName;
  }

  @Override
  public String getDefaultName() {
    return myName;
  }

  @Override
  public XmlElementDescriptor[] getElementsDescriptors(XmlTag context) {
    XmlNSDescriptor schemaNSDescriptor = getNSDescriptor();
    if(schemaNSDescriptor == null) {
      return XmlElementDescriptor.EMPTY_ARRAY;
    }
    // The context tag is ignored, so every tag is offered the namespace's root element
    // descriptors, requested with a null argument.
    return schemaNSDescriptor.getRootElementsDescriptors(null);
  }

  @Override
  public XmlElementDescriptor getElementDescriptor(XmlTag childTag, XmlTag contextTag) {
    final XmlNSDescriptor descriptor = getNSDescriptor();
    return descriptor == null ? new AnyXmlElementDescriptor(this, null) : descriptor.getElementDescriptor(childTag);
  }

  @Override
  public XmlAttributeDescriptor[] getAttributesDescriptors(@Nullable XmlTag context) {
    return ReactAttributeDescriptorsProvider.PROVIDER.getAttributeDescriptors(context);
  }

  @Override
  @Nullable
  public XmlAttributeDescriptor getAttributeDescriptor(@NonNls String attributeName, @Nullable XmlTag context) {
    XmlAttributeDescriptor descriptor = ReactAttributeDescriptorsProvider.PROVIDER.getAttributeDescriptor(attributeName, context);
    // A non-null provider result wins. For example, with no declaration and a null provider result
    // for "foo", any name is accepted through AnyXmlAttributeDescriptor. A tag that has a
    // declaration and a name failing isComponentName gets null, so the attribute stays unknown.
    return descriptor == null && (myDeclaration == null || ReactXmlExtension.isComponentName(myName)) ?
           new AnyXmlAttributeDescriptor(attributeName) :
           descriptor;
  }

  @Nullable
  public XmlAttributeDescriptor getAttributeDescriptor(XmlAttribute attribute) {
    // The attribute's parent tag is the context for the provider lookup.
    return getAttributeDescriptor(attribute.getName(), attribute.getParent());
  }

  @Override
  public XmlNSDescriptor getNSDescriptor() {
    // The field is read once into a local so the null check and the return see the same value; two
    // threads that miss at once may each build a descriptor, and the last write stays.
    XmlNSDescriptor d = myDescriptor;
    if(d == null) {
      d = new TypeScriptReactXmlElementNSDescriptor(myContext);
      myDescriptor = d;
    }
    return d;
  }

  @Override
  @Nullable
  public XmlElementsGroup getTopGroup() {
    return null;
  }

  @Override
  public int getContentType() {
    // Any content is allowed inside the tag.
    return CONTENT_TYPE_ANY;
  }

  @Nullable
  @Override
  public String getDefaultValue() {
    return null;
  }

  @Override
  @Nullable
  public PsiElement getDeclaration() {
    return myDeclaration;
  }

  @Override
  public String getName(PsiElement context) {
    return getName();
  }

  @Override
  @NotNull
  public String getName() {
    return myName;
  }

  @Override
  public void init(PsiElement element) {

  }

  @Override
  public Object[] getDependences() {
    return ArrayUtil.EMPTY_OBJECT_ARRAY;
  }
}

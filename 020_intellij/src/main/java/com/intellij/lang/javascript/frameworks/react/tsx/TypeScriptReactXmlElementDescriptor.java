/*
 * Describes a single JSX tag in a TypeScript file to the XML framework, holding its name, the
 * declaration it resolved to (possibly none) and the tag used as context. Child element lookups go
 * through a namespace descriptor, which is either the one passed in or one built lazily from the
 * context tag on first use. Attribute lookups go to ReactAttributeDescriptorsProvider.PROVIDER,
 * and when that finds nothing for a tag with no declaration, any attribute name is accepted.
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
  /**
   * Volatile so that a descriptor created lazily in getNSDescriptor by one thread is seen by
   * others; two threads racing can each build an instance, and the last write wins.
   */
  @Nullable
  private volatile XmlNSDescriptor myDescriptor;

  public TypeScriptReactXmlElementDescriptor(@NotNull String name,
                                             @Nullable PsiElement declaration,
                                             @NotNull PsiElement context,
                                             @Nullable XmlNSDescriptor parentNSDescriptor) {
    myName = name;
    myDeclaration = declaration;
    myContext = context;
    myDescriptor = parentNSDescriptor;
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
    XmlNSDescriptor descriptor = getNSDescriptor();
    if (descriptor == null) {
      return XmlElementDescriptor.EMPTY_ARRAY;
    }
    // Passes null rather than the given tag, so the list of allowed children does not depend on
    // where the tag appears.
    return descriptor.getRootElementsDescriptors(null);
  }

  @Nullable
  @Override
  public XmlElementDescriptor getElementDescriptor(XmlTag childTag, XmlTag contextTag) {
    XmlNSDescriptor descriptor = getNSDescriptor();
    if (descriptor == null) {
      return new AnyXmlElementDescriptor(this, null);
    }
    return descriptor.getElementDescriptor(childTag);
  }

  @Override
  public XmlAttributeDescriptor[] getAttributesDescriptors(@Nullable XmlTag context) {
    return ReactAttributeDescriptorsProvider.PROVIDER.getAttributeDescriptors(context);
  }

  @Override
  @Nullable
  public XmlAttributeDescriptor getAttributeDescriptor(@NonNls String attributeName, @Nullable XmlTag context) {
    XmlAttributeDescriptor descriptor = ReactAttributeDescriptorsProvider.PROVIDER.getAttributeDescriptor(attributeName, context);
    // A tag that resolved to no declaration gets a permissive descriptor for any unknown
    // attribute, so no attribute on it goes unresolved; a resolved tag keeps the provider's null
    // for names it does not know.
    return descriptor == null && myDeclaration == null ? new AnyXmlAttributeDescriptor(attributeName) : descriptor;
  }

  @Nullable
  @Override
  public XmlAttributeDescriptor getAttributeDescriptor(XmlAttribute attribute) {
    return getAttributeDescriptor(attribute.getName(), attribute.getParent());
  }

  @Override
  public XmlNSDescriptor getNSDescriptor() {
    XmlNSDescriptor descriptor = myDescriptor;
    if (descriptor == null) {
      descriptor = new TypeScriptReactXmlElementNSDescriptor(myContext);
      myDescriptor = descriptor;
    }
    return descriptor;
  }

  @Nullable
  @Override
  public XmlElementsGroup getTopGroup() {
    return null;
  }

  @Override
  public int getContentType() {
    // Component names allow any content; every other tag reports content type 1.
    return ReactXmlExtension.isComponentName(myName) ? CONTENT_TYPE_ANY : 1;
  }

  @Nullable
  @Override
  public String getDefaultValue() {
    return null;
  }

  @Nullable
  @Override
  public PsiElement getDeclaration() {
    return myDeclaration;
  }

  @Override
  public String getName(PsiElement context) {
    return getName();
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  /**
   * Nothing to initialize, because all state comes from the constructor.
   */
  @Override
  public void init(PsiElement element) {}

  @Override
  public Object[] getDependences() {
    // Empty array: the descriptor declares nothing it depends on.
    return ArrayUtil.EMPTY_OBJECT_ARRAY;
  }
}

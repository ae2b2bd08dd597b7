/*
 * Supplies attribute descriptors for JSX tags. In non-TypeScript files it looks up the object
 * `HTMLDOMPropertyConfig.Properties` in the tag's resolve scope and turns each of its properties
 * into a descriptor. In TypeScript files, or when the lookup finds nothing, it delegates to the
 * TSX provider. Non-JSX tags get no descriptors.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactAttributeDescriptorsProvider;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlAttributeDescriptorsProvider;
import com.intellij.xml.impl.BasicXmlAttributeDescriptor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactAttributeDescriptorsProvider implements XmlAttributeDescriptorsProvider {
  /**
   * Shared instance; the provider holds no state of its own.
   */
  public static final ReactAttributeDescriptorsProvider PROVIDER = new ReactAttributeDescriptorsProvider();

  /**
   * Qualified name of the object literal whose property names are taken as the known DOM attribute
   * names.
   */
  private static final String REACT_ATTRIBUTES = "HTMLDOMPropertyConfig.Properties";

  @Override
  public XmlAttributeDescriptor[] getAttributeDescriptors(XmlTag tag) {
    // Non-JSX tags return the empty array before any lookup is made.
    if (ReactXmlExtension.nonJsxTag(tag)) return XmlAttributeDescriptor.EMPTY;

    if (!DialectDetector.isTypeScript(tag)) {
      XmlAttributeDescriptor[] jsReactDescriptors = getJavaScriptReactAttributeDescriptors(tag);
      // Only a non-empty result is returned here; an empty one falls through to the TSX provider.
      if (jsReactDescriptors.length > 0) return jsReactDescriptors;
    }

    return TypeScriptReactAttributeDescriptorsProvider.PROVIDER_TSX.getAttributeDescriptors(tag);
  }

  @NotNull
  private static XmlAttributeDescriptor[] getJavaScriptReactAttributeDescriptors(XmlTag tag) {
    JSClassResolver classResolver = JSDialectSpecificHandlersFactory.forElement(tag).getClassResolver();

    Collection<JSQualifiedNamedElement> reactAttributes =
      classResolver.findElementsByQName(REACT_ATTRIBUTES, JSResolveUtil.getResolveScope(tag));
    // If several elements share the qualified name, only the first is used.
    JSQualifiedNamedElement reactAttributesObject = ContainerUtil.getFirstItem(reactAttributes);

    // The found element counts only if it is a property initialised with an object literal;
    // anything else leaves this null and the method returns the empty array.
    JSObjectLiteralExpression attributesList =
      reactAttributesObject instanceof JSProperty ? ((JSProperty)reactAttributesObject).getObjectLiteralExpressionInitializer() : null;

    if (attributesList != null) {
      return ContainerUtil.map2Array(attributesList.getProperties(), XmlAttributeDescriptor.class, new Function<JSProperty, XmlAttributeDescriptor>() {
        @Override
        public XmlAttributeDescriptor fun(JSProperty property) {
          // Each descriptor takes the property's name as the attribute name and keeps the property
          // as its declaration.
          return new ReactAttributeDescriptor(property.getName(), property);
        }
      });
    }

    return XmlAttributeDescriptor.EMPTY;
  }

  @Nullable
  @Override
  public XmlAttributeDescriptor getAttributeDescriptor(String attributeName, XmlTag tag) {
    if (ReactXmlExtension.nonJsxTag(tag)) return null;

    if (!DialectDetector.isTypeScript(tag)) {
      XmlAttributeDescriptor reactAttribute = getJavaScriptReactAttributeDescriptor(attributeName, tag);
      if (reactAttribute != null) return reactAttribute;
    }

    return TypeScriptReactAttributeDescriptorsProvider.PROVIDER_TSX.getAttributeDescriptor(attributeName, tag);
  }

  @Nullable
  private static XmlAttributeDescriptor getJavaScriptReactAttributeDescriptor(String attributeName, XmlTag tag) {
    JSClassResolver classResolver = JSDialectSpecificHandlersFactory.forElement(tag).getClassResolver();
    // For attributeName "className" this looks up `HTMLDOMPropertyConfig.Properties.className` and
    // keeps the first match.
    JSQualifiedNamedElement attribute = ContainerUtil.getFirstItem(classResolver.findElementsByQName(
      REACT_ATTRIBUTES + "." + attributeName, JSResolveUtil.getResolveScope(tag)));

    // A match that is not a property gives null, and the caller then asks the TSX provider.
    return (attribute instanceof JSProperty) ? new ReactAttributeDescriptor(attributeName, attribute) : null;
  }

  /**
   * Descriptor for a single React DOM attribute. It is never required, ID-typed, enumerated or
   * fixed, and has no default value. `getDeclaration` returns the element it was built from.
   */
  public static class ReactAttributeDescriptor extends BasicXmlAttributeDescriptor {
    private final String myAttributeName;

    @NotNull private final PsiElement myDeclaration;

    public ReactAttributeDescriptor(String attributeName, @NotNull PsiElement declaration) {
      myAttributeName = attributeName;
      myDeclaration = declaration;
    }

    @Override
    public boolean isRequired() {
      return false;
    }

    @Override
    public boolean hasIdType() {
      return false;
    }

    @Override
    public boolean hasIdRefType() {
      return false;
    }

    @Override
    public boolean isEnumerated() {
      return false;
    }

    @Override
    public PsiElement getDeclaration() {
      return myDeclaration;
    }

    @Override
    public String getName() {
      return myAttributeName;
    }

    /**
     * Left empty because the constructor already sets both fields.
     */
    @Override
    public void init(PsiElement element) {

    }

    @Override
    public Object[] getDependences() {
      // No dependencies are reported for this descriptor.
      return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }

    @Override
    public boolean isFixed() {
      return false;
    }

    @Nullable
    @Override
    public String getDefaultValue() {
      return null;
    }

    @Override
    public String[] getEnumeratedValues() {
      return ArrayUtil.EMPTY_STRING_ARRAY;
    }
  }
}

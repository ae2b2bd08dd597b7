/*
 * Supplies XML attribute descriptors for JSX tags in TSX files, but only for tags that
 * ReactXmlExtension does not treat as component names. For those tags both lookups delegate to
 * TypeScriptReactTagUtil, while component tags get an empty array or null.
 */
package com.intellij.lang.javascript.frameworks.react.tsx;

import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlAttributeDescriptorsProvider;

import org.jetbrains.annotations.Nullable;

public class TypeScriptReactAttributeDescriptorsProvider implements XmlAttributeDescriptorsProvider {

  /**
   * Shared instance; the class has no fields, so one object can serve every caller.
   */
  public static final TypeScriptReactAttributeDescriptorsProvider PROVIDER_TSX = new TypeScriptReactAttributeDescriptorsProvider();

  @Override
  public XmlAttributeDescriptor[] getAttributeDescriptors(XmlTag context) {
    if (!ReactXmlExtension.isComponentName(context.getName())) {
      // for standard tags only
      return TypeScriptReactTagUtil.getXmlAttributeDescriptors(context);
    }

    return XmlAttributeDescriptor.EMPTY;
  }

  @Nullable
  @Override
  public XmlAttributeDescriptor getAttributeDescriptor(String attributeName, XmlTag context) {
    if (!ReactXmlExtension.isComponentName(context.getName())) {
      // for standard tags only
      return TypeScriptReactTagUtil.getXmlAttributeDescriptor(attributeName, context);
    }

    return null;
  }
}

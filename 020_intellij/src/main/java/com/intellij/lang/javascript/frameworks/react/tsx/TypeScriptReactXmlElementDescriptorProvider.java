/*
 * Builds element descriptors for JSX tags by resolving each tag to a component declaration when
 * its name is a component name, or otherwise to a standard tag declaration. Non-JSX tags get no
 * descriptor. An unresolved tag still gets one in TypeScript files, but not in other dialects.
 */
package com.intellij.lang.javascript.frameworks.react.tsx;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.xml.XmlElementDescriptorProvider;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlNSDescriptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptReactXmlElementDescriptorProvider implements XmlElementDescriptorProvider {

  @Nullable
  @Override
  public XmlElementDescriptor getDescriptor(@NotNull XmlTag tag) {
    if (ReactXmlExtension.nonJsxTag(tag)) return null;

    PsiElement signature = resolveToTagOrComponent(tag);

    if (signature == null && !DialectDetector.isTypeScript(tag)) return null;

    XmlNSDescriptor parentNSDescriptor = null;

    // The parent namespace descriptor is passed only when the tag lacks the tags namespace;
    // otherwise null makes the element descriptor build its own lazily.
    if (!TypeScriptReactTagUtil.hasTagsNamespace(tag)) {
      parentNSDescriptor = tag.getNSDescriptor(tag.getNamespace(), false);
    }
    return new TypeScriptReactXmlElementDescriptor(tag.getName(), signature, tag, parentNSDescriptor);
  }

  public static PsiElement resolveToTagOrComponent(@NotNull XmlTag tag) {
    PsiElement signature;
    if (ReactXmlExtension.isComponentName(tag.getName())) {
      signature = TypeScriptReactComponentUtil.resolveComponent(tag);
    }
    else {
      signature = TypeScriptReactTagUtil.resolveTag(tag);
    }
    return signature;
  }
}

package com.intellij.lang.javascript.frameworks.react.tsx;

import com.intellij.lang.javascript.frameworks.react.ReactAttributeDescriptor;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import com.intellij.xml.XmlAttributeDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Intrinsic (lower-case) JSX tags described by the TypeScript declarations: a tag resolves to the member of the
 * {@code JSX.IntrinsicElements} interface with its name, and its attributes are the properties of that member's type.
 */
public final class TypeScriptReactTagUtil {
  private static final String INTRINSIC_ELEMENTS = "JSX.IntrinsicElements";

  private TypeScriptReactTagUtil() {
  }

  /** The {@code JSX.IntrinsicElements} member named like the tag, or null when the declarations have none. */
  public static @Nullable TypeScriptPropertySignature resolveTag(@NotNull XmlTag tag) {
    String name = tag.getName();
    for (JSPsiElementBase member : JSClassResolver.getInstance().findNamespaceMembers(INTRINSIC_ELEMENTS, JSResolveUtil.getResolveScope(tag))) {
      if (member instanceof TypeScriptPropertySignature && name.equals(member.getName())) {
        return (TypeScriptPropertySignature)member;
      }
    }
    return null;
  }

  /** Whether the declarations in the context's scope hold the {@code JSX.IntrinsicElements} namespace of tags. */
  public static boolean hasTagsNamespace(@NotNull PsiElement context) {
    return !getIntrinsicTags(context).isEmpty();
  }

  /** The members of {@code JSX.IntrinsicElements} in the context's scope, one per intrinsic tag. */
  public static @NotNull List<TypeScriptPropertySignature> getIntrinsicTags(@NotNull PsiElement context) {
    List<TypeScriptPropertySignature> tags = new ArrayList<>();
    for (JSPsiElementBase member : JSClassResolver.getInstance().findNamespaceMembers(INTRINSIC_ELEMENTS, JSResolveUtil.getResolveScope(context))) {
      if (member instanceof TypeScriptPropertySignature) tags.add((TypeScriptPropertySignature)member);
    }
    return tags;
  }

  /** Passes each property of the tag member's type to the processor until it returns false. */
  public static void processAttributes(@NotNull TypeScriptPropertySignature property,
                                       @NotNull Processor<? super JSRecordType.PropertySignature> processor) {
    processAttributes(property.getJSType(), processor);
  }

  private static void processAttributes(@Nullable JSType type, @NotNull Processor<? super JSRecordType.PropertySignature> processor) {
    if (type == null) return;
    for (JSRecordType.PropertySignature signature : type.asRecordType().getProperties()) {
      if (!processor.process(signature)) return;
    }
  }

  /** The attributes the declarations give the intrinsic tag; none when they do not declare it. */
  public static XmlAttributeDescriptor @NotNull [] getXmlAttributeDescriptors(@NotNull XmlTag tag) {
    TypeScriptPropertySignature property = resolveTag(tag);
    return property == null ? XmlAttributeDescriptor.EMPTY : getXmlAttributeDescriptors(property);
  }

  /** The attribute of that name the declarations give the intrinsic tag, or null. */
  public static @Nullable XmlAttributeDescriptor getXmlAttributeDescriptor(@NotNull String attributeName, @NotNull XmlTag tag) {
    TypeScriptPropertySignature property = resolveTag(tag);
    return property == null ? null : getXmlAttributeDescriptor(attributeName, property.getJSType());
  }

  public static XmlAttributeDescriptor @NotNull [] getXmlAttributeDescriptors(@NotNull TypeScriptPropertySignature property) {
    return getXmlAttributeDescriptors(property.getJSType());
  }

  /** One descriptor for each property of the props type that has a declaration; none for a null type. */
  public static XmlAttributeDescriptor @NotNull [] getXmlAttributeDescriptors(@Nullable JSType type) {
    List<XmlAttributeDescriptor> result = new ArrayList<>();
    processAttributes(type, signature -> {
      XmlAttributeDescriptor descriptor = createAttributeDescriptor(signature, false);
      if (descriptor != null) result.add(descriptor);
      return true;
    });
    return result.toArray(XmlAttributeDescriptor.EMPTY);
  }

  /** The descriptor of the props type's property with that name, or null when there is none. */
  public static @Nullable XmlAttributeDescriptor getXmlAttributeDescriptor(@NotNull String attributeName, @Nullable JSType type) {
    if (type == null) return null;
    JSRecordType.PropertySignature signature = type.asRecordType().findPropertySignature(attributeName);
    return signature == null ? null : createAttributeDescriptor(signature, false);
  }

  /** A descriptor backed by the property's declaration; null when the property has no single declaration. */
  public static @Nullable XmlAttributeDescriptor createAttributeDescriptor(@NotNull JSRecordType.PropertySignature signature,
                                                                           boolean isWeakResolve) {
    PsiElement declaration = signature.getMemberSource().getSingleElement();
    if (declaration == null) return null;
    return ReactAttributeDescriptor.create(signature.getMemberName(), declaration, isWeakResolve);
  }
}

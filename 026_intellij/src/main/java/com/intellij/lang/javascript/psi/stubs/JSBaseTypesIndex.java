/*
 * Serves a string-keyed stub index of JS elements by base type, and encodes a namespace's type
 * text with trailing markers for static context, unknown context and locality.
 * serializeHierarchyElement writes those markers and deserializeHierarchyElement strips them in
 * reverse order to rebuild the type. areTypesRelevant decodes a stored string and checks it
 * against a namespace by context, file scope and type text.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSBaseTypesIndex extends StringStubIndexExtension<JSElement> {

  public static final StubIndexKey<String, JSElement> KEY = StubIndexKey.createIndexKey("JS.base.types.index");

  /**
   * Each marker begins with the character code 1, so the first such character marks where the
   * plain type text ends.
   */
  private static final String STATIC_SUFFIX = "\1s";
  private static final String UNKNOWN_CONTEXT_SUFFIX = "\1u";
  private static final String LOCAL_NS_SUFFIX = "\1l";

  private static final int VERSION = 1;

  @NotNull
  @Override
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }

  @Override
  public int getVersion() {
    // Adding to the inherited version means raising VERSION changes the reported index version.
    return super.getVersion() + VERSION;
  }

  @NotNull
  public static String getHierarchyIndexKey(@NotNull String superTypeText) {
    // Cutting at the first code-1 character drops every suffix marker, so "a.B\1s" is reduced to
    // "a.B" before parsing.
    int ind = superTypeText.indexOf(1);
    String castedToString = null;
    if (ind >= 0) {
      superTypeText = superTypeText.substring(0, ind);
    }
    final JSType castType = JSTypeUtils.createType(superTypeText, JSTypeSource.EXPLICITLY_DECLARED);
    if (castType != null) {
      castedToString = JSTypeUtils.getQualifiedNameMatchingType(castType, false);
    }
    // Falls back to the raw, suffix-free text when it cannot be parsed or yields no qualified
    // name.
    return castedToString != null ? castedToString : superTypeText;
  }

  @NotNull
  public static String getTextForProcessingHierarchy(@NotNull JSQualifiedName qualifiedName, @NotNull JSContext context) {
    String result = qualifiedName.getQualifiedName();
    // At most one of these two suffixes is added because the context holds a single value;
    // INSTANCE adds none.
    if (context == JSContext.STATIC) result += STATIC_SUFFIX;
    if (context == JSContext.UNKNOWN) result += UNKNOWN_CONTEXT_SUFFIX;
    return result;
  }

  @NotNull
  public static String getHierarchyIndexKey(@NotNull JSNamespace ns) {
    return ns.getTypeText(JSType.TypeTextFormat.SIMPLE);
  }

  @NotNull
  public static String serializeHierarchyElement(@NotNull final JSNamespace ns) {
    StringBuilder text = new StringBuilder(ns.getTypeText(JSType.TypeTextFormat.SIMPLE));
    // Context markers go before the local marker, which the decoder relies on when it strips the
    // local marker first.
    if (ns.getJSContext() == JSContext.STATIC) text.append(STATIC_SUFFIX);
    if (ns.getJSContext() == JSContext.UNKNOWN) text.append(UNKNOWN_CONTEXT_SUFFIX);
    if (ns.isLocal()) text.append(LOCAL_NS_SUFFIX);
    return text.toString();
  }

  @Nullable
  public static JSType deserializeHierarchyElement(@NotNull String elementText, @Nullable PsiFile context) {
    boolean isLocal = false;
    // Markers are removed last-written first: "a.B\1s\1l" loses "\1l" here, then "\1s" below,
    // leaving "a.B" with STATIC and local set.
    if (elementText.endsWith(LOCAL_NS_SUFFIX)) {
      isLocal = true;
      elementText = StringUtil.trimEnd(elementText, LOCAL_NS_SUFFIX);
    }
    // With no context marker the text is read as instance context.
    JSContext jsContext = JSContext.INSTANCE;
    if (elementText.endsWith(STATIC_SUFFIX)) {
      jsContext = JSContext.STATIC;
      elementText = StringUtil.trimEnd(elementText, STATIC_SUFFIX);
    }
    if (elementText.endsWith(UNKNOWN_CONTEXT_SUFFIX)) {
      jsContext = JSContext.UNKNOWN;
      elementText = StringUtil.trimEnd(elementText, UNKNOWN_CONTEXT_SUFFIX);
    }
    final JSType baseType = JSTypeUtils.createType(elementText, JSTypeSourceFactory.createTypeSource(context, true));
    JSGenericTypeImpl genericType = null;
    JSType type = baseType;
    // A generic wrapper is unpacked so the context and locality checks apply to the underlying
    // type, not the wrapper.
    if (baseType instanceof JSGenericTypeImpl) {
      genericType = (JSGenericTypeImpl)baseType;
      type = genericType.getType();
    }
    if (type instanceof JSNamedType) {
      JSNamedType namedType = (JSNamedType)type;
      // A new namespace is built only when the parsed context disagrees with the decoded one or
      // the element is local; otherwise the parsed type is kept.
      if (jsContext != namedType.getJSContext() || isLocal) {
        type = JSNamedTypeFactory.createNamespace(namedType.getQualifiedName(), type.getSource(),
                                                  JSTypeContext.fromJSContext(jsContext, false),
                                                  isLocal);
        if (genericType != null) {
          // The rebuilt namespace is wrapped again with the original generic arguments so they are
          // not lost.
          type = new JSGenericTypeImpl(genericType.getSource(), type, genericType.getArguments());
        }
      }
      else if (genericType != null) {
        type = genericType;
      }
      return type;
    }
    // not a named type: only a generic wrapper (if any) is returned
    return genericType;
  }

  public static boolean areTypesRelevant(@NotNull JSNamespace namespace,
                                         @NotNull String refTypeString,
                                         @NotNull PsiFile refFile) {
    // No file context is given, so the type source is created without a file.
    JSType deserialized = deserializeHierarchyElement(refTypeString, null);
    if (deserialized == null) {
      return false;
    }
    JSNamespace targetNamespace = JSTypeUtils.getNamespaceMatchingType(deserialized, false);
    // Differing contexts are rejected unless either side is UNKNOWN, which matches any context.
    if (targetNamespace == null
        || namespace.getJSContext() != targetNamespace.getJSContext() &&
           namespace.getJSContext() != JSContext.UNKNOWN &&
           targetNamespace.getJSContext() != JSContext.UNKNOWN) {
      return false;
    }
    if (targetNamespace.isLocal()) {
      // A local target only matches a namespace from the referencing file; a namespace with no
      // scope file passes this check.
      PsiFile namespaceFile = namespace.getSource().getScope();
      if (namespaceFile != null && !namespaceFile.equals(refFile)) {
        return false;
      }
    }
    // The final match compares the simple type text of both namespaces exactly.
    return namespace.getTypeText(JSType.TypeTextFormat.SIMPLE)
      .equals(targetNamespace.getTypeText(JSType.TypeTextFormat.SIMPLE));
  }
}

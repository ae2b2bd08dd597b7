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

  private static final int VERSION = 1;

  private static final String STATIC_SUFFIX = "\u0001s";
  private static final String UNKNOWN_CONTEXT_SUFFIX = "\u0001u";
  private static final String LOCAL_NS_SUFFIX = "\u0001l";

  @NotNull
  @Override
  public StubIndexKey<String, JSElement> getKey() {
    return KEY;
  }

  @Override
  public int getVersion() {
    return super.getVersion() + VERSION;
  }

  @NotNull
  public static String serializeHierarchyElement(@NotNull JSQualifiedName qualifiedName, @NotNull JSContext jsContext) {
    String text = qualifiedName.getQualifiedName();
    if (jsContext == JSContext.STATIC) {
      text += STATIC_SUFFIX;
    }
    if (jsContext == JSContext.UNKNOWN) {
      text += UNKNOWN_CONTEXT_SUFFIX;
    }
    return text;
  }

  @NotNull
  public static String getHierarchyIndexKey(@NotNull JSNamespace ns) {
    String str = ns.getTypeText(JSType.TypeTextFormat.SIMPLE);
    if (ns.isLocal()) {
      str += LOCAL_NS_SUFFIX;
    }
    return str;
  }

  /**
   * Index key for a serialized type: its qualified name with context suffixes dropped, keeping the local marker
   */
  @NotNull
  public static String getHierarchyIndexKey(@NotNull String serializedType) {
    final boolean local = serializedType.contains(LOCAL_NS_SUFFIX);

    final int ix = serializedType.indexOf('\u0001');
    if (ix >= 0) {
      serializedType = serializedType.substring(0, ix);
    }
    final JSType type = JSTypeUtils.createType(serializedType, JSTypeSource.EXPLICITLY_DECLARED);
    String s = type != null ? JSTypeUtils.getQualifiedNameMatchingType(type, false) : null;
    if (s == null) s = serializedType;
    return local ? s + LOCAL_NS_SUFFIX : s;
  }

  @NotNull
  public static String serializeHierarchyElement(@NotNull JSNamespace ns) {
    final StringBuilder text = new StringBuilder(ns.getTypeText(JSType.TypeTextFormat.SIMPLE));
    if (ns.getJSContext() == JSContext.STATIC) {
      text.append(STATIC_SUFFIX);
    }
    if (ns.getJSContext() == JSContext.UNKNOWN) {
      text.append(UNKNOWN_CONTEXT_SUFFIX);
    }
    if (ns.isLocal()) {
      text.append(LOCAL_NS_SUFFIX);
    }
    return text.toString();
  }

  /**
   * Deserialize the base type, restoring its context and locality from the suffixes.
   *
   * @param file       file used as the source of the created type
   */
  @Nullable
  public static JSType deserializeHierarchyElement(@NotNull String serializedType, @Nullable final PsiFile file) {
    JSContext context = JSContext.INSTANCE;

    boolean local = false;
    if (serializedType.endsWith(LOCAL_NS_SUFFIX)) {
      local = true;
      serializedType = StringUtil.trimEnd(serializedType, LOCAL_NS_SUFFIX);
    }

    if (serializedType.endsWith(STATIC_SUFFIX)) {
      context = JSContext.STATIC;
      serializedType = StringUtil.trimEnd(serializedType, STATIC_SUFFIX);
    }

    if (serializedType.endsWith(UNKNOWN_CONTEXT_SUFFIX)) {
      context = JSContext.UNKNOWN;
      serializedType = StringUtil.trimEnd(serializedType, UNKNOWN_CONTEXT_SUFFIX);
    }
    JSType base = JSTypeUtils.createType(serializedType, JSTypeSourceFactory.createTypeSource(file, true));
    JSGenericTypeImpl generic = null;

    if (base instanceof JSGenericTypeImpl) {
      generic = (JSGenericTypeImpl)base;
      base = ((JSGenericTypeImpl)base).getType();
    }

    if (base instanceof JSNamedType) {
      final JSNamedType base2 = (JSNamedType)base;

      if (context == base2.getJSContext() && !local) {
        return generic != null ? generic : base;
      }

      base = JSNamedTypeFactory.createNamespace(base2.getQualifiedName(), base.getSource(), JSTypeContext.fromJSContext(context, false),
                                                local);
      if (generic != null) {
        base = new JSGenericTypeImpl(generic.getSource(), base, generic.getArguments());
      }
    }
    else {
      return generic;
    }
    return base;
  }

  /**
   * Check whether the serialized type denotes the given namespace, taking context and file-local scope into account
   */
  public static boolean areTypesRelevant(@NotNull JSNamespace namespace, @NotNull String serializedType, @NotNull PsiFile serializedTypeFile) {
    final JSType serType = deserializeHierarchyElement(serializedType, null);
    if (serType == null) return false;
    final JSNamespace serNs = JSTypeUtils.getNamespaceMatchingType(serType, false);
    if (serNs == null) return false;

    if (namespace.getJSContext() != serNs.getJSContext() && namespace.getJSContext() != JSContext.UNKNOWN && serNs.getJSContext() != JSContext.UNKNOWN) {
      return false;
    }

    if (serNs.isLocal()) {
      final PsiFile callingPsiFile = namespace.getSource().getScope();
      if (callingPsiFile != null && !callingPsiFile.equals(serializedTypeFile)) {
        return false;
      }
    }

    final String currentKey = namespace.getTypeText(JSType.TypeTextFormat.SIMPLE);
    return currentKey.equals(serNs.getTypeText(JSType.TypeTextFormat.SIMPLE));
  }
}

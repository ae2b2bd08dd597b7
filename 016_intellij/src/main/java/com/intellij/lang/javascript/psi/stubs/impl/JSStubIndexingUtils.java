/*
 * Turns JavaScript qualified names and inheritance references into indexing data.
 * addImplicitNamespaces adds an implicit Namespace element for each enclosing name.
 * processExtendCall works out type strings for a derived reference and a base reference. It then
 * records base-type links with or without the static suffix, depending on whether each side is an
 * instance (prototype) or static reference. evaluateTypeString uses the same two-step name lookup
 * as the base-type path, for a single reference.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSymbolNamespace;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStubIndexingUtils {
  /**
   * Walks up from the parent of elementQualifiedName to the root, starting with the nearest
   * ancestor; the name itself is not added. Each ancestor becomes a Namespace element named by its
   * getName, placed under its own parent.
   */
  public static void addImplicitNamespaces(final @NotNull JSQualifiedName elementQualifiedName,
                                           final @NotNull Collection<JSImplicitElement> outElements,
                                           final @Nullable PsiElement element) {
    for (JSQualifiedName parent = elementQualifiedName.getParent(); parent != null; parent = parent.getParent()) {
      final JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(parent.getName(), element)
          .setNamespace(parent.getParent()).setType(JSImplicitElement.Type.Namespace);
      outElements.add(new JSImplicitElementImpl(builder));
    }
  }

  public static void processExtendCall(@NotNull JSReferenceExpression typeRef,
                                       @NotNull JSReferenceExpression baseTypeRef,
                                       @NotNull JSContext extensionContext,
                                       @NotNull JSElementIndexingData outIndexingData) {
    // First tries to evaluate the namespace locally. If that fails, it builds one from the
    // reference in extensionContext.
    JSSymbolNamespace ns = JSSymbolUtil.evaluateNamespaceLocally(typeRef);
    if (ns == null) {
      ns = JSSymbolUtil.createNamespaceFromReferenceExpression(typeRef, extensionContext, true);
    }

    JSContext typeExpressionContext = extensionContext;
    JSContext baseTypeExpressionContext = extensionContext;

    JSReferenceExpression typeExpression = typeRef;
    JSReferenceExpression baseTypeExpression = baseTypeRef;

    // For "X.prototype", the code drops "prototype" and forces the INSTANCE context. If the
    // qualifier is not a reference, the expression becomes null and nothing is recorded.
    if ("prototype".equals(typeExpression.getReferenceName())) {
      JSExpression typeQualifier = typeExpression.getQualifier();
      typeExpression = typeQualifier instanceof JSReferenceExpression ? (JSReferenceExpression)typeQualifier : null;
      typeExpressionContext = JSContext.INSTANCE;
    }

    if ("prototype".equals(baseTypeExpression.getReferenceName())) {
      JSExpression typeQualifier = baseTypeExpression.getQualifier();
      baseTypeExpression = typeQualifier instanceof JSReferenceExpression ? (JSReferenceExpression)typeQualifier : null;
      baseTypeExpressionContext = JSContext.INSTANCE;
    }

    if (typeExpression != null && baseTypeExpression != null) {
      String baseTypeString = null;

      {
        // The base type string comes from the locally evaluated namespace if there is one. A known
        // context on that namespace is combined into the base context. If there is no local
        // namespace, the base type string falls back to getReferencedNamespace.
        final JSSymbolNamespace baseTypeNs = JSSymbolUtil.evaluateNamespaceLocally(baseTypeExpression);

        if (baseTypeNs != null) {
          if (baseTypeNs.getQualifiedName() != null) {
            baseTypeString = baseTypeNs.getQualifiedName().getQualifiedName();
          }

          if (baseTypeNs.getJSContext() != JSContext.UNKNOWN) {
            baseTypeExpressionContext = JSTypeUtils.combineJSContexts(baseTypeExpressionContext, baseTypeNs.getJSContext());
          }
        }

        if (baseTypeString == null) {
          final JSQualifiedName qualifiedName = JSSymbolUtil.getReferencedNamespace(baseTypeExpression);
          if (qualifiedName != null) {
            baseTypeString = qualifiedName.getQualifiedName();
          }
        }
      }

      // Uses the namespace of the original typeRef when it has a qualified name. Otherwise it uses
      // the accurate reference name of the reference after "prototype" is stripped.
      String typeString = ns != null && ns.getQualifiedName() != null
                          ? ns.getQualifiedName().getQualifiedName()
                          : JSQualifiedNameImpl.toString(JSSymbolUtil.getAccurateReferenceName(typeExpression));

      // Records up to four pairings of the type and base type, in plain or static-suffixed form.
      // For example, INSTANCE and INSTANCE give only the plain-to-plain pair, and STATIC and
      // STATIC give only the static-to-static pair. Contexts that are neither STATIC nor INSTANCE
      // add all four.
      if (typeString != null && baseTypeString != null) {
        if (typeExpressionContext != JSContext.STATIC && baseTypeExpressionContext != JSContext.STATIC) {
          outIndexingData.addBaseType(typeString, baseTypeString);
        }

        if (typeExpressionContext != JSContext.INSTANCE && baseTypeExpressionContext != JSContext.INSTANCE) {
          outIndexingData.addBaseType(JSNamedType.appendStaticSuffix(typeString), JSNamedType.appendStaticSuffix(baseTypeString));
        }

        if (typeExpressionContext != JSContext.INSTANCE && baseTypeExpressionContext != JSContext.STATIC) {
          outIndexingData.addBaseType(JSNamedType.appendStaticSuffix(typeString), baseTypeString);
        }
        if (typeExpressionContext != JSContext.STATIC && baseTypeExpressionContext != JSContext.INSTANCE) {
          outIndexingData.addBaseType(typeString, JSNamedType.appendStaticSuffix(baseTypeString));
        }
      }
    }
  }

  /**
   * Uses the qualified name of the local namespace first, then falls back to
   * getReferencedNamespace. Returns null when neither gives a name.
   */
  @Nullable
  public static String evaluateTypeString(@NotNull JSReferenceExpression typeExpression) {
    final JSSymbolNamespace ns = JSSymbolUtil.evaluateNamespaceLocally(typeExpression);
    if (ns != null && ns.getQualifiedName() != null) {
      return ns.getQualifiedName().getQualifiedName();
    }

    final JSQualifiedName qualifiedName = JSSymbolUtil.getReferencedNamespace(typeExpression);
    return qualifiedName != null ? qualifiedName.getQualifiedName() : null;
  }
}

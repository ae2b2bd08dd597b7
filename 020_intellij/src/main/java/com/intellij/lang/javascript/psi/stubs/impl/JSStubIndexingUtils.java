/*
 * Turns JavaScript reference expressions into namespace and base-type facts used when indexing
 * stubs. Type strings are looked up through JSSymbolUtil's local namespace evaluation first and,
 * failing that, through the referenced namespace. processExtendCall records a type and its base as
 * up to four base-type pairs, one for each combination of the instance side and the static side.
 * It strips a trailing prototype from each expression, and that side then counts as instance-only.
 * addImplicitNamespaces emits a namespace element for each enclosing qualifier of a name.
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
  public static void addImplicitNamespaces(@NotNull JSQualifiedName elementQualifiedName, @NotNull Collection<JSImplicitElement> outElements,
                                           @Nullable PsiElement element)
  {
    JSQualifiedName next;
    JSQualifiedName current = elementQualifiedName;
    // Walks up the qualifiers, not the name itself: for a.b.c it adds b with namespace a, then a
    // with a.getParent() as its namespace, and stops once getParent() returns null.
    while ((next = current.getParent()) != null) {
      final JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(next.getName(), element).setNamespace(next.getParent()).setProperties(
        JSImplicitElement.Property.MinorImportance).setType(JSImplicitElement.Type.Namespace);
      outElements.add(new JSImplicitElementImpl(builder));
      current = next;
    }
  }


  /** The namespace a plain dotted reference names in the given context (a trailing prototype gives the instance side); null when it is none. */
  public static @Nullable com.intellij.lang.javascript.psi.JSNamespace getNamespaceFromReferenceExpression(@NotNull JSReferenceExpression expression,
                                                                                                        @NotNull JSContext context) {
    // Returns null when JSSymbolUtil finds no namespace; otherwise builds one from its qualified
    // name and context, tied to the expression.
    JSSymbolNamespace ns = JSSymbolUtil.createNamespaceFromReferenceExpression(expression, context, true);
    return ns == null ? null : com.intellij.lang.javascript.psi.types.JSNamedTypeFactory.createNamespace(ns.getQualifiedName(), ns.getJSContext(), expression);
  }

  /** Whether the variable's initializer is kept in the stub tree as well: it is itself a stub-based element. */
  public static boolean keepsInitializerStub(@NotNull com.intellij.lang.javascript.psi.JSVariable variable) {
    return variable.getInitializer() instanceof com.intellij.psi.StubBasedPsiElement;
  }

  @SuppressWarnings("RedundantIfStatement")
  public static void processExtendCall(@NotNull JSReferenceExpression _typeExpression,
                                        @NotNull JSReferenceExpression _baseTypeExpression,
                                        @NotNull final JSContext extensionContext,
                                        @NotNull JSElementIndexingData outIndexingData) {
    // The type's namespace comes from the expression as written, before any prototype is stripped,
    // and falls back to the extension context when local evaluation fails.
    JSSymbolNamespace ns = JSSymbolUtil.evaluateNamespaceLocally(_typeExpression);
    if (ns == null) ns = JSSymbolUtil.createNamespaceFromReferenceExpression(_typeExpression, extensionContext, true);

    // Both sides start in the extension context; a trailing prototype switches that side to
    // INSTANCE.
    JSContext typeExpressionContext = extensionContext;
    JSContext baseTypeExpressionContext = extensionContext;

    JSReferenceExpression typeExpression = _typeExpression;
    JSReferenceExpression baseTypeExpression = _baseTypeExpression;

    // For X.prototype the side becomes X; if the qualifier is not a reference, the side becomes
    // null and nothing is recorded.
    if ("prototype".equals(typeExpression.getReferenceName())) {
      final JSExpression typeQualifier = typeExpression.getQualifier();
      typeExpression = typeQualifier instanceof JSReferenceExpression ? (JSReferenceExpression)typeQualifier : null;
      typeExpressionContext = JSContext.INSTANCE;
    }

    if ("prototype".equals(baseTypeExpression.getReferenceName())) {
      final JSExpression typeQualifier = baseTypeExpression.getQualifier();
      baseTypeExpression = typeQualifier instanceof JSReferenceExpression ? (JSReferenceExpression)typeQualifier : null;
      baseTypeExpressionContext = JSContext.INSTANCE;
    }

    if (typeExpression != null && baseTypeExpression != null) {
      String baseTypeString = null;

      // A locally evaluated base namespace gives both the base name and, when its context is
      // known, a context merged into the base side's context.
      final JSSymbolNamespace baseTypeNs = JSSymbolUtil.evaluateNamespaceLocally(baseTypeExpression);

      if (baseTypeNs != null) {
        if (baseTypeNs.getQualifiedName() != null) baseTypeString = baseTypeNs.getQualifiedName().getQualifiedName();
        if (baseTypeNs.getJSContext() != JSContext.UNKNOWN) baseTypeExpressionContext = JSTypeUtils.combineJSContexts(baseTypeExpressionContext, baseTypeNs.getJSContext());
      }

      // Same fallback as evaluateTypeString: the namespace the expression refers to.
      if (baseTypeString == null) {
        JSQualifiedName qualifiedName = JSSymbolUtil.getReferencedNamespace(baseTypeExpression);
        if (qualifiedName != null) {
          baseTypeString = qualifiedName.getQualifiedName();
        }
      }

      // Prefers the namespace found from the unstripped expression; otherwise uses the accurate
      // reference name of the stripped type expression, which may be null.
      final String typeString = ns != null && ns.getQualifiedName() != null ? ns.getQualifiedName().getQualifiedName() : JSQualifiedNameImpl.toString(JSSymbolUtil.getAccurateReferenceName(typeExpression));

      // Each pair is added unless one side's context rules it out; the static suffix marks the
      // static side. Example: type A.prototype (INSTANCE) with base B in a context that is neither
      // STATIC nor INSTANCE adds A to B and A to B with the static suffix, and skips both pairs
      // with a static A.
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

  @Nullable
  public static String evaluateTypeString(@NotNull JSReferenceExpression typeExpression) {
    JSSymbolNamespace ns = JSSymbolUtil.evaluateNamespaceLocally(typeExpression);

    if (ns != null && ns.getQualifiedName() != null) return ns.getQualifiedName().getQualifiedName();

    final JSQualifiedName qualifiedName = JSSymbolUtil.getReferencedNamespace(typeExpression);
    return qualifiedName != null ? qualifiedName.getQualifiedName() : null;
  }
}

/*
 * Resolves type and object names from a PSI context through the ES6 qualified name resolver and
 * wraps the hits in a JSTypeResolveResult. Every public lookup funnels into the two-argument
 * resolveName; the JSContext and local scope parameters are accepted but not used. A single shared
 * instance is handed out, while the protected constructor lets subclasses replace the
 * import-related methods, which here resolve nothing and accept every class.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSImportHandler {
  private static final JSImportHandler INSTANCE = new JSImportHandler();

  protected JSImportHandler() {}

  public static JSImportHandler getInstance() {
    return INSTANCE;
  }

  public String getQualifiedNameResolvedType(@NotNull String type, @NotNull PsiElement context) {
    // The name comes from the result, so for an alias it is the alias target text.
    return resolveMainElementName(type, context, JSContext.UNKNOWN).getQualifiedName();
  }

  public @NotNull Collection<? extends PsiElement> resolveObjectOrTypeName(@NotNull String type, @NotNull PsiElement context) {
    return resolveName(type, context).getElements();
  }

  public JSTypeResolveResult resolveMainElementName(@NotNull String type, @NotNull PsiElement context, @NotNull JSContext jsContext) {
    return resolveName(type, context);
  }

  public JSTypeResolveResult resolveTypeName(@NotNull String type, @NotNull PsiElement context) {
    return resolveName(type, context);
  }

  /**
   * Resolves a type name declared in a local scope. The context lies in that scope, so the lookup
   * from the context finds it.
   */
  public @NotNull JSTypeResolveResult resolveName(@NotNull String type, @NotNull PsiElement context, @Nullable PsiElement localScope) {
    return resolveName(type, context);
  }

  public @NotNull JSTypeResolveResult resolveName(@NotNull String type, @NotNull PsiElement context) {
    // Without a containing file no lookup is made, and the result carries the requested name with
    // null elements.
    if (context.getContainingFile() == null) {
      return new JSTypeResolveResult(type, (Collection<PsiElement>)null);
    }

    final Collection<PsiElement> elements = new ES6QualifiedNameResolver(context, false, true).resolveQualifiedName(type);

    // An empty lookup gives the same name-only result with null elements.
    if (elements.isEmpty()) {
      return new JSTypeResolveResult(type, (Collection<PsiElement>)null);
    }
    PsiElement firstVariable = ContainerUtil.getFirstItem(elements);

    // Alias handling applies only when the first hit is a variable in the same file as the
    // context.
    if (firstVariable instanceof JSVariable && context.getContainingFile() == firstVariable.getContainingFile()) {
      String qualifiedName = ((JSVariable)firstVariable).getQualifiedName();
      // A variable's qualified name replaces the requested name whenever it has one.
      if (qualifiedName != null) type = qualifiedName;

      String targetText = ((JSVariable)firstVariable).getLiteralOrReferenceInitializerText();
      // Quoted initializers are never treated as aliases.
      if (targetText != null && !StringUtil.isQuotedString(targetText)) {
        boolean typeAlias = true;

        // With no dot, or a dot at the start, the initializer counts as an alias. For var T =
        // ns.Foo where ns does not resolve locally, the result is named ns.Foo with the original
        // elements.
        int i = targetText.indexOf('.');
        if (i > 0) {
          PsiElement resolve = JSStubBasedPsiTreeUtil.resolveLocally(targetText.substring(0, i), firstVariable);
          if (resolve != null) {
            // a qualifier that resolves locally means this is not a type alias
            typeAlias = false;
          }
        }

        if (typeAlias) {
          return new JSTypeResolveResult(targetText, elements);
        }
      }
    }

    return new JSTypeResolveResult(type, elements);
  }

  public @Nullable JSImportedElementResolveResult resolveTypeNameUsingImports(@NotNull JSReferenceExpression expr) {
    // Returns null for every expression.
    return null;
  }

  public boolean importClass(PsiScopeProcessor processor, PsiNamedElement element) {
    // Always returns true without touching the processor.
    return true;
  }
}

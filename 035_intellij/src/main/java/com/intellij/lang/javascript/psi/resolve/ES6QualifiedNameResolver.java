/*
 * Resolves the first part of a qualified name for ES6 code. Names with the "module:" prefix go to
 * CommonJSUtil's JSDoc module lookup with the prefix removed. Other names are first resolved
 * locally from myContext. Only when nothing is found there, and global resolution was turned on at
 * construction, does a global reference search run. Nested resolvers made for a new context keep
 * the object-scope flag but always start with global resolution off.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ES6QualifiedNameResolver extends JSQualifiedNameResolver {

  /**
   * Set only by the three-argument constructor; the shorter constructors pass false.
   */
  private final boolean myResolveGlobals;

  public ES6QualifiedNameResolver(@NotNull PsiElement context) {
    this(context, false);
  }

  public ES6QualifiedNameResolver(@NotNull PsiElement context, boolean acceptableObjectScope) {
    this(context, acceptableObjectScope, false);
  }

  public ES6QualifiedNameResolver(@NotNull PsiElement context, boolean acceptableObjectScope,
                                  boolean resolveGlobals) {
    super(context, acceptableObjectScope);
    myResolveGlobals = resolveGlobals;
  }

  @NotNull
  @Override
  protected JSQualifiedNameResolver createNestedResolver(@NotNull PsiElement newContext) {
    // Built with the two-argument constructor, so a nested resolver never resolves globals, even
    // when this one does.
    return new ES6QualifiedNameResolver(newContext, myAcceptableObjectScope);
  }

  @NotNull
  @Override
  public Collection<PsiElement> getTopLevelElements(@NotNull String name, boolean isQualifier) {
    return name.startsWith("module:") ? getTopLevelForModulePrefix(name) : getTopLevelElementsWalkUp(name, isQualifier);
  }

  @NotNull
  protected Collection<PsiElement> getTopLevelForModulePrefix(@NotNull String namespace) {
    // Example: "module:foo/bar" is looked up as "foo/bar".
    String namespaceWithoutPrefix = namespace.substring("module:".length());
    return CommonJSUtil.resolveJSDocCommentModules(myContext, namespaceWithoutPrefix);
  }

  @NotNull
  public Collection<PsiElement> getTopLevelElementsWalkUp(@NotNull String name, boolean shortCircuit) {
    List<PsiElement> results = JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(name, myContext);
    // Any local match wins, and the global search is then skipped entirely.
    if (!results.isEmpty()) return results;
    if (myResolveGlobals) {
      final PsiElement nonStrictExportScope = ES6PsiUtil.getNonStrictExportScope(myContext);
      // When a non-strict export scope exists, the global search starts from it instead of from
      // myContext.
      final PsiElement resolveContext = nonStrictExportScope != null ? nonStrictExportScope : myContext;
      final ResolveResult[] jsResults = JSReferenceExpressionResolver.resolveGlobalReference(name, resolveContext, false, true);
      return JSResolveResult.toElements(jsResults, true);
    }
    // With globals off, finding nothing locally gives an empty list.
    return ContainerUtil.emptyList();
  }
}

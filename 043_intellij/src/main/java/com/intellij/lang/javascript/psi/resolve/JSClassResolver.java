/*
 * Resolves qualified class names to PSI elements for JavaScript dialects. findClassFromNamespace
 * returns null for plain JavaScript files and otherwise tries a file-local element first. It then
 * delegates to the dialect's class resolver and unwraps index proxies, but only those typed as
 * classes. The protected findClassByQName checks the index's class cache before scanning the stub
 * index, and it stores successful hits back into that cache. Scopes that allow file-local symbols
 * skip the cache entirely.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.flex.JSResolveHelper;
import com.intellij.lang.javascript.index.JSNamedElementIndexItemBase;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedElementIndex;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSClassResolver {
  /**
   * Filled on the first getInstance call and reused by every later call.
   */
  private static JSClassResolver INSTANCE = null;

  protected JSClassResolver() {
  }

  public static JSClassResolver getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new JSClassResolver();
    }
    return INSTANCE;
  }

  public static PsiElement findClassFromNamespace(@NotNull final String qname, @NotNull final PsiElement context) {
    final DialectOptionHolder dialect = DialectDetector.dialectOfFile(context.getContainingFile());
    // Plain JavaScript returns null here, but a file with no detected dialect still goes on to the
    // lookups below.
    if (dialect != null && dialect.isJavaScript()) {
      return null;
    }

    // For the name "Object" the file-local lookup is skipped, so a local declaration with that
    // name is never returned for it.
    JSNamedElement element = "Object".equals(qname) ? null : JSResolveUtil.findFileLocalElement(qname, context);
    if (element != null) return element;

    PsiElement realClazz = null;
    final PsiElement clazz = JSDialectSpecificHandlersFactory.forElement(context).getClassResolver().findClassByQName(qname, context);
    // A proxy is unwrapped only when its item type is Clazz, so a proxy for a function or variable
    // with the same name gives null.
    if (clazz instanceof JSNamedElementProxy) {
      final JSNamedElementProxy elementProxy = (JSNamedElementProxy)clazz;
      final JSNamedElementIndexItemBase.NamedItemType itemType = elementProxy.getType();
      if (itemType == JSNamedElementIndexItemBase.NamedItemType.Clazz) {
        realClazz = elementProxy.getElement();
      }
    }
    else {
      realClazz = clazz;
    }
    return realClazz;
  }

  /**
   * Asks each registered JSResolveHelper extension in turn. The first answer other than -1 wins,
   * and -1 means no helper had a timestamp.
   */
  public static long getResolveResultTimestamp(final PsiElement candidate) {
    for(JSResolveHelper helper: Extensions.getExtensions(JSResolveHelper.EP_NAME)) {
      final long result = helper.getResolveResultTimestamp(candidate);
      if (result != -1) return result;
    }

    return -1;
  }

  /**
   * Searches with the JS 1.5 dialect in the context's resolve scope.
   */
  public PsiElement findClassByQName(@NotNull final String link, @NotNull final PsiElement context) {
    return findClassByQName(link, JavaScriptIndex.getInstance(context.getProject()), JSResolveUtil.getResolveScope(context),
                            DialectOptionHolder.JS_1_5);
  }

  @Nullable
  public PsiElement findClassByQName(@NotNull final String link, @NotNull final GlobalSearchScope scope) {
    // Always goes through the TypeScript dialect's resolver with the TS dialect, whatever language
    // the scope covers.
    final JSClassResolver resolver = JSDialectSpecificHandlersFactory.forLanguage(JavaScriptSupportLoader.TYPESCRIPT).getClassResolver();
    return resolver.findClassByQName(link, JavaScriptIndex.getInstance(scope.getProject()), scope, DialectOptionHolder.TS);
  }

  @Nullable
  protected final PsiElement findClassByQName(@NotNull String link, JavaScriptIndex index, GlobalSearchScope searchScope, @NotNull DialectOptionHolder dialect) {
    // Results found while file-local symbols are allowed are neither read from nor written to the
    // cache.
    if (searchScope instanceof JSResolveUtil.AllowFileLocalSymbols) {
      return doFindClassByQName(link, index, searchScope, true, dialect);
    }

    PsiElement element = index.recallClass(link, searchScope);
    if (element != null) return element;

    element = doFindClassByQName(link, index, searchScope, false, dialect);

    // Only non-null results are remembered, so a miss is searched again on every call.
    if (element != null) {
      index.rememberTopLevelClassElement(link, searchScope, element);
    }
    return element;
  }

  protected PsiElement doFindClassByQName(@NotNull String link, JavaScriptIndex index, GlobalSearchScope searchScope,
                                          boolean allowFileLocalSymbols, @NotNull DialectOptionHolder dialect) {
    final Project project = index.getProject();
    // The stub index is keyed by the name's hash, so candidates may include other names with a
    // colliding hash. The exact qualified-name check below filters them out.
    Collection<JSQualifiedNamedElement> candidates = StubIndex.getInstance().get(JSQualifiedElementIndex.KEY, link.hashCode(), project,
                                                                                 searchScope);
    for (Object candidate : candidates) {
      if (!(candidate instanceof JSQualifiedNamedElement)) {
        continue;
      }
      final JSQualifiedNamedElement clazz = (JSQualifiedNamedElement)candidate;
      if (link.equals(clazz.getQualifiedName())) {
        PsiFile file = clazz.getContainingFile();
        // A match inside an ECMAScript L4 file is skipped, and the first match in any other
        // language is returned.
        if (file.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)) {
          continue;
        }
        return clazz;
      }
    }
    return null;
  }

  @NotNull
  public JSTypeResolveResult resolveTypeName(final String type, @NotNull final PsiElement context) {
    // Expands the name through import handling, then pairs it with the context's resolve scope.
    final String resolvedType = JSImportHandlingUtil.resolveTypeName(type, context);
    final JSTypeResolveResult result = new JSTypeResolveResult(resolvedType, JSResolveUtil.getResolveScope(context));
    return result;
  }
}

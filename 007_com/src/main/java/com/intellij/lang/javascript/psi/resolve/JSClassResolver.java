/*
 * Resolves qualified class names to PSI elements for the JavaScript family of dialects.
 * findClassFromNamespace returns nothing for plain JavaScript files. Otherwise it first tries an
 * element local to the file, then hands the lookup to the class resolver of the context's dialect
 * and unwraps index proxies that stand for classes. The findClassByQName overloads choose a scope
 * and a dialect, then use the JavaScript index's remembered class for that name and scope when one
 * exists. On a miss they search the stub index by name hash and remember any result. Dialect
 * subclasses can override doFindClassByQName, while the caching step is final.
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
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSClassResolver {
  /**
   * Created on the first call to getInstance and returned on every later call.
   */
  private static JSClassResolver INSTANCE = null;

  protected JSClassResolver() {
  }

  public static JSClassResolver getInstance() {
    if (INSTANCE == null) INSTANCE = new JSClassResolver();
    return INSTANCE;
  }

  public static PsiElement findClassFromNamespace(@NotNull String qname, @NotNull final PsiElement context) {
    return findClassFromNamespace(qname, context, JSResolveUtil.getResolveScope(context));
  }

  public static PsiElement findClassFromNamespace(@NotNull String qname, @NotNull final PsiElement context, @NotNull GlobalSearchScope scope) {
    final DialectOptionHolder dialect = DialectDetector.dialectOfFile(context.getContainingFile());
    // When no dialect is detected, the lookup goes on as it does for non-JavaScript dialects.
    if (dialect != null && dialect.isJavaScript()) {
      return null;
    }

    final VirtualFile vFile = context.getContainingFile().getVirtualFile();
    // "Object" is never looked up as a file-local element, and other names are looked up that way
    // only when the file has no virtual file or the scope contains it.
    if (!"Object".equals(qname) && (vFile == null || scope.contains(vFile))) {
      final JSNamedElement localElement = JSResolveUtil.findFileLocalElement(qname, context);
      if (localElement != null) return localElement;
    }

    PsiElement realClazz = null;
    final PsiElement clazz = JSDialectSpecificHandlersFactory.forElement(context).getClassResolver().findClassByQName(qname, scope);

    // A proxy yields a result only when its item type is Clazz, so proxies for other kinds of
    // element give null; any other result, null included, is returned unchanged.
    if (clazz instanceof JSNamedElementProxy) {
      final JSNamedElementProxy elementProxy = (JSNamedElementProxy)clazz;

      final JSNamedElementIndexItemBase.NamedItemType itemType = elementProxy.getType();

      if (itemType == JSNamedElementIndexItemBase.NamedItemType.Clazz) {
        realClazz = elementProxy.getElement();
      }
    } else {
      realClazz = clazz;
    }
    return realClazz;
  }

  public static long getResolveResultTimestamp(PsiElement candidate) {
    // Helpers are asked in extension order, and the first one that returns something other than -1
    // decides the result; -1 means no helper knew the candidate.
    for (JSResolveHelper helper : Extensions.getExtensions(JSResolveHelper.EP_NAME)) {
      final long result = helper.getResolveResultTimestamp(candidate);
      if (result != -1) {
        return result;
      }
    }

    return -1;
  }
    
  public PsiElement findClassByQName(@NotNull String link, @NotNull final PsiElement context) {
    return findClassByQName(link, JavaScriptIndex.getInstance(context.getProject()), JSResolveUtil.getResolveScope(context), DialectOptionHolder.JS_1_5);
  }

  @Nullable
  public PsiElement findClassByQName(@NotNull String link, @NotNull final GlobalSearchScope scope) {
    // Whatever instance this is called on, the lookup always uses the TypeScript resolver and the
    // TS dialect.
    final JSClassResolver resolver = JSDialectSpecificHandlersFactory.forLanguage(JavaScriptSupportLoader.TYPESCRIPT).getClassResolver();
    return resolver.findClassByQName(link, JavaScriptIndex.getInstance(scope.getProject()), scope, DialectOptionHolder.TS);
  }

  @Nullable
  protected final PsiElement findClassByQName(@NotNull String link, JavaScriptIndex index, final GlobalSearchScope searchScope, @NotNull DialectOptionHolder dialect) {
    // Scopes that allow file-local symbols skip the index cache entirely: they neither read a
    // remembered class nor store the result.
    if (searchScope instanceof JSResolveUtil.AllowFileLocalSymbols) {
      return doFindClassByQName(link, index, searchScope, true, dialect);
    }

    PsiElement element = index.recallClass(link, searchScope);
    if (element != null) return element;
    element = doFindClassByQName(link, index, searchScope, false, dialect);
    // Only hits are remembered, so a name that was not found is searched again on every call.
    if (element != null) index.rememberTopLevelClassElement(link, searchScope, element);
    return element;
  }

  protected PsiElement doFindClassByQName(@NotNull String link, JavaScriptIndex index, final GlobalSearchScope searchScope, boolean allowFileLocalSymbols, @NotNull DialectOptionHolder dialect) {
    final Project project = index.getProject();
    Collection<JSQualifiedNamedElement> candidates =
      StubIndex.getInstance().get(JSQualifiedElementIndex.KEY, link.hashCode(), project, searchScope);

    for (Object candidate : candidates) {
      if (!(candidate instanceof JSQualifiedNamedElement)) continue;
      JSQualifiedNamedElement clazz = (JSQualifiedNamedElement) candidate;
      if (!link.equals(clazz.getQualifiedName())) continue;
      final PsiFile file = clazz.getContainingFile();
      // Candidates in files whose language is a kind of ECMA_SCRIPT_L4 are skipped, and the first
      // remaining exact match is returned in the order the index gives.
      if (file.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)) {
        continue;
      }
      return clazz;
    }
    return null;
  }

  @NotNull
  public JSTypeResolveResult resolveTypeName(final String type, @NotNull final PsiElement context) {
    // The name is first resolved through the imports visible at context, and the result is paired
    // with the context's resolve scope for later lookups.
    final String resolvedType = JSImportHandlingUtil.resolveTypeName(type, context);
    final JSTypeResolveResult result = new JSTypeResolveResult(resolvedType, JSResolveUtil.getResolveScope(context));
    return result;
  }
}

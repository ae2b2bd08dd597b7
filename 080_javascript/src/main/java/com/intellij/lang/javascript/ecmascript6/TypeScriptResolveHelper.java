/*
 * TypeScript implementation of the JSResolveHelper hooks. Most hooks return fixed values: no class
 * found by qualified name, true from the processing hooks, false for import placement and -1 as
 * the timestamp. `bindReferenceToElement` swaps a reference for a parsed qualified expression when
 * a TypeScript element must be made qualified. `processGlobalThings` feeds globally indexed named
 * elements to a resolve processor, excluding files indexed as CommonJS modules. With no name it
 * enumerates every name-index key and skips elements belonging to the place's own file.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.flex.JSResolveHelper;
import com.intellij.lang.javascript.index.JSIndexEntry;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSNameIndex;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedElementIndex;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.Processor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptResolveHelper implements JSResolveHelper {

  @Override
  @Nullable
  public PsiElement findClassByQName(String link, Project project, String className, GlobalSearchScope scope) {
    return null;
  }

  @Override
  public boolean importClass(PsiScopeProcessor processor, PsiNamedElement file) {
    return true;
  }

  @Override
  public boolean processPackage(String packageQualifierText, String resolvedName, Processor<VirtualFile> processor, GlobalSearchScope globalSearchScope, Project project) {
    return true;
  }

  @Override
  public boolean isAdequatePlaceForImport(PsiElement place) {
    return false;
  }

  @Override
  public boolean resolveTypeNameUsingImports(ResolveProcessor processor, PsiNamedElement parent) {
    return true;
  }

  @Override
  public long getResolveResultTimestamp(PsiElement candidate) {
    return -1;
  }

  @Override
  public JSReferenceExpression bindReferenceToElement(JSReferenceExpression ref, String name, String newName, boolean justMakeQualified, PsiNamedElement element) {
    // Only for TypeScript elements with `justMakeQualified` and a dotted name such as "a.b.C" is
    // the reference node replaced by an expression parsed from that name. Callers must use the
    // returned reference, because the old one is no longer in the tree.
    if (DialectDetector.isTypeScript(element)) {
      if (justMakeQualified && name != null && name.contains(".")) {
        ASTNode newChild = JSChangeUtil.createExpressionFromText(ref.getProject(), name);
        ref.getParent().getNode().replaceChild(ref.getNode(), newChild);
        ref = (JSReferenceExpression)newChild.getPsi();
      }
    }
    return ref;
  }

  public static boolean processGlobalThings(ResolveProcessor processor, ResolveState state, @NotNull PsiElement place) {
    // Each `execute` result is ANDed in, so the remaining elements are still visited after a
    // false, and false is reported if any call returned false.
    boolean result = true;
    final String resolvedName = processor.getName();
    GlobalSearchScope baseScope = JSResolveUtil.getResolveScope(place);

    final JavaScriptIndex index = JavaScriptIndex.getInstance(place.getProject());
    // skips files indexed as CommonJS modules
    GlobalSearchScope scope = new DelegatingGlobalSearchScope(baseScope) {
        @Override
        public boolean contains(@NotNull VirtualFile file) {
          // Files outside the base scope are excluded, and files with no index entry are kept.
          if (!super.contains(file)) return false;
          JSIndexEntry entry = index.getEntryForFile(file, myBaseScope);
          return entry == null || !entry.isCommonJSModule();
        }
    };

    Project project = place.getProject();
    // A null name enumerates all keys of JSNameIndex. Only elements whose scope element is a file
    // other than the place's original file are passed on, and elements scoped below file level are
    // skipped.
    if (resolvedName == null) {
      PsiFile placeOriginalFile = place.getContainingFile().getOriginalFile();
      final Collection<String> keys = StubIndex.getInstance().getAllKeys(JSNameIndex.KEY, project);
      for (String s : keys) {
        for (JSQualifiedNamedElement e : StubIndex.getElements(JSNameIndex.KEY, s, project, scope, JSQualifiedNamedElement.class)) {
          PsiElement scopeElement = JSResolveUtil.findScopeElement(e);
          if (scopeElement instanceof PsiFile && !placeOriginalFile.equals(scopeElement)) result &= processor.execute(e, state);
        }
      }
    }
    else {
      // The qualified index is keyed by the name's hash code, so entries from other names with the
      // same hash are filtered out by the exact name check.
      for (JSQualifiedNamedElement e : StubIndex.getElements(JSQualifiedElementIndex.KEY, resolvedName.hashCode(), project, scope, JSQualifiedNamedElement.class)) {
        if (!e.getName().equals(resolvedName)) continue;
        result &= processor.execute(e, state);
      }
    }
    return result;
  }
}

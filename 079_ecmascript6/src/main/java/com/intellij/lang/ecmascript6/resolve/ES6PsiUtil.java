/*
 * Static helpers for ES6 module resolution. findDefaultExport locates a file's default export,
 * first as an export default statement and then as an exported symbol named "default".
 * isAsyncContext checks whether the nearest enclosing function is async. processExportNamespace
 * feeds the declarations of every file re-exported through an export-all declaration into one
 * shared resolve processor.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6PsiUtil {
  @Nullable
  public static JSElement findDefaultExport(@NotNull PsiFile file) {
    // When several default-export assignments exist, the first one found wins.
    Collection<ES6ExportDefaultAssignment> defaultExports = JSStubBasedPsiTreeUtil.findDescendants(file, ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT);
    if (!defaultExports.isEmpty()) return (JSElement)defaultExports.iterator().next();

    // no 'export default' statement: look for an exported symbol named "default"
    SinkResolveProcessor<ResolveResultSink> processor = new SinkResolveProcessor<>(new ResolveResultSink(file, "default"));
    processor.setLocalResolve(true);
    processor.setTypeContext(true);
    // The processor is limited to exported symbols, and the search below is rooted at the file
    // itself.
    processor.getAccessibilityProcessingHandler().setAcceptOnlyExportedSymbols();
    // The cast requires the argument to be a JSFile, and any other PsiFile throws
    // ClassCastException here.
    JSResolveUtil.processDeclarationsInScope((JSFile)file, processor, ResolveState.initial(), file, file);
    PsiElement result = processor.getResult();
    // A result that is not a JSElement is treated as no default export.
    if (result instanceof JSElement) return (JSElement)result;
    return null;
  }

  public static boolean isAsyncContext(@NotNull PsiElement element) {
    // The element itself counts if it is a function, and only the innermost function is checked,
    // so a non-async function nested inside an async one gives false.
    JSFunction function = PsiTreeUtil.getNonStrictParentOfType(element, JSFunction.class);

    if (function != null) {
      JSAttributeList attrs = function.getAttributeList();
      if (attrs != null && attrs.hasModifier(JSAttributeList.ModifierType.ASYNC)) return true;
    }

    return false;
  }

  public static void processExportNamespace(JSElement owner,
                                            JSElement place,
                                            SinkResolveProcessor<? extends ResultSink> processor) {
    PsiElement[] exportDeclarations;

    if (owner instanceof JSStubElementImpl) {
      // Stub-based owners read their export declarations from the stub when one is available, and
      // from the PSI otherwise.
      exportDeclarations = ((JSStubElementImpl)owner).getStubOrPsiChildren(ES6ElementTypes.EXPORT_DECLARATION, JSElement.ARRAY_FACTORY);
    } else {
      exportDeclarations = PsiTreeUtil.getChildrenOfType(owner, ES6ExportDeclaration.class);
    }
    // getChildrenOfType returns null when there are no matching children.
    if (exportDeclarations == null) return;

    for(PsiElement declaration:exportDeclarations) {
      // The stub path returns a JSElement array, so its entries are filtered by type.
      if (!(declaration instanceof ES6ExportDeclaration)) continue;
      ES6ExportDeclaration aDeclaration = (ES6ExportDeclaration)declaration;
      // Only export-all declarations are followed, and named re-exports are skipped.
      if (!aDeclaration.isExportAll()) continue;

      ES6FromClause from = aDeclaration.getFromClause();
      if (from != null) {
        PsiElement file = from.resolveReferencedElement();

        if (file instanceof JSElement) {
          // Each re-exported file is searched with the same processor and the same place, so
          // results from all export-all sources build up in one sink.
          JSResolveUtil.processDeclarationsInScope((JSElement)file, processor, ResolveState.initial(), file.getContainingFile(), place);
        }
      }
    }
  }
}

/*
 * Offers completion items for symbols from the whole index that can be auto-imported, excluding
 * ones the caller has already collected. The single method walks every indexed symbol with a
 * processor that accepts all files. It filters each symbol by whether it can be imported for the
 * reference being completed, and adds a prioritized lookup item straight to the contributor's
 * shared result set. Each item carries one shared insert handler that, after the normal insertion,
 * adds an import statement for the chosen symbol.
 */
package com.intellij.lang.typescript.completion;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.lang.javascript.completion.JSCompletionContributor;
import com.intellij.lang.javascript.completion.JSInsertHandler;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.completion.JSReferenceCompletionContributor;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSCompletionProcessor;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.psi.TypeScriptAutoImportUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import gnu.trove.THashSet;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompletionUtil {


  /**
   * use for autoimport completion
   */
  public static void addAllClasses(@NotNull final JSReferenceExpression expression,
                                   @NotNull PsiFile containingFile,
                                   @NotNull List<PsiElement> sinkResults) {
    // A copy of the caller's results, used only to skip symbols already offered; sinkResults
    // itself is never added to, since new items go to the result set instead.
    final THashSet<PsiElement> addedElements = new THashSet<PsiElement>(sinkResults);
    final VirtualFile virtualFile = containingFile.getOriginalFile().getVirtualFile();
    final CompletionResultSet completionResultSet = JSCompletionContributor.getInstance().getCompletionResultSet();
    final Project project = containingFile.getProject();
    final JSInsertHandler<LookupElement> insertHandler = new JSInsertHandler<LookupElement>() {
      @Override
      public void handleInsert(InsertionContext context, LookupElement item) {
        super.handleInsert(context, item);
        final JSQualifiedNamedElement element = (JSQualifiedNamedElement)item.getPsiElement();
        assert element != null;
        // The element at the insertion start anchors the import; if nothing is found there, the
        // text is inserted without an import.
        final PsiElement elementAt = context.getFile().findElementAt(context.getStartOffset());
        if (elementAt != null) {
          TypeScriptAutoImportUtil.addImportStatement(element, elementAt);
        }
      }
    };
    JSReferenceCompletionContributor.processAllIndexedSymbols(new JSCompletionProcessor() {
      @Override
      public boolean acceptsFile(PsiFile file) {
        // Every file is accepted here; filtering happens per symbol in doAdd.
        return true;
      }

      @Override
      public void doAdd(@NotNull JSPsiElementBase element) {
        if (!addedElements.contains(element)) {
          if (!TypeScriptAutoImportUtil.isAvailableForImport(element, expression, virtualFile, project)) {
            return;
          }
          // Items are created with priority 2 and the symbol's own name as lookup text; a null
          // item is skipped.
          final LookupItem<Object> item = JSLookupUtilImpl.createPrioritizedLookupItem(element, element.getName(), 2, false, false);
          if (item != null) {
            item.setInsertHandler(insertHandler);
            completionResultSet.addElement(item);
          }
        }
      }

      @Nullable
      @Override
      public PsiFile getReferencedModule() {
        return null;
      }
    }, containingFile.getProject(), JSResolveUtil.getResolveScope(containingFile));
  }
}

/*
 * Reports file references in JavaScript literals and ES6 from-clauses that do not resolve to any
 * file. The visitor collects each accepted file reference by its text range inside the element. A
 * range counts as resolved as soon as one hard reference on it resolves. When complex cases are
 * ignored, soft references are never reported themselves and only excuse an unresolved hard
 * reference on the same range.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.impl.analysis.XmlHighlightVisitor;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.SingleCheckboxOptionsPanel;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.util.containers.HashMap;
import com.intellij.util.containers.MultiMap;

import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSFileReferencesInspection extends JSInspection{
  public static final String SHORT_NAME = calcShortNameFromClass(JSFileReferencesInspection.class);
  /**
   * When false, soft references take the same path as hard ones and can be reported; the options
   * checkbox binds to this field by its name string.
   */
  public boolean myIgnoreComplexCases = true;

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("js.file.references.inspection.name");
  }

  @NotNull
  @Override
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WARNING;
  }

  @Override
  public JComponent createOptionsPanel() {
    return new SingleCheckboxOptionsPanel(JSBundle.message("js.file.references.inspection.ignore.complex.cases"),
                                          this, "myIgnoreComplexCases");
  }

  public static boolean acceptsReference(@NotNull FileReference reference) {
    final PsiElement element = reference.getElement();
    // For a reference held in a comment, the dialect is taken from the comment's parent rather
    // than from the comment itself.
    DialectOptionHolder holder = DialectDetector.dialectOfElement(element instanceof PsiComment ? element.getParent() : element);
    if (holder == null) {
      return false;
    }
    // In TypeScript, references coming from from-clauses, comments or import/export specifiers are
    // skipped.
    if (holder.isTypeScript && (element instanceof ES6FromClause || element instanceof PsiComment || element instanceof ES6ImportExportSpecifier)) {
      return false;
    }
    // Acceptance needs a known dialect that is not ECMA4; an ECMA4 dialect falls through to false.
    if (!holder.isECMA4) {
      return true;
    }
    return false;
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSLiteralExpression(JSLiteralExpression node) {
        checkReferences(node);
      }

      @Override
      public void visitES6FromClause(ES6FromClause fromClause) {
        checkReferences(fromClause);
      }

      private void checkReferences(PsiElement node) {
        // a null value marks a range already covered by a resolved hard reference
        Map<TextRange, FileReference> hardRefs = new HashMap<TextRange, FileReference>();
        MultiMap<TextRange, FileReference> softRefs = MultiMap.create();
        for (PsiReference ref : node.getReferences()) {
          if (ref instanceof FileReference && acceptsReference(((FileReference)ref))) {
            FileReference fileRef = (FileReference) ref;
            TextRange range = ref.getRangeInElement();
            // Soft references are only set aside here, to be used later as alternatives for a hard
            // reference on the same range.
            if (ref.isSoft() && myIgnoreComplexCases) {
              softRefs.putValue(range, fileRef);
              continue;
            }
            // A null value means an earlier reference on this range already resolved, so there is
            // no need to resolve again.
            if (hardRefs.containsKey(range) && hardRefs.get(range) == null) {
              continue;
            }
            ResolveResult[] results = fileRef.multiResolve(false);
            // Example: two references on one range, the first unresolved and the second resolved,
            // leave null for that range, so nothing is reported for it.
            if (results.length != 0) {
              hardRefs.put(range, null);
            } else {
              hardRefs.put(range, fileRef);
            }
          }
        }

        reportProblems:
        for (Map.Entry<TextRange, FileReference> entry : hardRefs.entrySet()) {
          FileReference ref = entry.getValue();
          if (ref != null) {
            // If any soft reference on the same range resolves, the unresolved hard reference is
            // not reported.
            for (FileReference softRef : softRefs.get(entry.getKey())) {
              if (softRef.multiResolve(false).length > 0) {
                continue reportProblems;
              }
            }
            final String message = XmlHighlightVisitor.getErrorDescription(ref);
            // The problem is placed on the unresolved reference's own range and carries that
            // reference's quick fixes.
            holder.registerProblem(node, ref.getRangeInElement(), message, ref.getQuickFixes());
          }
        }
      }
    };
  }
}

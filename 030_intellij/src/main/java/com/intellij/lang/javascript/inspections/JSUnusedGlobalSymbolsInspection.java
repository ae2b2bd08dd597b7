/*
 * Builds an element visitor that walks a file and checks each candidate declaration. A declaration
 * is reported through a consumer when no function encloses it and a reference search finds
 * nothing. The inspection supplies that consumer, which registers a problem, and passes in its two
 * switches, whose values are read when the visitor is created.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Reports global declarations that nothing references: functions and variables declared outside
 * any function and, when switched on, qualified definitions ("ns.member = ...") and the
 * properties of object literals outside any function.
 */
public class JSUnusedGlobalSymbolsInspection extends JSInspection {
  /** Whether qualified definitions such as "ns.member = ..." are reported. */
  public boolean myReportUnusedDefinitions = true;
  /** Whether properties of global object literals are reported. */
  public boolean myReportUnusedProperties = true;

  @Override
  protected @NotNull PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    // Only checkGlobal feeds the consumer, and it passes JSNamedElement values, so the cast below
    // holds. The problem is placed on the name identifier when the element has one, and on the
    // whole element otherwise.
    return new MyJSElementVisitor(holder.getFile(), element -> {
      PsiElement anchor = element instanceof PsiNameIdentifierOwner ? ((PsiNameIdentifierOwner)element).getNameIdentifier() : null;
      holder.registerProblem(anchor != null ? anchor : element,
                             JavaScriptBundle.message("js.unused.global.symbol", ((JSNamedElement)element).getName()),
                             ProblemHighlightType.LIKE_UNUSED_SYMBOL);
    }, myReportUnusedDefinitions, myReportUnusedProperties);
  }

  /**
   * Hands each global declaration of the file that has no reference to the consumer.
   */
  public static class MyJSElementVisitor extends JSElementVisitor {
    private final Consumer<PsiElement> myConsumer;
    private final boolean myReportUnusedDefinitions;
    private final boolean myReportUnusedProperties;

    public MyJSElementVisitor(@NotNull PsiFile file, @NotNull Consumer<PsiElement> consumer,
                              boolean reportUnusedDefinitions, boolean reportUnusedProperties) {
      myConsumer = consumer;
      myReportUnusedDefinitions = reportUnusedDefinitions;
      myReportUnusedProperties = reportUnusedProperties;
    }

    @Override
    public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
      checkGlobal(node);
    }

    @Override
    public void visitJSVariable(@NotNull JSVariable node) {
      // Parameters are variables too, so they are filtered out here. Every other variable goes
      // through the same global check.
      if (!(node instanceof JSParameter)) checkGlobal(node);
    }

    @Override
    public void visitJSDefinitionExpression(@NotNull JSDefinitionExpression node) {
      // Only a definition whose target is a qualified reference is checked, such as ns.member =
      // ...; a plain x = ... has no qualifier and is skipped.
      if (myReportUnusedDefinitions && node.getExpression() instanceof JSReferenceExpression &&
          ((JSReferenceExpression)node.getExpression()).getQualifier() != null) {
        checkGlobal(node);
      }
    }

    @Override
    public void visitJSProperty(@NotNull JSProperty node) {
      // A property counts only when its direct parent is an object literal. The enclosing-function
      // test in checkGlobal still applies to it.
      if (myReportUnusedProperties && node.getParent() instanceof JSObjectLiteralExpression) checkGlobal(node);
    }

    /** Reports the named element when no function encloses it and nothing references it. */
    private void checkGlobal(@NotNull JSNamedElement element) {
      // Unnamed elements are skipped. The search for an enclosing function is strict, so a
      // function declaration does not count as enclosing itself, but a function nested in another
      // is left out.
      if (element.getName() == null || PsiTreeUtil.getParentOfType(element, JSFunction.class, true) != null) return;
      // The processor stops at the first reference by returning false, which makes forEach return
      // false. A true result means the search ran to its end without finding any reference, and
      // only then is the element reported.
      if (ReferencesSearch.search(element).forEach(reference -> false)) {
        myConsumer.accept(element);
      }
    }
  }
}

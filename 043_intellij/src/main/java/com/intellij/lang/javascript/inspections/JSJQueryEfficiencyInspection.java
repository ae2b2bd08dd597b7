/*
 * Checks calls of an unqualified jQuery or $ that take one argument whose leftmost operand is a
 * quoted string, and reports three kinds of slow selector. An id selector followed by a descendant
 * or sibling part is reported with a quick fix that splits it into an id lookup plus a find call.
 * Attribute and pseudo selectors are reported only when the option field is off. A call that has
 * more than one matching occurrence in its enclosing function or block is reported as duplicated.
 * The visitor captures the fix's document offset and tail text when it reports, and the fix later
 * edits the document text at that offset.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.SingleCheckboxOptionsPanel;
import com.intellij.javascript.JavaScriptReferenceContributor;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceHandler;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSJQueryEfficiencyInspection extends JSInspection {
  private static final boolean JQUERY_ENABLED = true;

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.jquery.efficiency.inspection.message");
  }

  /**
   * The checkbox panel built in createOptionsPanel finds this field by its name string, so
   * renaming it breaks the option; while it is true (the default), the bracket and colon checks
   * below are skipped.
   */
  public boolean myAllowAttributeAndPseudoSelectors = true;

  @Nullable
  public JComponent createOptionsPanel() {
    return new SingleCheckboxOptionsPanel(JSBundle.message("js.jquery.efficiency.inspection.allow.attribute.and.pseudo.selectors"),
                                          this, "myAllowAttributeAndPseudoSelectors");
  }

  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    return new JSElementVisitor() {

             @Override
             public void visitJSCallExpression(final JSCallExpression node) {
               // Only a plain reference such as $ or jQuery passes; a qualified call like
               // obj.$("#a b"), or a call with zero or several arguments, is never examined.
               final JSExpression methodExpression = node.getMethodExpression();
               if (methodExpression instanceof JSReferenceExpression) {
                 final JSReferenceExpression refExpr = (JSReferenceExpression)methodExpression;
                 if (refExpr.getQualifier() == null) {
                   final String name = refExpr.getReferencedName();
                   if ("jQuery".equals(name) || "$".equals(name)) {
                     final JSExpression[] arguments = node.getArguments();
                     if (arguments.length == 1) {
                       final JSExpression selector = arguments[0];

                       // Walks down the left operands, so for $("#nav " + tag) the string "#nav "
                       // is checked; if the chain ends at a variable or another non-literal,
                       // nothing is reported.
                       final JSExpression leftmostLiteral;
                       {
                         JSExpression expr = selector;
                         while (expr instanceof JSBinaryExpression) {
                           final JSBinaryExpression jsBinaryExpression = (JSBinaryExpression)expr;
                           final JSExpression loperand = jsBinaryExpression.getLOperand();
                           expr = loperand;
                         }
                         leftmostLiteral = expr;
                       }

                       JSLiteralExpression literal = null;
                       if (leftmostLiteral instanceof JSLiteralExpression) {
                         literal = (JSLiteralExpression)leftmostLiteral;
                       }

                       if (literal != null && literal.isQuotedLiteral()) {
                         // The text keeps its quote marks, so index 0 is the quote and every
                         // position below counts in the quoted text.
                         final String selectorText = literal.getText();
                         // A string holding raw HTML builds elements rather than selecting them,
                         // so none of the checks apply; this return also skips the super call at
                         // the end.
                         if (JavaScriptReferenceContributor.isRawHtmlJQuery(selectorText)) {
                           return;
                         }

                         final int firstSpacePos;
                         // Example: for '#menu li a' the character after the quote is '#', the
                         // first separator is the space at index 6, the tail " li a'" has letters,
                         // and there is no comma, so it is reported; '#menu,li' is not, because of
                         // the comma.
                         if (selectorText.startsWith("#", 1) &&
                             (firstSpacePos = StringUtil.indexOfAny(selectorText, " +~>")) >= 0 &&
                             StringUtil.containsAlphaCharacters(selectorText.substring(firstSpacePos)) &&
                             !selectorText.contains(",")
                            ) {
                           // The literal begins the argument, so a position counted in the literal
                           // is also a position in the argument's text; passing the quote
                           // character lets the fix reopen the string with the same kind of quote.
                           holder.registerProblem(selector, JSBundle.message("js.jquery.efficiency.inspection.message"),
                                                  new PrefaceWithIdSelector(selector.getTextOffset() + firstSpacePos,
                                                                            selector.getText().substring(firstSpacePos),
                                                                            selectorText.charAt(0)));
                         }

                         if (!myAllowAttributeAndPseudoSelectors) {
                           // A plain substring test, so a bracket or colon anywhere in the
                           // literal, even inside an attribute value, is reported.
                           if (selectorText.contains("[")) {
                             holder.registerProblem(node, JSBundle.message("js.jquery.efficiency.inspection.attribute.used.message"));
                           }
                           if (selectorText.contains(":")) {
                             holder.registerProblem(node, JSBundle.message("js.jquery.efficiency.inspection.pseudoselector.used.message"));
                           }
                         }

                         // Finds the nearest statement that holds the call. A statement sitting
                         // directly under an if statement gets no duplicate check.
                         final JSStatement statement = PsiTreeUtil.getParentOfType(node, JSStatement.class, false);
                         if (statement != null && !(statement.getParent() instanceof JSIfStatement)) {
                           // The search scope is the nearest enclosing execution scope or block
                           // statement, whichever is closer to the statement.
                           final JSElement scope = PsiTreeUtil.getParentOfType(statement,
                                                                               JSExecutionScope.class,
                                                                               JSBlockStatement.class);
                           final JSExpression[] occurrences =
                             JSBaseIntroduceHandler.findExpressionOccurrences(scope, Pair.<PsiElement, TextRange>create(node, null),
                                                                              false);
                           // More than one match of this call's expression in the scope is
                           // reported as a duplicated selector.
                           if (occurrences.length > 1) {
                             holder.registerProblem(node, JSBundle.message("js.jquery.efficiency.inspection.duplicated.selector"));
                           }
                         }
                       }
                     }
                   }
                 }
               }
               // Hands the call to the base visitor on every path except the raw-HTML return
               // above.
               super.visitJSCallExpression(node);
             }
           };
  }

  /**
   * Quick fix that rewrites "#id rest" inside the string into "#id").find("rest". It uses the
   * offset and tail text captured when the problem was reported.
   */
  private static class PrefaceWithIdSelector implements LocalQuickFix {
    /**
     * Absolute document offset of the first separator; it stays correct only while the text before
     * it is unchanged.
     */
    private int mySpacePos;
    /**
     * Text of the whole argument from the separator to its end, including the closing quote and
     * any concatenated operands.
     */
    private String mySelectorAfterSpace;
    private char myQuote;

    PrefaceWithIdSelector(final int spacePos, final String selectorAfterSpace, final char quote) {
      mySpacePos = spacePos;
      mySelectorAfterSpace = selectorAfterSpace;
      myQuote = quote;
    }

    @Override
    @NotNull
    public String getName() {
      return JSBundle.message("js.jquery.efficiency.inspection.preface.with.id.selector");
    }

    @NotNull
    public String getFamilyName() {
      return getName();
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
      final PsiFile file = descriptor.getPsiElement().getContainingFile();
      // Gives up without editing if the file cannot be made writable.
      if (!FileModificationService.getInstance().prepareFileForWrite(file)) return;
      final Document document = PsiDocumentManager.getInstance(project).getDocument(file);

      if (document != null) {
        final StringBuilder replacementString = new StringBuilder();
        // Example: with quote ' and tail " li a'", the trimmed tail is "li a'" and the replacement
        // is "').find('li a'".
        replacementString.append(myQuote).append(").find(").append(myQuote).append(mySelectorAfterSpace.trim());

        // Only the captured tail is replaced, so the call's own closing parenthesis stays and now
        // closes the find call, turning $('#menu li a') into $('#menu').find('li a').
        document.replaceString(mySpacePos, mySpacePos + mySelectorAfterSpace.length(), replacementString);
        // Committing brings the PSI in line with the edited text before other code reads it.
        PsiDocumentManager.getInstance(project).commitDocument(document);
      }
    }
  }
}

/*
 * Reports for-in loops over a value whose type is an iterable collection and offers a quick fix
 * that rewrites them as for-of. A reference is typed through the named element it resolves to; any
 * other expression is typed directly. Reporting also requires the quick fix to be available, and
 * the highlight is limited to the loop header rather than the whole statement.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.lang.javascript.intentions.JSConvertToForEachIntention;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class ES6ConvertToForOfInspection  extends JSInspection
  implements ES6CoolRefactoring {
  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSForInStatement(JSForInStatement node) {
        if (node.isForEach()) return; // for-each statements are skipped
        if (!ES6CoolRefactoring.isEs6Compatible(node)) return;

        Pair<String, PsiElement> pair = JSConvertToForEachIntention.getForInVarName(node);

        final String varName = pair.getFirst();
        if (varName == null) return;

        final JSExpression collectionExpression = node.getCollectionExpression();
        PsiElement array = null;

        // An unresolved, invalid or non-named reference target leaves array null, so the loop is
        // not reported.
        if (collectionExpression instanceof JSReferenceExpression) {
          final PsiElement resolve = ((JSReferenceExpression)collectionExpression).resolve();
          if (resolve != null && resolve.isValid() && resolve instanceof JSNamedElement) {
            array = resolve;
          }
        }
        else {
          array = collectionExpression;
        }

        if (array == null) return;

        final JSType type = JSResolveUtil.getElementJSType(array);

        if (type == null || !JSTypeUtils.isIterableCollectionType(type)) return;

        final ES6ConvertForInToForOfQuickFix quickFix = new ES6ConvertForInToForOfQuickFix(node);
        // Checking availability first means no warning is shown without a working fix.
        if (!quickFix.isAvailable(node.getProject(), null, node.getContainingFile())) return;

        JSStatement body = node.getBody();
        // Fallback when the body getter returns null: the first statement child of the loop.
        if (body == null) {
          body = PsiTreeUtil.findChildOfType(node, JSStatement.class);
        }

        final TextRange range;
        if (body == null) {
          // A null range lets the problem cover the whole statement.
          range = null;
        }
        else {
          // Offsets are relative to the loop statement. By default the range ends one character
          // before the body, so 'for (k in a) {' gives 0..12, covering 'for (k in a)'.
          int endOffset = body.getStartOffsetInParent() - 1;

          final Document document = PsiDocumentManager.getInstance(holder.getProject()).getDocument(session.getFile());
          if (document != null) {
            // If the character just before the body lies on a later line than the loop start, as
            // with an indented body on its own line, the end moves to the end of the line above.
            // bodyLine > 0 keeps bodyLine - 1 a valid line.
            int bodyLine = document.getLineNumber(body.getTextRange().getStartOffset() - 1);
            int nodeLine = document.getLineNumber(node.getTextRange().getStartOffset());

            if (bodyLine > nodeLine && bodyLine > 0) {
              endOffset = document.getLineEndOffset(bodyLine - 1) - node.getTextRange().getStartOffset();
            }
          }

          range = new TextRange(0, endOffset);
        }

        holder.registerProblem(node, range,
                               JavaScriptBundle.message("js.convert.for.in.to.for.of.inspection.text"),
                               quickFix);
      }
    };
  }
}

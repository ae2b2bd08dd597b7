/*
 * Offers to rewrite a for-of loop over an array as a counter-based loop, acting on any element
 * whose parent is that loop statement. isAvailable gates the action on the parent being a for-each
 * style JSForInStatement, ES6 compatibility, a loop variable and an array-typed collection. invoke
 * then assumes that same parent and swaps it for the statement built by JSConvertLoopsUtils. The
 * family name and display text come from one bundle message.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.lang.javascript.intentions.JavaScriptIntention;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Replace for..of with for(;;)
 */
public class JSReplaceForOfWithIndexedIntention extends JavaScriptIntention {

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
        // The conditions short-circuit left to right, so the private overload runs only after the
        // parent is known to be a for-of statement in ES6-compatible code.
        return super.isAvailable(project, editor, element) && isForOfStatement(element) && ES6CoolRefactoring.isEs6Compatible(element) &&
            isAvailable(element);
    }

    private static boolean isAvailable(@NotNull PsiElement element) {
        final JSForInStatement forInStatement = getForOfStatement(element);
        if (forInStatement == null) {
            return false;
        }
        final JSExpression iterable = forInStatement.getCollectionExpression();
        // Requires either a declaration or an existing target expression as the loop variable, and
        // rejects loops whose collection is not typed as an array.
        return (forInStatement.getVarDeclaration() != null || forInStatement.getVariableExpression() != null) && JSConvertLoopsUtils.isArrayType(iterable);
    }

    public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
        final PsiElement parent = element.getParent();
        // Relies on isAvailable having accepted this element, so the parent is already a
        // JSForInStatement.
        assert parent instanceof JSForInStatement;
        final JSForInStatement forInStatement = (JSForInStatement)parent;
        final JSStatement indexedForStatement = JSConvertLoopsUtils.getIndexedStatementFromForOf(forInStatement);
        // The for-of node is replaced in place in the PSI tree by the newly built indexed loop.
        forInStatement.replace(indexedForStatement);
    }

    private static @Nullable JSForInStatement getForOfStatement(@NotNull PsiElement element) {
        final PsiElement parent = element.getParent();
        if (!(parent instanceof JSForInStatement)) {
            return null;
        }
        return (JSForInStatement)parent;
    }

    private static boolean isForOfStatement(@NotNull PsiElement element) {
        final JSForInStatement forOfStatement = getForOfStatement(element);
        if (forOfStatement == null) {
            return false;
        }
        // for-in and for-of share JSForInStatement, so isForEach is what restricts this action to
        // for-of loops.
        return forOfStatement.isForEach();
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
        // Returning the display text as the family name keeps the two labels identical.
        return getText();
    }

    @Override
    public @NotNull String getText() {
        return JavaScriptBundle.message("js.convert.for.of.to.indexed.intention.family");
    }
}

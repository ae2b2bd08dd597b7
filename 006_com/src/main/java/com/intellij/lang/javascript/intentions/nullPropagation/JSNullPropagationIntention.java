/*
 * Rewrites an if statement that tests a variable for null, undefined or truthiness into one
 * optional-chain expression, with a `??` or `||` fallback where needed. findItem serves both
 * isAvailable and invoke. It takes the checked reference from the condition and picks the branch
 * that runs when the reference is set. It then reduces both branches to their values through a
 * name shared between them and returns the checked reference, the guarded value and the fallback.
 * isAvailable uses that triple to choose the menu text that getText returns later. invoke edits
 * the guarded expression and then replaces or deletes the if statement.
 */
package com.intellij.lang.javascript.intentions.nullPropagation;

import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.intentions.JavaScriptIntention;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElvisOwner;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSThenableElement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Trinity;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.ixretro.inspectjs.utils.EquivalenceChecker;

import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * myText is per-instance state: isAvailable writes it and getText reads it.
 */
public class JSNullPropagationIntention extends JavaScriptIntention implements LowPriorityAction {
    /**
     * Relies on isAvailable having accepted the same element, since findItem must not return null
     * here. parent is found the same way as in findItem, so it is the if-like element the triple
     * came from.
     */
    public void invoke(final @NotNull Project project, Editor editor, final @NotNull PsiElement element) throws IncorrectOperationException {
        Trinity<JSExpression, JSExpression, JSExpression> item = findItem(element);
        assert item != null;

        JSElement parent = PsiTreeUtil.getParentOfType(element, JSThenableElement.class, JSBinaryExpression.class);

        JSExpression qualifier = getQualifierOf(item.first, item.second);

        // `if (x)` and `if (!x)` also skip falsy values such as 0 or the empty string, so `||`
        // keeps that meaning; comparisons with null or undefined get `??`.
        boolean shouldUseConditional = shouldUseConditional(item.first);
        String coalescingSign = shouldUseConditional ? " || " : " ?? ";

        // Computed before the tree is edited: whether the matched qualifier lies in the then
        // branch decides which branch later replaces the if.
        boolean isThen = parent instanceof JSThenableElement &&
                qualifier != null && PsiTreeUtil.isAncestor(((JSThenableElement)parent).getThenBranch(), qualifier, false);

        // With no matching qualifier, or when the guarded value is the checked reference itself,
        // only a fallback is added. For example, `if (x) y = x; else y = 0;` ends as `y = x || 0;`
        // once the if is replaced.
        if (qualifier == null || EquivalenceChecker.expressionsAreEquivalent(item.first, item.second)) {
            item.second.replace(JSPsiElementFactory.createJSExpression(item.second.getText() + coalescingSign + item.third.getText(), element));
        }
        else {
            // Otherwise the chain is made optional at the matched qualifier: with `x` checked,
            // `x.a.b` takes the optional step right after `x`.
            JSChangeUtil.setElvisAfter(qualifier);

            // An absent or undefined fallback adds nothing, because a short-circuited chain
            // already yields undefined.
            if (!JSSymbolUtil.isUndefinedExpression(item.third) && item.third != null) {
                // Always `??` here, because the chain's own result on a missing qualifier is
                // undefined, whatever the condition's form.
                item.second.replace(JSPsiElementFactory.createJSExpression(item.second.getText() + " ?? " + item.third.getText(), element));
            }
        }

        if (parent instanceof JSThenableElement) {
            JSElement eThen = ((JSThenableElement)parent).getThenBranch();
            JSElement eElse = ((JSThenableElement)parent).getElseBranch();

            // With an else present and isThen false, the condition was a negative check such as `x
            // == null`, so the else branch holds the edited expression and takes the if's place.
            if (isThen || eElse != null) {
                PsiElement replaced = parent.replace(isThen ? Objects.requireNonNull(eThen) : Objects.requireNonNull(eElse));

                // A block left with one statement is flattened to that statement.
                if (replaced instanceof JSBlockStatement) {
                    JSSourceElement[] items = ((JSBlockStatement)replaced).getStatementListItems();
                    if (items.length == 1) {
                        replaced.replace(items[0]);
                    }
                }
            }
            else {
                // No else and a qualifier outside the then branch means the edited value is the
                // initializer of the declaration before the if. The if held only the fallback, now
                // merged there, so it is removed.
                parent.delete();
            }
        }
    }

    /**
     * Returns (checked reference, guarded value, fallback) or null. If a binary expression
     * encloses the element more closely than the if, that expression is found first and the result
     * is null.
     */
    private static @Nullable Trinity<JSExpression, JSExpression, JSExpression> findItem(final @NotNull PsiElement element) {
        final JSElement item = PsiTreeUtil.getParentOfType(element, JSThenableElement.class, JSBinaryExpression.class);
        if (!(item instanceof JSThenableElement)) {
            return null;
        }

        final JSExpression condition = ((JSThenableElement)item).getCondition();
        final JSReferenceExpression expressionInCondition = getExpressionInCondition(condition);
        if (expressionInCondition == null) {
            return null;
        }

        JSElement thenBranch = ((JSThenableElement)item).getThenBranch();
        // The else may also be a variable from an earlier declaration; see getElse.
        JSElement elseBranch = getElse(item);

        Pair<JSExpression, JSExpression> expression = findNonNullableExpression(condition, thenBranch, elseBranch);

        if (expression == null) {
            return null;
        }

        // The checked reference must occur in the guarded expression's qualifier chain so an
        // optional step can go there. The exception is a guarded value taken from a preceding
        // declaration.
        if (getQualifierOf(expressionInCondition, expression.first) == null && !(elseBranch instanceof JSVariable)) {
            return null;
        }

        return Trinity.create(expressionInCondition, expression.first, expression.second);
    }

    /**
     * Uses the explicit else. Failing that, it uses the sole declaration of the nearest earlier
     * sibling var statement of the statement holding the if, so `var y = x.a; if (!x) y = 0;` is
     * treated like an if/else pair.
     */
    private static @Nullable JSElement getElse(@NotNull JSElement item) {
        JSElement elseBranch = ((JSThenableElement)item).getElseBranch();
        if (elseBranch != null) {
            return elseBranch;
        }

        JSStatement statement = PsiTreeUtil.getParentOfType(item, JSStatement.class, false);
        JSVarStatement varStatement = PsiTreeUtil.getPrevSiblingOfType(statement, JSVarStatement.class);

        if (varStatement != null) {
            JSInitializerOwner[] declarations = varStatement.getDeclarations();

            if (declarations.length == 1 && declarations[0] instanceof JSVariable) {
                elseBranch = declarations[0];
            }
        }

        return elseBranch;
    }

    /**
     * Walks the qualifier chain upward. For condition `x` and expression `x.a.b`, qualifier `x.a`
     * does not match, then `x` does and is returned. It returns the expression itself when it has
     * no qualifier and equals the condition, and null when the chain ends or reaches a non-owner.
     */
    private static @Nullable JSExpression getQualifierOf(@Nullable JSExpression condition, @Nullable JSExpression expression) {
        if (condition == null || expression == null) {
            return null;
        }

        if (!(expression instanceof JSElvisOwner)) {
            return null;
        }

        JSExpression qualifier = JSPsiImplUtils.getElvisQualifier((JSElvisOwner)expression);

        if (qualifier == null && EquivalenceChecker.expressionsAreEquivalent(expression, condition)) {
            return expression;
        }

        while (qualifier != null) {
            if (EquivalenceChecker.expressionsAreEquivalent(qualifier, condition)) {
                return qualifier;
            }

            if (!(qualifier instanceof JSElvisOwner)) {
                return null;
            }

            qualifier = JSPsiImplUtils.getElvisQualifier((JSElvisOwner)qualifier);
        }

        return null;
    }

    /**
     * Reduces a branch to the value it produces: a one-statement block is opened, an assignment
     * gives its right side and a declaration its initializer. nameRef links the two calls, because
     * the first records the assigned or declared name and the second takes the value only when its
     * name matches. On a mismatch the element is cast as it stands.
     */
    private static @Nullable JSExpression unwrapItem(@Nullable JSElement element, @NotNull Ref<String> nameRef) {
        boolean hadBlock = false;

        if (element instanceof JSBlockStatement) {
            JSSourceElement[] items = ((JSBlockStatement)element).getStatementListItems();
            // A block with several statements, or whose sole item is not a statement, cannot
            // become one expression.
            if (items.length != 1 || !(items[0] instanceof JSStatement)) {
                return null;
            }

            element = items[0];
            hadBlock = true;
        }

        String name = nameRef.get();

        if (element instanceof JSExpressionStatement) {
            element = ((JSExpressionStatement)element).getExpression();

            if (element instanceof JSAssignmentExpression) {
                JSExpression operand = ((JSAssignmentExpression)element).getLOperand();
                // Unwraps a definition on the left side so the plain reference's name can be read.
                if (operand instanceof JSDefinitionExpression) {
                    operand = ((JSDefinitionExpression)operand).getExpression();
                }

                JSReferenceExpression leftRef = ObjectUtils.tryCast(operand, JSReferenceExpression.class);

                if (leftRef != null) {
                    String leftName = leftRef.getReferenceName();

                    if (name == null || name.equals(leftName)) {
                        element = ((JSAssignmentExpression)element).getROperand();
                    }

                    // Only the first call sets the name; the second call just compares against it.
                    if (name == null) {
                        nameRef.set(leftName);
                    }
                }
            }
        }

        if (element instanceof JSVarStatement) {
            JSInitializerOwner[] declarations = ((JSVarStatement)element).getDeclarations();

            if (declarations.length == 1 && declarations[0] instanceof JSVariable) {
                element = declarations[0];
            }
        }

        if (element instanceof JSVariable) {
            JSVarStatement statement = ((JSVariable)element).getStatement();

            // A let or const inside a block is scoped to that block, so only var is accepted
            // there; a variable without a statement is refused.
            if (statement == null || (hadBlock && statement.getVarKeyword() != JSVarStatement.VarKeyword.VAR)) {
                return null;
            }

            String leftName = ((JSVariable)element).getName();

            if (name == null || name.equals(leftName)) {
                element = ((JSVariable)element).getInitializer();
            }

            if (name == null) {
                nameRef.set(leftName);
            }
        }

        return ObjectUtils.tryCast(element, JSExpression.class);
    }

    /**
     * Returns (value used when the reference is set, value used when it is not), or null when the
     * branches do not fit.
     */
    private static @Nullable Pair<JSExpression, JSExpression> findNonNullableExpression(@Nullable JSExpression condition,
                                                                                        @Nullable JSElement then,
                                                                                        @Nullable JSElement anElse) {
        JSReferenceExpression expressionInCondition = getExpressionInCondition(condition);
        if (expressionInCondition == null) {
            return null;
        }

        String name = expressionInCondition.getReferenceName();
        if (name == null) {
            return null;
        }

        IElementType sign = condition instanceof JSBinaryExpression ? ((JSBinaryExpression)condition).getOperationSign() : null;
        // For `x`, `x != null` or `x !== undefined` the then branch sees a set value. For `!x`, `x
        // == null` or `x === undefined` the else branch does.
        boolean truthy = condition instanceof JSReferenceExpression || sign == JSTokenTypes.NEQEQ || sign == JSTokenTypes.NE;

        JSElement nullablePart = truthy ? anElse : then;
        // A preceding declaration can supply only the set-case value, as in `var y = x.a; if (!x)
        // y = 0;`, never the fallback.
        if (nullablePart instanceof JSVariable) {
            return null;
        }

        JSElement nonNullablePart = truthy ? then : anElse;
        if (nonNullablePart == null) {
            return null;
        }

        Ref<String> nameRef = Ref.create();

        // The fallback side is unwrapped first, so its assigned name constrains the other side.
        JSExpression nullableExpression = unwrapItem(nullablePart, nameRef);
        JSExpression nonNullableExpression = unwrapItem(nonNullablePart, nameRef);

        // A missing fallback value is allowed only when there is no fallback branch at all and the
        // guarded value is a call, as in `if (x) x.foo();`.
        if (nonNullableExpression == null
                || (!(nonNullableExpression instanceof JSCallExpression) || nullablePart != null)
                && nullableExpression == null) {
            return null;
        }

        return Pair.create(nonNullableExpression, nullableExpression);
    }

    /**
     * Accepts `x`, `!x`, and `x` compared by an equality operator with null or undefined on either
     * side. Anything else, including a non-reference operand, gives null.
     */
    private static @Nullable JSReferenceExpression getExpressionInCondition(final @Nullable JSExpression condition) {
        if (condition instanceof JSReferenceExpression) {
            return (JSReferenceExpression)condition;
        }

        if (condition instanceof JSBinaryExpression) {
            if (!JSTokenTypes.EQUALITY_OPERATIONS.contains(((JSBinaryExpression)condition).getOperationSign())) {
                return null;
            }

            JSExpression lOperand = ((JSBinaryExpression)condition).getLOperand();
            JSExpression rOperand = ((JSBinaryExpression)condition).getROperand();

            if ((lOperand instanceof JSLiteralExpression && ((JSLiteralExpression)lOperand).isNullLiteral()) ||
                    JSSymbolUtil.isUndefinedExpression(lOperand)) {
                return ObjectUtils.tryCast(rOperand, JSReferenceExpression.class);
            }

            if ((rOperand instanceof JSLiteralExpression && ((JSLiteralExpression)rOperand).isNullLiteral()) ||
                    JSSymbolUtil.isUndefinedExpression(rOperand)) {
                return ObjectUtils.tryCast(lOperand, JSReferenceExpression.class);
            }
        }

        if (condition instanceof JSPrefixExpression && ((JSPrefixExpression)condition).getOperationSign() == JSTokenTypes.EXCL) {
            return ObjectUtils.tryCast(((JSPrefixExpression)condition).getExpression(), JSReferenceExpression.class);
        }

        return null;
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
        if (!super.isAvailable(project, editor, element)) {
            return false;
        }

        Trinity<JSExpression, JSExpression, JSExpression> item = findItem(element);
        if (item == null) {
            return false;
        }

        // No fallback, or undefined as the fallback, needs only the optional chain.
        boolean isStrictOptChain = JSSymbolUtil.isUndefinedExpression(item.third) || item.third == null;
        // Only a fallback is needed when the guarded value is the checked reference itself or a
        // declaration's initializer.
        boolean isStrictNullish = EquivalenceChecker.expressionsAreEquivalent(item.first, item.second) ||
                                  item.second != null && item.second.getParent() instanceof JSVariable;

        // Matches invoke, which uses `||` only on its fallback-only path with a truthiness check.
        boolean shouldUseConditional =
                shouldUseConditional(item.first) &&
                (getQualifierOf(item.first, item.second) == null || EquivalenceChecker.expressionsAreEquivalent(item.first, item.second));

        myText = isStrictOptChain
                 ? JavaScriptBundle.message("javascript.intention.opt.chain.chain.only")
                 : isStrictNullish
                   ? shouldUseConditional
                     ? JavaScriptBundle.message("javascript.intention.opt.chain.conditional.only")
                     : JavaScriptBundle.message("javascript.intention.opt.chain.coalesce.only")
                   : JavaScriptBundle.message("javascript.intention.opt.chain.chain.and.coalesce");

        return true;
    }

    /**
     * True for `if (x)` and `if (!x)`, where the reference's parent is the if or the `!` prefix
     * rather than a comparison.
     */
    private static boolean shouldUseConditional(JSExpression first) {
        return first instanceof JSReferenceExpression && !(first.getParent() instanceof JSBinaryExpression);
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
        return JavaScriptBundle.message("javascript.intention.opt.chain.family");
    }

    /**
     * Replaced by each isAvailable call that finds a triple, so the text shown matches the last
     * element checked.
     */
    private String myText = JavaScriptBundle.message("javascript.intention.opt.chain.chain.only");

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getText() {
        return myText;
    }
}

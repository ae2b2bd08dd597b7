/*
 * Implements a Surrounder that wraps the selection in an object literal. A single expression, or
 * the expression inside an expression statement, becomes the value of a new "property" key. A run
 * of object properties is collapsed into the first property, and its value is replaced by a
 * literal holding all of them. The returned range covers the name of the property that received
 * the new literal.
 */
package com.intellij.lang.javascript.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSWithObjectLiteralSurrounder implements Surrounder {

    public String getTemplateDescription() {
        return JSBundle.message("javascript.surround.with.object.literal");
    }

    /**
     * Accepts any selection. surroundElements then assumes the first element is an expression, an
     * expression statement or a property.
     */
    public boolean isApplicable(@NotNull PsiElement[] elements) {
        return true;
    }

    @Nullable
    public TextRange surroundElements(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement[] elements) throws IncorrectOperationException {
        // Only the first element decides which branch runs.
        PsiElement source = elements[0];
        if (source instanceof JSExpressionStatement) {
            source = ((JSExpressionStatement) source).getExpression();
        }
        if (source instanceof JSExpression) {
            JSExpression expr = (JSExpression) source;
            // For example, `a + b` is replaced in its parent by a literal spread over three lines:
            // `{`, `property: a + b`, `}`.
            ASTNode parenthExprNode = JSChangeUtil.createExpressionFromText(expr.getProject(), "{ \nproperty: " + expr.getText() + "\n}");
            expr.getNode().getTreeParent().replaceChild(expr.getNode(), parenthExprNode);
            // Finds the new property node and then its identifier, so the range returned is that
            // of the word "property".
            ASTNode propertyNode = parenthExprNode.findChildByType(JSElementTypes.JSExtendedLanguagesTokenSetProvider.PROPERTIES);
            assert propertyNode != null;
            ASTNode propertyIdentifier = propertyNode.findChildByType(JSTokenTypes.IDENTIFIER_TOKENS_SET);
            assert propertyIdentifier != null;
            return propertyIdentifier.getTextRange();
        }
        else {
            assert source instanceof JSProperty;
            JSProperty firstProperty = (JSProperty) elements[0];
            JSProperty lastProperty = (JSProperty) elements[elements.length - 1];
            // Copies the raw file text from the start of the first property to the end of the
            // last, including the commas and whitespace between them.
            String propertiesText = firstProperty.getContainingFile().getText().substring(
                    firstProperty.getTextRange().getStartOffset(), lastProperty.getTextRange().getEndOffset()
            );
            // Leaves only the first property in the parent. With a single selected property there
            // is nothing to delete.
            if (firstProperty != lastProperty) {
                PsiElement parent = firstProperty.getParent();
                parent.deleteChildRange(firstProperty.getNextSibling(), lastProperty);
            }
            // For example, with `a: 1, b: 2` selected inside `{a: 1, b: 2}`, the result is `{a:
            // {a: 1, b: 2}}`, since the copied text still contains the first property.
            ASTNode parenthExprNode = JSChangeUtil.createExpressionFromText(firstProperty.getProject(), "{ \n" + propertiesText + "\n}");
            JSExpression value = firstProperty.getValue();
            assert value != null;
            value.replace(parenthExprNode.getPsi());
            // Returns the range of the first property's name, which is unchanged by the edit.
            ASTNode propertyIdentifier = firstProperty.getNode().findChildByType(JSTokenTypes.IDENTIFIER_TOKENS_SET);
            assert propertyIdentifier != null;
            return propertyIdentifier.getTextRange();
        }
    }
}

/*
 * Links a JavaScript string literal to a target found in advance, either a channel class or an
 * action method, and rewrites the literal's text when that target is renamed.
 */
package org.jetbrains.plugins.ruby.rails.codeInsight.actionCable;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;

public class ActionCableReference extends PsiReferenceBase.Immediate<JSLiteralExpression> {
    public ActionCableReference(JSLiteralExpression element, PsiElement resolveTo) {
        // The reference is created as soft, and resolveTo may be null when the provider could not
        // find the channel.
        super(element, true, resolveTo);
    }

    @Override
    public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
        // The literal's STRING_LITERAL token children are collected; a new token replaces the old
        // one only when exactly one is found, and in every case the element is returned.
        ASTNode node = ((JSLiteralExpression) getElement()).getNode(),
                childrenLiteral[] = node.getChildren(TokenSet.create(JSTokenTypes.STRING_LITERAL));
        if (childrenLiteral.length == 1) {
            ASTNode literalToReplace = childrenLiteral[0];
            String quotedNewName = getQuotedNewValue(literalToReplace, newElementName);
            ASTNode newLiteral = JSChangeUtil.createNameIdentifier(((JSLiteralExpression) getElement()).getProject(),
                    quotedNewName, JSTokenTypes.STRING_LITERAL);
            node.replaceChild(literalToReplace, newLiteral);
        }

        return getElement();
    }

    private static String getQuotedNewValue(ASTNode oldNode, String newName) {
        // The first character of the old token is reused as both quotes, so 'ChatChannel' renamed
        // to RoomChannel becomes 'RoomChannel' and keeps its single quotes.
        char quote = oldNode.getText().charAt(0);
        return quote + newName + quote;
    }
}

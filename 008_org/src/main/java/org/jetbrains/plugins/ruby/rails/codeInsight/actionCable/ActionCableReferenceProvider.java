/*
 * Attaches ActionCableReference objects to JavaScript string literals, but only in files that
 * belong to a Rails 5 app. A literal that contains an uppercase letter is treated as a channel
 * name and linked to that channel's class. Other literals must sit inside a call whose callee text
 * is "@perform". From there the provider climbs to the nearest enclosing call that starts with
 * "App.cable.subscriptions.create", reads its first argument as the channel name, and links the
 * literal to the channel method of the same name. If any step fails, the literal gets no
 * reference.
 */
package org.jetbrains.plugins.ruby.rails.codeInsight.actionCable;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.rails.model.RailsApp;
import org.jetbrains.plugins.ruby.rails.model.RailsChannel;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod;

public class ActionCableReferenceProvider extends PsiReferenceProvider {
    private static final PsiReference[] NO_REFERENCES = PsiReference.EMPTY_ARRAY;

    @Override
    public @NotNull
    PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Only literals are handled; any other element gets the shared empty array.
        if (!(element instanceof JSLiteralExpression)) return NO_REFERENCES;

        PsiFile psiFile = element.getContainingFile();
        VirtualFile file = psiFile != null ? psiFile.getVirtualFile() : null;
        // Files with no virtual file or no Rails app have no app, and they stop at the next check
        // just like non-Rails-5 apps do.
        RailsApp app = file != null ? RailsApp.fromFile(element.getProject(), file) : null;

        if (app == null || !app.isRails5App()) {
            return NO_REFERENCES;
        }

        JSLiteralExpression literal = (JSLiteralExpression) element;
        // Numeric, boolean and other non-string literal values are skipped.
        if (!(literal.getValue() instanceof String)) return NO_REFERENCES;

        String literalValue = (String) literal.getValue();
        // The uppercase test is the only thing that separates the two cases: "ChatChannel" takes
        // this branch, while "speak" falls through to the action lookup.
        if (StringUtil.hasUpperCaseChar(literalValue)) {
            // Looks like we are looking at a channel name
            RailsChannel channel = RailsChannel.fromQualifiedName(ModuleUtilCore.findModuleForPsiElement(psiFile), literalValue);
            return new PsiReference[]{
                    new ActionCableReference(literal, channel != null ? channel.getRClass() : null)
            };
        }

        // The nearest enclosing call must be the perform call itself, so a literal nested deeper
        // inside another call's arguments is rejected.
        JSCallExpression actionCall = PsiTreeUtil.getParentOfType(literal, JSCallExpression.class);
        if (actionCall == null || !actionCall.getFirstChild().getText().equals("@perform"))
            return NO_REFERENCES;

        JSCallExpression subscriptionCall = actionCall;
        // The climb starts at the perform call's parent, so the perform call is never tested
        // against the subscription prefix; it stops at the first match or at the top of the tree.
        do {
            subscriptionCall = PsiTreeUtil.getParentOfType(subscriptionCall.getParent(), JSCallExpression.class);
        } while (subscriptionCall != null && !subscriptionCall.getFirstChild().getText().startsWith("App.cable.subscriptions.create"));

        // The channel name must be a plain string literal as the first argument; a variable or an
        // expression in that position gives no reference.
        if (subscriptionCall == null
                || subscriptionCall.getArguments().length <= 0
                || !(subscriptionCall.getArguments()[0] instanceof JSLiteralExpression channelLiteral)
                || !(channelLiteral.getValue() instanceof String))
            return NO_REFERENCES;

        RailsChannel channel = RailsChannel.fromQualifiedName(ModuleUtilCore.findModuleForPsiElement(psiFile), (String) channelLiteral.getValue());
        if (channel != null) {
            RClass rClass = channel.getRClass();

            // Methods are compared by exact name, and the first match wins; when no method
            // matches, the literal gets no reference.
            for (RMethod method : rClass.getMethods()) {
                String methodName = method.getName();
                if (methodName != null && methodName.equals(literalValue)) {
                    return new PsiReference[]{
                            new ActionCableReference(literal, method)
                    };
                }
            }
        }

        return NO_REFERENCES;
    }
}

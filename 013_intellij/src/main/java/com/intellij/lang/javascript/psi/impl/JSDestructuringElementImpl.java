/*
 * Base PSI element for a destructuring declaration, built from a syntax node or a stub whose
 * element type the subclass passes in. It ties a destructuring target, an object or array
 * container, to an optional initializer. Scope walks are handed to the target container. A type
 * comes from an explicit TypeScript annotation first. Failing that, in TypeScript only, it is a
 * typeof type of the initializer. Deletion is routed through var-statement handling or else
 * removes the enclosing destructuring parent.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringElementStubImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringElementImpl<StubT extends JSDestructuringElementStubImpl<?>> extends JSStubElementImpl<StubT>
        implements JSDestructuringElement, StubBasedPsiElement<StubT> {

    public JSDestructuringElementImpl(ASTNode node) {
        super(node);
    }

    /**
     * Subclasses pass their own stub element type here, as the parameter subclass does.
     */
    public JSDestructuringElementImpl(StubT stub, IStubElementType elementType) {
        super(stub, elementType);
    }

    @Override
    public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                       @NotNull ResolveState state,
                                       PsiElement lastParent,
                                       @NotNull PsiElement place) {
        // Only the first direct child that is a container is used.
        final JSDestructuringContainer destructuringContainer = PsiTreeUtil.getChildOfType(this, JSDestructuringContainer.class);

        // Without a container there is nothing to declare, so true is returned and the scope walk
        // continues.
        return destructuringContainer == null || destructuringContainer.processDeclarations(processor, state, lastParent, place);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof JSElementVisitor) {
            ((JSElementVisitor)visitor).visitJSDestructuringElement(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @Override
    public JSDestructuringContainer getTarget() {
        // Looking up the child through stub-or-PSI access lets this work while only the stub is
        // loaded; a child that is not a container yields null.
        PsiElement child = JSStubBasedPsiTreeUtil.getStubOrPsiChild(this, JSElementTypes.DESTRUCTURING_CONTAINERS);
        return child instanceof JSDestructuringContainer ? (JSDestructuringContainer)child : null;
    }

    @Override
    public JSExpression getInitializer() {
        // The initializer is read from the syntax node, so calling this on a stub-backed element
        // needs the syntax tree.
        return JSPsiImplUtils.getInitializer(getNode());
    }

    @Override
    public boolean hasInitializer() {
        return getInitializer() != null;
    }

    @Override
    public @Nullable JSType getType() {
        // An explicit annotation wins over the initializer; with neither, the type is null.
        final JSTypeDeclaration element = getTypeElement();

        if (element != null) {
            return TypeScriptTypeParser.buildTypeFromTypeScript(element);
        }

        final JSExpression initializer = getInitializer();
        if (initializer != null) {
            return buildTypeFromInitializerIfTypeScript(initializer);
        }

        return null;
    }

    protected @Nullable JSType buildTypeFromInitializerIfTypeScript(final @NotNull JSExpression initializer) {
        // Outside TypeScript no type is inferred from the initializer; the method is protected so
        // subclasses can change this rule.
        return DialectDetector.isTypeScript(this) ? new JSTypeofTypeImpl(initializer, JSTypeSourceFactory.createTypeSource(this, true))
                                                  : null;
    }

    @Override
    public @Nullable JSTypeDeclaration getTypeElement() {
        return JSPsiImplUtils.getTypeElementFromDeclaration(this);
    }

    @Override
    public void delete() throws IncorrectOperationException {
        // A true result means the var-statement logic has already handled the removal. Otherwise
        // the element is removed only by deleting a destructuring parent, and in any other case
        // nothing is deleted.
        if (JSVarStatementBase.handleChildDeletion(this)) return;
        
        if (JSDestructuringUtil.isDestructuring(getParent())) {
            getParent().delete();
        }
    }
}

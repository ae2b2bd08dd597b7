/*
 * PSI element for an array destructuring pattern, built either from a parsed syntax node or from a
 * stub. getElements returns the pattern's slots in source order, with null standing for holes.
 * When a stub is attached, it rebuilds those slots from the stub's children and its stored hole
 * positions. Otherwise it scans the syntax tree through JSArrayLiteralExpressionImpl.
 * processDeclarations offers the pattern's direct expression children to a scope processor, and
 * getRestElement finds the rest child.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringArrayStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringArrayImpl extends JSStubElementImpl<JSDestructuringArrayStubImpl> implements JSDestructuringArray,
                                                                                                        StubBasedPsiElement<JSDestructuringArrayStubImpl> {
    public JSDestructuringArrayImpl(ASTNode node) {
        super(node);
    }

    public JSDestructuringArrayImpl(JSDestructuringArrayStubImpl stub) {
        super(stub, JSStubElementTypes.DESTRUCTURING_ARRAY);
    }

    /**
     * Visitors that know JavaScript get the array-pattern callback; any other visitor gets the
     * generic visitElement.
     */
    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof JSElementVisitor) {
            ((JSElementVisitor)visitor).visitJSDestructuringArray(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @Override
    public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                       @NotNull ResolveState state,
                                       PsiElement lastParent,
                                       @NotNull PsiElement place) {
        // getChildrenOfType looks only at direct children, so the processor is given each
        // expression placed right inside the brackets.
        final JSExpression[] declaredElements = PsiTreeUtil.getChildrenOfType(this, JSExpression.class);

        // getChildrenOfType returns null, not an empty array, when nothing matches. Every child
        // expression goes to the processor until it returns false, which ends the scope walk;
        // otherwise the method returns true and the walk continues.
        if (declaredElements != null) {
            for (JSExpression child : declaredElements) {
                if (!processor.execute(child, state)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Each index of the result matches a slot position in the pattern, and a null entry marks a
     * hole such as the gap in [a, , b].
     */
    @Override
    public @NotNull JSInitializerOwner[] getElements() {
        // A green stub lets the slots be rebuilt without loading the syntax tree.
        JSDestructuringArrayStubImpl stub = getGreenStub();

        if (stub != null) {
            // These children hold only the real elements, in order, with no entries for holes.
            JSInitializerOwner[] children = getStubOrPsiChildren(JSExtendedLanguagesTokenSetProvider.INITIALIZER_OWNERS, JSInitializerOwner.ARRAY_FACTORY);
            boolean hasEmpty = stub.hasEmptyPositions();

            // With no holes, the children already line up with the slot positions.
            if (!hasEmpty) {
                return children;
            }

            JSInitializerOwner[] result = new JSInitializerOwner[stub.getSize()];

            // Putting the hole positions in a set makes each per-slot lookup constant time.
            Set<Integer> emptyPositionSet = Arrays.stream(stub.getEmptyPositions()).boxed().collect(Collectors.toSet());
            int currentIndexInChildrenArray = 0;

            // Example: size 4, holes {1}, children [a, b, c] gives [a, null, b, c]; if the
            // children run out before size is reached, the remaining slots stay null.
            for (int i = 0; i < result.length; i++) {
                result[i] = emptyPositionSet.contains(i) || children.length <= currentIndexInChildrenArray ?
                            null :
                            children[currentIndexInChildrenArray++];
            }

            return result;
        }

        // With no stub, the holes are found from the syntax tree itself.
        JSInitializerOwner[]
          expressionsWithSkippedElements = JSArrayLiteralExpressionImpl.getExpressionsWithSkippedElements(this,
                                                                             JSExtendedLanguagesTokenSetProvider.INITIALIZER_OWNERS,
                                                                             JSInitializerOwner[]::new);

        return expressionsWithSkippedElements;
    }

    @Override
    public @Nullable JSDestructuringArrayRestElement getRestElement() {
        // The result is null when the pattern has no rest child.
        return (JSDestructuringArrayRestElement)getStubOrPsiChild(JSStubElementTypes.DESTRUCTURING_ARRAY_REST);
    }
}

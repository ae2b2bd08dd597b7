/*
 * PSI element for a possibly dotted TypeScript entity name such as A.B, and it also acts as its
 * own reference. Resolution goes through JSResolveUtil.resolve. An unqualified name merges local
 * declarations that are imports or modules with global declarations, removing duplicates. A
 * qualified name first resolves the qualifier child, then looks up the last identifier inside the
 * modules or files it leads to. Binding rewrites only the last identifier token, while
 * handleElementRename and replace reject the call.
 */
package com.intellij.lang.typescript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.ecmascript6.TypeScriptResolveHelper;
import com.intellij.lang.javascript.ecmascript6.TypeScriptResolveProcessor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.refactoring.rename.BindablePsiReference;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptEntityNameImpl extends JSElementImpl implements TypeScriptEntityName, BindablePsiReference {
    public TypeScriptEntityNameImpl(ASTNode node) {
        super(node);
    }

    @NotNull
    @Override
    public ResolveResult[] multiResolve(final boolean incompleteCode) {
        return JSResolveUtil.resolve(getContainingFile(), this, new JSResolveUtil.Resolver<TypeScriptEntityNameImpl>() {
            @Override
            public ResolveResult[] doResolve() {
                String referenceName = getReferenceName();
                // A name without an identifier token resolves to nothing.
                if (referenceName == null) return ResolveResult.EMPTY_ARRAY;

                TypeScriptEntityName qualifier = getEntityNameQualifier();
                if (qualifier == null) {
                    TypeScriptResolveProcessor processor = new TypeScriptResolveProcessor(referenceName, getContainingFile(), TypeScriptEntityNameImpl.this);
                    // Local resolve searches the enclosing declarations, but only import
                    // statements and modules are kept from those results.
                    processor.setLocalResolve(true);
                    JSReferenceExpressionImpl.doProcessLocalDeclarations(TypeScriptEntityNameImpl.this, null, processor, false, false, null);

                    // The set records local targets so that global results pointing at the same
                    // element are not added twice.
                    Set<PsiElement> resultsSet = ContainerUtil.newHashSet();
                    List<ResolveResult> results = ContainerUtil.newArrayList();
                    ResolveResult[] localResult = processor.getResultsAsResolveResults();
                    for (ResolveResult result: localResult) {
                        if (result.getElement() instanceof TypeScriptImportStatement || result.getElement() instanceof TypeScriptModule) {
                            resultsSet.add(result.getElement());
                            results.add(result);
                        }
                    }

                    // A fresh processor is created so that the global search does not inherit the
                    // local results or the local-resolve flag.
                    processor = new TypeScriptResolveProcessor(referenceName, getContainingFile(), TypeScriptEntityNameImpl.this);
                    TypeScriptResolveHelper.processGlobalThings(processor, ResolveState.initial(), TypeScriptEntityNameImpl.this);
                    ResolveResult[] globalResults = processor.getResultsAsResolveResults();

                    // Shortcuts: with no global hits the local list is returned as is, and with no
                    // local hits the global array is returned unchanged.
                    if (globalResults.length == 0) {
                        return results.toArray(new ResolveResult[results.size()]);
                    }

                    if (results.size() == 0) {
                        return globalResults;
                    }

                    // Locals come first and globals are appended only if new; for example, local
                    // [M] with global [M, N] yields [M, N].
                    for (ResolveResult result: globalResults) {
                        if (!resultsSet.contains(result.getElement())) {
                            results.add(result);
                        }

                    }
                    return results.toArray(new ResolveResult[results.size()]);
                }

                // Qualified case: every declaration found under every qualifier target is
                // collected into one processor.
                TypeScriptResolveProcessor processor = new TypeScriptResolveProcessor(referenceName, getContainingFile(), TypeScriptEntityNameImpl.this);
                ResolveResult[] results = qualifier.multiResolve(false);
                for (ResolveResult result : results) {
                    // Reset on each pass because the module branch below sets local resolve to
                    // true.
                    processor.setLocalResolve(false);
                    PsiElement element = result.getElement();
                    // A valid import is followed to the modules or files it references, and their
                    // declarations are searched non-locally.
                    if (element instanceof TypeScriptImportStatement && result.isValidResult()) {
                        Collection<? extends PsiElement> referencedElements = ((TypeScriptImportStatement) element).findReferencedElements();
                        for (PsiElement referencedElement: referencedElements) {
                            if (referencedElement instanceof TypeScriptModule || referencedElement instanceof JSFile) {
                                referencedElement.processDeclarations(processor, ResolveState.initial(), referencedElement, TypeScriptEntityNameImpl.this);
                            }
                        }
                    }
                    
                    // A module target is searched directly, with local resolve on.
                    if (element instanceof TypeScriptModule) {
                        processor.setLocalResolve(true);
                        element.processDeclarations(processor, ResolveState.initial(), element, TypeScriptEntityNameImpl.this);
                    }
                }
                return processor.getResultsAsResolveResults();
            }
        });
    }

    @Nullable
    public TypeScriptEntityName getEntityNameQualifier() {
        // The qualifier is the nested ENTITY_NAME child, so for A.B.C it is A.B.
        return (TypeScriptEntityName)findChildByType(TypeScriptElementTypes.ENTITY_NAME);
    }

    public PsiReference getReference() {
        return this;
    }

    @Nullable
    public String getReferenceName() {
        PsiElement identifier = getReferenceNameElement();
        return identifier != null ? identifier.getText() : null;
    }

    @Nullable
    public PsiElement getReferenceNameElement() {
        // The identifier is the first child whose token type is in the TypeScript identifier token
        // set.
        ASTNode referenceNameNode = getNode().findChildByType(JSKeywordSets.TS_IDENTIFIERS_TOKENS_SET);
        return referenceNameNode != null ? referenceNameNode.getPsi() : null;
    }

    public PsiElement getElement() {
        return this;
    }

    public TextRange getRangeInElement() {
        PsiElement identifier = getReferenceNameElement();
        // The range runs from the identifier to the end of the element; for A.B it is (2,3), and
        // with no identifier it covers the whole text from 0.
        return new TextRange(identifier != null ? identifier.getStartOffsetInParent() : 0, getTextLength());
    }

    @Nullable
    public PsiElement resolve() {
        final ResolveResult[] results = multiResolve(false);
        // Returns a target only when resolution gives exactly one valid result; several or invalid
        // results give null.
        return results.length == 1 && results[0].isValidResult() ? results[0].getElement() : null;
    }

    @NotNull
    public String getCanonicalText() {
        // The canonical text is the full source text, including any qualifier.
        return getText();
    }

    @Override
    public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
        // Renaming is done through bindToElement, so a direct rename request is rejected.
        throw new IncorrectOperationException("Unexpected rename request");
    }

    @Override
    public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
        // The new name is read from the target element; the identifier is replaced only when the
        // name differs and an identifier token exists.
        String newName = ((PsiNamedElement)element).getName();
        String referenceName = getReferenceName();
        final PsiElement referenceNameElement = getReferenceNameElement();
        if (referenceNameElement != null && newName != null && !newName.equals(referenceName)) {
            // The new identifier is created with the TypeScript dialect, and the qualifier is left
            // untouched.
            final ASTNode nameElement = JSChangeUtil.createNameIdentifier(getProject(), newName, JavaScriptSupportLoader.TYPESCRIPT);
            final ASTNode refNode = getNode();
            refNode.replaceChild(referenceNameElement.getNode(), nameElement);
        }
        return this;
    }

    public boolean isReferenceTo(PsiElement element) {
        ResolveResult[] results = multiResolve(false);
        for (ResolveResult result : results) {
            // True if any of the resolved results is equivalent to the element, so one match among
            // several results is enough.
            if (element.getManager().areElementsEquivalent(result.getElement(), element)) {
                return true;
            }
        }

        return false;
    }

    @NotNull
    public Object[] getVariants() {
        // No completion variants are offered from this reference.
        return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }

    @Override
    public boolean isSoft() {
        return false;
    }

    @Nullable
    @Override
    public String getReferencedName() {
        return getReferenceName();
    }

    @Override
    public boolean shouldCheckReferences() {
        return true;
    }

    @Override
    public boolean isAttributeReference() {
        return false;
    }

    @Nullable
    @Override
    public JSReferenceExpression getNamespaceElement() {
        return null;
    }

    @Override
    public JSExpression replace(final JSExpression other) {
        // Replacing the whole entity name as an expression is not supported.
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public TypeScriptEntityName getQualifier() {
        return getEntityNameQualifier();
    }
}

/*
 * Represents the type of a destructured variable, located by a source segment and evaluated on
 * demand. If the source element is itself a JSVariable, evaluation uses it directly; otherwise it
 * finds an element within the segment. The element's type comes from JSTypeEvaluator and falls
 * back to the any type when nothing is found or evaluated.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.openapi.util.Segment;
import com.intellij.psi.PsiElement;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringTypeImpl extends JSEvaluableTypeBase {

    @NotNull private final Segment mySegment;

    public JSDestructuringTypeImpl(@NotNull Segment segment, @NotNull JSTypeSource source) {
        super(source, segment);
        mySegment = segment;
    }

    @Override
    protected boolean isElementAcceptable(@NotNull final PsiElement element) {
        // Limits the elements this type treats as processable to variables.
        return element instanceof JSVariable;
    }

    @NotNull
    @Override
    protected JSType processElement(@NotNull PsiElement psiElement, @NotNull JSType defaultType, @Nullable Set<PsiElement> expandedElements) {
        // The default is kept when either the evaluation result or its type is null.
        JSTypeEvaluationResult type = JSTypeEvaluator.getElementType(psiElement);
        if (type != null) {
            JSType realType = type.getType();
            if (realType != null) {
                defaultType = realType;
            }
        }
        return defaultType;
    }

    @NotNull
    @Override
    public JSType evaluateType() {
        JSTypeSource source = getSource();
        PsiElement anchor = source.getSourceElement();
        // This is the result whenever no element can be found or evaluated.
        JSType defaultType = JSAnyType.get(source.getSourceElement(), source.isStrict());

        // A variable anchor is used directly, skipping the segment lookup.
        if (anchor instanceof JSVariable) {
            return processElement(anchor, defaultType, null);
        }

        Segment segment = getSegment();

        PsiElement element = findElementToProcess(segment);
        return element == null ? defaultType : processElement(element, defaultType, null);
    }

    @Override
    protected String getPrefix() {
        return "#destr";
    }

    @Override
    protected String getPostfix() {
        return "";
    }

    @NotNull
    @Override
    public Segment getSegment() {
        return mySegment;
    }

    @NotNull
    @Override
    protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
        // The new source must be one of the two empty sources or point at the same element,
        // because the segment is reused unchanged.
        assert (isEmptySource(source) || source.getSourceElement() == getSource().getSourceElement());
        return new JSDestructuringTypeImpl(mySegment, source);
    }

    private static boolean isEmptySource(@NotNull JSTypeSource source) {
        return source == JSTypeSource.EMPTY || source == JSTypeSource.EMPTY_TS;
    }

    @NotNull
    @Override
    public String getTypeId() {
        // The id comes from hashCode rather than from the segment or the source element.
        return "#destruct#" + hashCode();
    }
}

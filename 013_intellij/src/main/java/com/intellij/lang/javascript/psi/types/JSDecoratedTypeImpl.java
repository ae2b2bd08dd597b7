/*
 * Wraps another JS type with a read-only set of decorations and passes most behaviour on to that
 * inner type. The NOTNULL and NULLABLE decorations change the text form, adding "!" and "?". They
 * also change assignability: not-null rejects null and nullable-decorated types, and nullable
 * accepts null outright, before the base checks run. Equivalence needs equal decoration sets and
 * equivalent inner types. Copying and substitution build a new wrapper only when the inner type
 * changes, keeping the source and the decorations.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDecoratedTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure, JSDecoratedType {

    @NotNull private final JSType myType;
    @NotNull private final Set<TypeDecoration> myDecorations;

    public JSDecoratedTypeImpl(@NotNull JSTypeSource source,
                               @NotNull JSType type,
                               @NotNull Set<TypeDecoration> decorations) {
        super(source);
        myType = type;
        // The set is wrapped read-only, so getDecorations can return it directly without callers
        // being able to change it.
        myDecorations = Collections.unmodifiableSet(decorations);
    }

    @NotNull
    @Override
    public String getTypeText(TypeTextFormat format) {
        // In CODE format the decorations are dropped entirely and only the inner type's text is
        // returned.
        if (format == TypeTextFormat.CODE) return myType.getTypeText(format);
        StringBuilder result = new StringBuilder();
        // Both markers are appended when both decorations are present, giving "!?" before the
        // type.
        if (myDecorations.contains(TypeDecoration.NOTNULL)) result.append("!");
        if (myDecorations.contains(TypeDecoration.NULLABLE)) result.append("?");
        // Parentheses are added only when a marker was written and the inner type needs wrapping;
        // for example, NULLABLE over such a type renders as "?(" + inner text + ")".
        boolean needWrap = (myDecorations.contains(TypeDecoration.NOTNULL) ||
                            myDecorations.contains(TypeDecoration.NULLABLE)) &&
                           JSTypeUtils.isNeedWrapTypeForSerialization(myType);
        if (needWrap) result.append("(");
        result.append(myType.getTypeText(format));
        if (needWrap) result.append(")");
        return result.toString();
    }

    @NotNull
    @Override
    public String getTypeId() {
        // The decoration names are joined with "|" in the set's iteration order and appended
        // straight after the inner id, with no separator between them.
        return "#decorated#" + myType.getTypeId() + StringUtil.join(myDecorations, Enum::name, "|");
    }


    @Override
    protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType type, @Nullable final ProcessingContext context) {
        // NOTNULL is checked first, so when both decorations are present the NULLABLE branch never
        // runs.
        if (myDecorations.contains(TypeDecoration.NOTNULL)) {
            if (type instanceof JSNullType ||
                type instanceof JSDecoratedTypeImpl && ((JSDecoratedTypeImpl)type).myDecorations.contains(TypeDecoration.NULLABLE)) {
                return false;
            }
        }
        else if (myDecorations.contains(TypeDecoration.NULLABLE)) {
            // A nullable type accepts null at once; every other candidate falls through to the
            // base check.
            if (type instanceof JSNullType) return true;
        }

        return super.isDirectlyAssignableTypeImpl(type, context);
    }

    @NotNull
    @Override
    protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType type, @Nullable final ProcessingContext context) {
        JSTypeCastUtil.AssignableResult common = super.isDirectlyAssignableTypeCommon(type, context);
        // If the base result is already strict it is kept; otherwise the answer comes from the
        // inner type and is forced to strict.
        if (common.isStrict()) return common;

        return JSTypeCastUtil.toStrictAssignable(myType.isDirectlyAssignableType(type, context));
    }

    @Override
    public boolean isEquivalentToImpl(@NotNull JSType rawType,
                                      ProcessingContext context,
                                      boolean allowResolve) {
        if (rawType instanceof JSDecoratedTypeImpl) {
            final JSDecoratedTypeImpl type = (JSDecoratedTypeImpl) rawType;
            // A decorated type is never equivalent to an undecorated one, even when its inner type
            // matches; the decoration sets must be equal as well.
            return myDecorations.equals(type.getDecorations()) && myType.isEquivalentTo(type.getType(), context, allowResolve);
        }
        return false;
    }

    @NotNull
    public Set<TypeDecoration> getDecorations() {
        return myDecorations;
    }

    @NotNull
    public JSType getType() {
        return myType;
    }

    /** The type without its decorations; the same as getType. */
    @NotNull
    public JSType getOriginalType() {
        return myType;
    }

    @Override
    protected int resolvedHashCodeImpl() {
        // Combines the inner type's resolved hash with the decoration set, so equivalent decorated
        // types hash alike.
        return 31 * myType.resolvedHashCode() + myDecorations.hashCode();
    }

    @Override
    public void accept(final JSRecursiveTypeVisitor visitor) {
        visitor.visitJSDecoratedType(this);
    }

    @Override
    public void acceptChildren(final JSRecursiveTypeVisitor visitor) {
        // The inner type is the only child that visitors descend into.
        myType.accept(visitor);
    }

    @NotNull
    @Override
    protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
        JSType originType = getType();
        JSType copiedType = JSTypeUtils.transformTypeHierarchySafe(originType, childTransform);
        // The identity check avoids allocating a new wrapper when the transform leaves the inner
        // type unchanged.
        if (originType == copiedType) {
            return this;
        }
        else {
            return new JSDecoratedTypeImpl(getSource(), copiedType, getDecorations());
        }
    }

    @NotNull
    @Override
    protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
        return new JSDecoratedTypeImpl(source, getType(), getDecorations());
    }

    @NotNull
    @Override
    public JSType substitute() {
        // The inner type is substituted and the decorations are kept.
        JSType substituted = getType().substitute();
        // The wrapper is returned unchanged when substitution gives back the same inner instance.
        return substituted == getType() ? this : new JSDecoratedTypeImpl(getSource(), substituted, getDecorations());
    }
}

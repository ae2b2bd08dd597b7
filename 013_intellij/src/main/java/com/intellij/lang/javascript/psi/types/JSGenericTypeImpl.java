/*
 * Models a parameterized type as a base type, an ordered list of type arguments and an optional
 * name-to-type map of outer arguments. Rendering, type ids, visiting, equivalence and hierarchy
 * copying all walk the base first and then the arguments in order. Assignability splits by
 * language. The TypeScript path normalizes the other type, compares arguments pairwise and falls
 * back to substitute() and the superclass. The other path compares base types and then arguments
 * directly. Recursion guards keyed by resolved type text stop self-referencing generics from
 * looping.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGenericTypeImpl extends JSTypeBaseImpl
        implements JSType.CompositeStructure {
    @NotNull
    private final JSType myType;
    /**
     * Owned mutable list: getArguments exposes it read-only, but addGenericArgument can still
     * append to it after construction.
     */
    private final @NotNull List<JSType> myArguments;
    /**
     * Null and empty are not interchangeable: getTypeId adds an outer segment only when this map
     * is non-null.
     */
    private final @Nullable Map<String, JSType> myOuterArguments;

    /**
     * Starts with no arguments, so until arguments are appended the type renders as the base
     * followed by "<>".
     */
    public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull final JSType type, @Nullable final Map<String, JSType> outer) {
        super(source);
        myType = type;
        myArguments = ContainerUtil.newArrayList();
        myOuterArguments = outer;
    }

    public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, final @NotNull JSType argument) {
        super(source);
        myType = type;
        myArguments = ContainerUtil.newArrayList(argument);
        myOuterArguments = null;
    }

    public JSGenericTypeImpl(@NotNull JSTypeSource source,
                             @NotNull JSType type,
                             final @NotNull List<JSType> arguments,
                             @Nullable Map<String, JSType> outer) {
        super(source);
        myType = type;
        myArguments = ContainerUtil.newArrayList(arguments);
        myOuterArguments = outer;
    }

    /**
     * Delegates with a null outer map, so the id of the result carries no outer segment.
     */
    public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, List<JSType> arguments) {
        this(source, type, arguments, null);
    }

    @Override
    public void accept(JSRecursiveTypeVisitor visitor) {
        visitor.visitJSGenericType(this);
    }

    /**
     * Outer arguments are not visited; only the base type and then each argument, in list order.
     */
    @Override
    public void acceptChildren(JSRecursiveTypeVisitor visitor) {
        myType.accept(visitor);
        for (JSType argument : myArguments) {
            argument.accept(visitor);
        }
    }

    /**
     * In TypeScript non-serialized text a function base gets its arguments before it, so type
     * parameters lead the signature; any other base gets them after, e.g. base Map with string and
     * number gives "Map<string, number>".
     */
    @NotNull
    @Override
    public String getTypeText(TypeTextFormat format) {
        final StringBuilder builder = new StringBuilder();

        final boolean isSerialization = format == TypeTextFormat.SERIALIZED;
        if (isTypeScript() && !isSerialization) {
            final boolean isNestedFunctionType = myType instanceof JSFunctionTypeImpl;
            if (isNestedFunctionType) {
                appendArgumentTypeText(format, builder);
                builder.append(myType.getTypeText(format));
            }
            else {
                builder.append(myType.getTypeText(format));
                appendArgumentTypeText(format, builder);
            }
        }
        else {
            // Serialized and non-TypeScript text keeps the base first and wraps it in parentheses
            // when JSTypeUtils reports it needs wrapping.
            final boolean wrapInBraces = JSTypeUtils.isNeedWrapTypeForSerialization(myType);
            if (wrapInBraces) {
                builder.append("(");
            }
            builder.append(myType.getTypeText(format));
            if (wrapInBraces) {
                builder.append(")");
            }
            // ActionScript sources put a dot between base and arguments, so a Vector of int
            // renders as "Vector.<int>".
            if (getSource().getLanguage() == JSTypeSource.SourceLanguage.AS) builder.append('.');
            appendArgumentTypeText(format, builder);
        }

        return builder.toString();
    }

    @NotNull
    @Override
    public String getTypeId() {
        // Ids are joined in argument order, e.g. base id Foo with argument ids A and B gives
        // "#generic#Foo#inner#A,B", so argument order changes the id.
        final String desc = ("#generic" + "#") +
                            getType().getTypeId() +
                            "#inner#" + StringUtil.join(getArguments(), t -> t.getTypeId(), ",");
        final Map<String, JSType> outer = getOuterArguments();
        if (outer == null) return desc;
        //noinspection UnnecessaryLocalVariable
        final String s = desc + "#outer#" + StringUtil.join(outer.entrySet(), e -> e.getKey() + ":" + (e.getValue() == null ? "$null$" : e.getValue().getTypeId()), ",");
        return s;
    }

    /**
     * Writes the comma-separated arguments inside angle brackets. A generic parameter that is not
     * a call-environment parameter also gets " extends" and its constraint text, except in
     * serialized format.
     */
    private void appendArgumentTypeText(@NotNull final TypeTextFormat format, @NotNull StringBuilder builder) {
        builder.append("<");
        String prefix = "";
        for (JSType argument : myArguments) {
            builder.append(prefix);
            builder.append(argument.getTypeText(format));
            if (argument instanceof JSGenericParameterImpl &&
                !((JSGenericParameterImpl)argument).isCallEnvironment() &&
                format != TypeTextFormat.SERIALIZED) {
                final JSType constraint = ((JSGenericParameterImpl)argument).getConstraintType();
                if (constraint != null) {
                    builder.append(" extends ");
                    builder.append(constraint.getTypeText(format));
                }
            }
            // The separator is set only after the first argument, so no leading comma is emitted.
            prefix = ", ";
        }
        builder.append(">");
    }

    @Nullable
    @Override
    public JSClass resolveClass() {
        // Class resolution ignores the arguments and uses the base type alone.
        return myType.resolveClass();
    }

    @Override
    protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
        if (isTypeScript()) {
            // One context is created here and passed to every nested check, so the recursion
            // guards below share state for this whole comparison.
            if (processingContext == null) processingContext = new ProcessingContext();
            if (elementType instanceof JSTypeImpl) {
                // A named type that has a typedef is replaced by it, so the checks below see the
                // aliased form.
                final JSType typedef = ((JSTypeImpl)elementType).getTypedef(null, processingContext);
                if (typedef != null) elementType = typedef;
            }

            if (elementType instanceof JSTupleTypeImpl) {
                // A tuple is turned into an array type and the whole check restarts, so the array
                // branch below then handles it.
                elementType = ((JSTupleTypeImpl)elementType).toArrayType(true);
                return isDirectlyAssignableType(elementType, processingContext);
            }
            if (elementType instanceof JSArrayType) {
                // Arrays are recast into generic form so the generic-versus-generic comparison
                // further down can match them.
                elementType = ((JSArrayType)elementType).asGenericType();
            }
            else if (elementType instanceof JSCompositeTypeImpl) {
                final String thisText = getResolvedTypeText();
                final String elementQName = elementType.getResolvedTypeText();
                final JSCompositeTypeImpl composite = (JSCompositeTypeImpl) elementType;
                // A union-like composite is assignable only if every member is, and the check
                // stops at the first member that fails; the computation is keyed by both resolved
                // texts to cut re-entry.
                return JSRecursiveTypeUtil.computeWithRecursiveTypes(thisText, elementQName, processingContext,
                        ctx -> {
                            boolean isAssignable = true;
                            for (JSType type : composite.getTypes()) {
                                if (!isDirectlyAssignableType(type, ctx)) {
                                    isAssignable = false;
                                    break;
                                }
                            }
                            return isAssignable;
                        }, true);

            } else if (elementType instanceof JSRecordType) {
                // For records only a substituted form that differs from this one is tried;
                // otherwise control falls through to the checks below.
                final JSType resolved = substitute();
                if (this != resolved) {
                    final JSType finalElementType = elementType;
                    final ProcessingContext finalProcessingContext = processingContext;
                    final Boolean result =
                            RecursionManager.doPreventingRecursion("JSGenericTypeImpl.isDirectlyAssignableTypeImpl." + getResolvedTypeText(), false,
                                    () -> resolved.isDirectlyAssignableType(finalElementType, finalProcessingContext));

                    // RecursionManager returns null when the same key is already being computed,
                    // and that case is taken as assignable.
                    return result == null ? true : result.booleanValue();
                }
            }
            if (elementType instanceof JSGenericTypeImpl) {
                final JSTypeCastUtil.AssignableResult type = isDirectlyAssignableGenericType((JSGenericTypeImpl)elementType, processingContext);
                // Only a strict answer decides here; NOT_SURE falls through to the qualified-name
                // and superclass checks.
                if (type.isStrict()) {
                    return type.isAssignable();
                }
            }
            final String elementQName = JSTypeUtils.getQualifiedNameMatchingType(elementType, true);
            if (elementQName != null) {
                final String thisQName = JSTypeUtils.getQualifiedNameMatchingType(this, true);
                final JSType elemType = elementType;
                final Boolean ourResult = JSRecursiveTypeUtil.computeRecursivelyOrNot(thisQName, elementQName, processingContext,
                                                                                      ctx -> {
                                                                                          final JSType resolved = substitute();
                                                                                          // When substitution returns this same instance the
                                                                                          // lambda yields null, which leaves the decision to
                                                                                          // the superclass call below.
                                                                                          if (resolved != this) {
                                                                                              return resolved.isDirectlyAssignableType(elemType, ctx);
                                                                                          }
                                                                                          return null;
                                                                                      }, true, thisQName == null);

                if (ourResult != null) {
                    return ourResult.booleanValue();
                }
            }
            return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
        }
        if (elementType instanceof JSGenericTypeImpl) {
            // Non-TypeScript path: the base types must be assignable before any argument is looked
            // at.
            if (!myType.isDirectlyAssignableType(((JSGenericTypeImpl)elementType).myType, processingContext)) return false;
            final List<JSType> elementTypeArgs = ((JSGenericTypeImpl)elementType).myArguments;

            final ListIterator<JSType> iterator = elementTypeArgs.listIterator();
            boolean allArgumentsEquivalent = true;
            for (JSType argument : myArguments) {
                // Every argument of this type is paired with the element's argument at the same
                // position; once the element runs short, hasNext fails and the flag stays false.
                allArgumentsEquivalent &= iterator.hasNext() && JSTypeUtils.areTypesCompatible(argument, iterator.next(), processingContext, null);
            }
            // JS sources ignore argument mismatches; other languages need every pair compatible
            // and equal counts, so Vector.<int> against Vector.<int, String> is rejected because
            // the element still has an argument left.
            return getSource().getLanguage() == JSTypeSource.SourceLanguage.JS || (allArgumentsEquivalent && !iterator.hasNext());
        }
        // An ActionScript Vector accepts no remaining non-generic type except null and any.
        if (isGenericActionScriptVectorType(this) && !(elementType instanceof JSNullType) && !(elementType instanceof JSAnyType)) return false;
        if (elementType instanceof JSArrayTypeImpl) {
            return isDirectlyAssignableType(((JSArrayTypeImpl)elementType).asGenericType(), processingContext);
        }
        if (elementType instanceof JSTypeofTypeImpl) {
            // A typeof type is substituted and then checked again from the top.
            return isDirectlyAssignableType(elementType.substitute(), processingContext);
        }
        return myType.isDirectlyAssignableType(elementType, processingContext);
    }

    @NotNull
    @Override
    protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                             @Nullable ProcessingContext processingContext) {
        // A strict answer from the superclass is kept; otherwise the base type's boolean answer is
        // made strict.
        final JSTypeCastUtil.AssignableResult result = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
        if (result.isStrict()) return result;

        return JSTypeCastUtil.toStrictAssignable(myType.isDirectlyAssignableType(elementType, processingContext));
    }

    @Override
    public boolean isEquivalentToImpl(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
        // Equivalence needs both sides generic, equivalent bases and pairwise equivalent arguments
        // with equal counts; a count mismatch gives NOT_SURE, which counts as not equivalent.
        if (type instanceof JSGenericTypeImpl) {
            if (!myType.isEquivalentTo(((JSGenericTypeImpl)type).myType, processingContext, allowResolve)) return false;
            return areGenericArgumentsAssignable(this, (JSGenericTypeImpl)type, processingContext, true, allowResolve) ==
                   JSTypeCastUtil.AssignableResult.ASSIGNABLE;
        }
        return false;
    }

    /**
     * Returns ASSIGNABLE, NOT_ASSIGNABLE or NOT_SURE. Only the first two are strict, so callers
     * fall back to other checks on NOT_SURE.
     */
    public JSTypeCastUtil.AssignableResult isDirectlyAssignableGenericType(@NotNull final JSGenericTypeImpl elementType,
                                                                           @NotNull final ProcessingContext processingContext) {

        final JSType rMainType = elementType.myType;

        final boolean isSameMainType = myType.isEquivalentTo(rMainType, processingContext);

        if (isSameMainType) {

            final String thisText = getResolvedTypeText();
            final String elementText = elementType.getResolvedTypeText();
            final JSTypeCastUtil.AssignableResult assignableResult = JSRecursiveTypeUtil.computeWithRecursiveTypes(thisText, elementText, processingContext,
                                                                                                                   ctx -> areGenericArgumentsAssignable(
                                                                                                                           JSGenericTypeImpl.this, elementType, ctx,
                                                                                                                           false, true),
                                                                                                                   JSTypeCastUtil.AssignableResult.ASSIGNABLE);
            // With the same base, a non-strict result (the element has extra arguments) is still
            // accepted as assignable.
            if (assignableResult.isAssignable() || !assignableResult.isStrict()) {
                return JSTypeCastUtil.AssignableResult.ASSIGNABLE;
            }
            // A strict failure is final only when both bases are primitive arrays; for other bases
            // the method ends with NOT_SURE.
            if (myType instanceof JSPrimitiveArrayType && rMainType instanceof JSPrimitiveArrayType) {
                return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
            }
        }
        else if (rMainType instanceof JSNamedType && myType instanceof JSNamedType) {
            //if right operand inherits left operand
            Collection<? extends PsiElement> lOpElements = TypeScriptTypeParser.resolveElementsByType(myType);
            // Both named bases are resolved to their declarations so that class inheritance can be
            // checked between them.
            Collection<? extends PsiElement> rOpElements = TypeScriptTypeParser.resolveElementsByType(rMainType);

            for (PsiElement lOpElement : lOpElements) {
                for (PsiElement rOpElement : rOpElements) {
                    if (lOpElement instanceof JSClass && rOpElement instanceof JSClass) {
                        final JSClass childClass = (JSClass)rOpElement;
                        final JSClass parentClass = (JSClass)lOpElement;
                        // The first class pair where the element's class extends this type's class
                        // decides the result, and the loops stop there.
                        if (JSInheritanceUtil.isParentClass(childClass, parentClass, false)) {

                            final String thisText = getResolvedTypeText();
                            final String elementText = elementType.getResolvedTypeText();
                            // The first pair in which the element's class extends this type's
                            // class decides the result, and the loops stop there.
                            return JSRecursiveTypeUtil.computeWithRecursiveTypes(thisText, elementText, processingContext, ctx -> {

                                final TypeScriptTypeParameterList list = ((TypeScriptTypeParameterListOwner)parentClass).getTypeParameterList();
                                JSTypeCastUtil.AssignableResult result = JSTypeCastUtil.AssignableResult.NOT_SURE;

                                if (list != null) {
                                    final JSTypeSource source = myType.getSource();
                                    // Builds a guessed parent type from the parent's own parameter
                                    // names, e.g. a parent declaring T and U gives the base with T
                                    // and U. It is handed, with the child class and the element's
                                    // arguments, to TypeScriptGenericTypesEvaluator.
                                    final List<JSType> rawGenerics = ContainerUtil.newArrayList();
                                    for (TypeScriptTypeParameter parameter : list.getTypeParameters()) {
                                        final String name = parameter.getName();
                                        // Unnamed type parameters are skipped, so later names move
                                        // up one position in the guessed argument list.
                                        if (name != null) {
                                            rawGenerics.add(JSNamedType.createType(name, source, JSContext.INSTANCE));
                                        }
                                    }
                                    JSGenericTypeImpl guessedType = new JSGenericTypeImpl(myType.getSource(), myType, rawGenerics);
                                    JSType type = TypeScriptGenericTypesEvaluator
                                            .processClassWithGenericArguments(childClass, elementType.getArguments(), parentClass, guessedType);

                                    // Only a generic result is compared argument by argument with
                                    // this type; any other result leaves NOT_SURE.
                                    if (type instanceof JSGenericTypeImpl) {
                                        result = areGenericArgumentsAssignable(JSGenericTypeImpl.this, ((JSGenericTypeImpl)type), ctx, false, true);
                                    }
                                }
                                return result;
                            }, JSTypeCastUtil.AssignableResult.ASSIGNABLE);
                        }
                    }
                }
            }
        }
        // Different bases that are not linked by class inheritance are left undecided.
        return JSTypeCastUtil.AssignableResult.NOT_SURE;
    }

    /**
     * Walks the left arguments in order against the right ones. A failing pair gives
     * NOT_ASSIGNABLE at once, and a count mismatch gives NOT_SURE. For example, left A, B against
     * right A gives NOT_SURE after the first pair matches.
     */
    public static JSTypeCastUtil.AssignableResult areGenericArgumentsAssignable(@NotNull JSGenericTypeImpl lType, @NotNull JSGenericTypeImpl rType, @Nullable ProcessingContext processingContext, boolean checkEquivalent, boolean allowResolve) {
        final Iterator<JSType> iterator = rType.myArguments.iterator();

        for (JSType argument : lType.myArguments) {
            if (!iterator.hasNext()) return JSTypeCastUtil.AssignableResult.NOT_SURE;

            final JSType next = iterator.next();
            // checkEquivalent selects mutual equivalence; otherwise each left argument must accept
            // the right argument at the same position.
            if(checkEquivalent) {
                if (!argument.isEquivalentTo(next, processingContext, allowResolve)) return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
            } else {
                final boolean result = argument.isDirectlyAssignableType(next, processingContext);
                if (!result) return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
            }
        }
        // list of left arguments is smaller => maybe correct, not sure
        return iterator.hasNext() ? JSTypeCastUtil.AssignableResult.NOT_SURE : JSTypeCastUtil.AssignableResult.ASSIGNABLE;
    }

    /**
     * True only for an Ecma-sourced generic whose base resolves to the text "Vector" and that has
     * exactly one argument; null gives false.
     */
    public static boolean isGenericActionScriptVectorType(@Nullable JSType type) {
        if (type == null) return false;
        if (type instanceof JSGenericTypeImpl && type.getSource().isEcma()) {
            final JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
            final String typeText = genericType.myType.getResolvedTypeText();
            return "Vector".equals(typeText) && genericType.myArguments.size() == 1;
        }
        return false;
    }

    @NotNull
    public JSType getType() {
        return myType;
    }

    /**
     * Appends to the live list, so the text, id and assignability of an existing instance all
     * change afterwards.
     */
    @Deprecated
    void addGenericArgument(JSType type) {
        myArguments.add(type);
    }

    @NotNull
    public List<JSType> getArguments() {
        // Read-only view of the live list, so it reflects later additions made through
        // addGenericArgument.
        return Collections.unmodifiableList(myArguments);
    }

    /**
     * Transforms the base, each argument and each outer value. It returns this unchanged when all
     * of them keep their identity, and otherwise builds a new instance.
     */
    @NotNull
    @Override
    protected JSType copyTypeHierarchy(@NotNull final Function<JSType, JSType> childTransform) {
        final JSType oldType = getType();
        final JSType newType = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);

        final List<JSType> oldArgs = getArguments();
        final List<JSType> newArgs = ContainerUtil.map(oldArgs, argument -> JSTypeUtils.transformTypeHierarchySafe(argument, childTransform));

        Map<String, JSType> oldOuterArgs = getOuterArguments();
        boolean hasNewOuters = false;
        Map<String, JSType> newOuterArgs = null;
        if (oldOuterArgs != null) {
            // A linked map keeps the original entry order, so the outer segment of getTypeId lists
            // entries in the same order on the copy.
            newOuterArgs = ContainerUtil.newLinkedHashMap();
            for (final Map.Entry<String, JSType> entry : oldOuterArgs.entrySet()) {
                final JSType oldOuterArgType = entry.getValue();
                final JSType newOuterArgType = JSTypeUtils.transformTypeHierarchySafe(oldOuterArgType, childTransform);
                if (newOuterArgType != oldOuterArgType) hasNewOuters = true;
                newOuterArgs.put(entry.getKey(), newOuterArgType);
            }
        }

        // Identity comparisons, so a transform returning equal but new instances still forces a
        // new copy.
        if (!hasNewOuters && ContainerUtil.equalsIdentity(oldArgs, newArgs) && (oldType == newType)) {
            return this;
        }
        // When the transformed base is itself generic, the result is flattened onto that base and
        // its own arguments transformed again; this type's transformed arguments are not carried
        // into the result.
        if (newType instanceof JSGenericTypeImpl) {
            final JSGenericTypeImpl impl =
                    new JSGenericTypeImpl(getSource(), ((JSGenericTypeImpl)newType).getType(), ((JSGenericTypeImpl)newType).getArguments().stream().map(a -> a.transformTypeHierarchy(childTransform)).collect(Collectors.toList()), newOuterArgs);
            return impl;
        }
        else {
            final JSGenericTypeImpl impl = new JSGenericTypeImpl(getSource(), newType, newArgs, newOuterArgs);
            return impl;
        }
    }

    @Override
    @NotNull
    protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
        // Keeps base, arguments and outer map and changes only the source, which also changes the
        // language-dependent text and assignability.
        final JSGenericTypeImpl impl = new JSGenericTypeImpl(source, getType(), getArguments(), getOuterArguments());
        return impl;
    }
    @NotNull
    @Override
    public JSType substitute() {
        // Callers above compare the result with this by identity to tell whether resolution
        // changed anything.
        final JSType type = JSTypeImpl.resolveQualifiedType(this);
        return type;
    }

    @Nullable
    public Map<String, JSType> getOuterArguments() {
        // Returns the stored map itself, possibly null; code that receives it shares it with this
        // instance.
        return myOuterArguments;
    }
}

/*
 * Represents a conditional type `checked extends test ? ifTrue : ifFalse` and resolves it to one
 * branch once generic arguments are known. Substitution first distributes over a union checked
 * type, then maps generic parameters to any to test whether checked and test types overlap at all.
 * It then infers the test type's own `infer` parameters from the checked type and makes an exact
 * assignability check to pick a branch. Those own parameter ids are collected once in the
 * constructor and are read by inference, by `getGenericIds` and when the text is printed, where
 * they appear as `infer Name`.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecursiveTypeTransformer;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.resolve.JSGenericMappings;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluatorBase;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptConditionalTypeJSTypeImpl extends JSTypeBaseImpl implements
        JSType.CompositeStructure,
        JSEvaluableType,
        JSTypeWithIncompleteSubstitution,
        JSDistributedType,
        JSTypeWithGenericParameters {
    @NotNull private final JSType myCheckedType;
    @NotNull private final JSType myTestType;
    @NotNull private final JSType myTypeIfTrue;
    @NotNull private final JSType myTypeIfFalse;

    /**
     * Ids of the conditional generic parameters found in the test type, filled once by the
     * constructor; nothing in this class changes the set afterwards.
     */
    @NotNull private final Set<JSTypeSubstitutor.JSTypeGenericId> myOwnGenericIds = new HashSet<>();

    /**
     * Computed at most once; a checked type that holds a foreign generic parameter makes
     * `substituteImpl` leave the type unresolved.
     */
    @NotNull
    private final AtomicNotNullLazyValue<Boolean> myHasForeignParameters =
            AtomicNotNullLazyValue.createValue(() -> JSTypeUtils.hasForeignGenericParameter(getCheckedType()));

    @NotNull
    public JSType getCheckedType() {
        return myCheckedType;
    }

    @NotNull
    public JSType getTestType() {
        return myTestType;
    }

    @NotNull
    public JSType getTypeIfTrue() {
        return myTypeIfTrue;
    }

    @NotNull
    public JSType getTypeIfFalse() {
        return myTypeIfFalse;
    }

    public TypeScriptConditionalTypeJSTypeImpl(@NotNull JSTypeSource source,
                                               @NotNull JSType checkedType,
                                               @NotNull JSType testType,
                                               @NotNull JSType typeIfTrue,
                                               @NotNull JSType typeIfFalse) {
        super(source);
        myCheckedType = checkedType;
        myTestType = testType;
        myTypeIfTrue = typeIfTrue;
        myTypeIfFalse = typeIfFalse;

        // Must run after the field assignments above, because the visitor walks `myTestType`.
        calcOwnGenericParameters();
    }

    @Nullable
    @Override
    @SuppressWarnings("DuplicatedCode")
    public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
        // we should not change this if have foreign type parameter
        if (myHasForeignParameters.getValue() == Boolean.TRUE) {
            return this;
        }

        return substituteInternal(context);
    }

    @Override
    @NotNull
    public JSType substituteCompletely() {
        // The result is cached under SUBSTITUTE_COMPLETE. An unchanged or null substitution yields
        // `this`, and any other result is substituted again so that a chosen branch that is itself
        // generic or conditional resolves further.
        JSType result = getLocalCachedType(() -> {
            JSType substituted = substituteInternal(new JSTypeSubstitutionContextImpl());
            if (substituted == this || substituted == null) return this;
            return substituted.substitute();
        }, SUBSTITUTE_COMPLETE);
        assert result != null;
        return result;
    }

    @SuppressWarnings("DuplicatedCode")
    @Nullable
    private JSType substituteInternal(@NotNull JSTypeSubstitutionContext context) {
        JSType maybeUnion = distributeType(context);
        // A union checked type has been split into a union of per-member conditionals, or
        // substitution failed with null; either result is final here.
        if (maybeUnion != this) return maybeUnion;

        JSType testType = context.substituteNested(myTestType);
        if (testType == null) return null;
        // A test type of any accepts every checked type, so the true branch is taken without
        // comparing.
        if (testType instanceof JSAnyType) return myTypeIfTrue;

        JSType checkedType = context.substituteNested(myCheckedType);
        if (checkedType == null) return null;

        // When the checked type is any, TypeScript cannot pick a branch, so the result is the
        // union of both branches.
        if (checkedType instanceof JSAnyType) {
            return JSCompositeTypeFactory.createUnionType(getSource(), myTypeIfTrue, myTypeIfFalse);
        }

        // With generic parameters replaced by any, this is only a rough overlap test; if neither
        // side is assignable to the other the false branch is certain.
        JSRecursiveTypeTransformer transformer = TypeScriptTypeRelations.genericParametersToAnyTransformer();

        JSType checkedSubstituted = checkedType.transformTypeHierarchy(transformer);
        JSType testSubstituted = testType.transformTypeHierarchy(transformer);

        ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(getSourceElement());

        if (testSubstituted.isDirectlyAssignableType(checkedSubstituted, processingContext) ||
            checkedSubstituted.isDirectlyAssignableType(testSubstituted, processingContext)
        ) {
            JSType typeIfTrue = myTypeIfTrue;

            // infer generic arguments and apply it for substituted and typeIfTrue
            if (hasOwnGenericParameters(testType)) {
                JSGenericMappings genericArguments = new JSGenericMappings();
                JSGenericTypesEvaluatorBase.matchGenericTypes(genericArguments, processingContext, checkedType, testType);
                // The evaluator records in the processing context whether a match went through a
                // contravariant position, which decides how multiple candidates merge.
                boolean hadContravariantGenerics = processingContext.get(JSGenericTypesEvaluator.ourHadContravariantGenerics) == Boolean.TRUE;
                JSTypeSubstitutor finalGenerics = intersectGenerics(genericArguments.getMapping(), hadContravariantGenerics);
                testType = JSTypeUtils.applyGenericArguments(testType, finalGenerics);
                typeIfTrue = JSTypeUtils.applyGenericArguments(context.substituteNested(myTypeIfTrue), finalGenerics);
            }

            // Parameters that inference could not bind leave the condition undecidable, so the
            // type stays as it is.
            if (JSTypeUtils.hasForeignGenericParameter(testType)) return this;

            // The exact check uses the checked and test types before the any transformation.
            return testType.isDirectlyAssignableType(checkedType, processingContext)
                   ? typeIfTrue
                   : myTypeIfFalse;
        }

        return myTypeIfFalse;
    }

    /**
     * Merges every candidate for each inferred parameter into one substitution. A single non-null
     * candidate is used as is; any other count, after nulls are dropped, becomes an intersection
     * when a contravariant match occurred and a union otherwise. Example: U seen as string and
     * number gives `string | number`, or `string & number` in the contravariant case.
     */
    private JSTypeSubstitutor intersectGenerics(MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> arguments, boolean hadContravariantGenerics) {
        JSTypeSubstitutor result = new JSTypeSubstitutor();

        for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : arguments.entrySet()) {
            List<JSType> types = StreamEx.of(entry.getValue()).nonNull().toList();
            if (types.size() == 1) {
                result.put(entry.getKey(), types.get(0));
            }
            else {
                JSType type = hadContravariantGenerics
                              ? JSCompositeTypeFactory.createIntersectionType(types, getSource())
                              : JSCompositeTypeFactory.createUnionType(getSource(), types);
                result.put(entry.getKey(), JSCompositeTypeImpl.optimizeTypeIfComposite(type));
            }
        }

        return result;
    }

    /**
     * True when the test type contains a conditional generic parameter whose id belongs to this
     * conditional, as opposed to one from a nested or enclosing conditional.
     */
    private boolean hasOwnGenericParameters(JSType testType) {
        return JSTypeUtils.hasTypes(testType, true, (el) -> el instanceof TypeScriptConditionalTypeGenericParameterImpl &&
                                                            myOwnGenericIds.contains(((TypeScriptConditionalTypeGenericParameterImpl)el).getGenericId()));
    }

    @SuppressWarnings("DuplicatedCode")
    private void calcOwnGenericParameters() {
        //noinspection Convert2Lambda
        JSRecursiveTypeVisitor visitor = new JSRecursiveTypeVisitor() {
            @Override
            public void visitJSType(@NotNull JSType type) {
                // A found parameter is not walked into further; every other type is visited
                // recursively.
                if (type instanceof TypeScriptConditionalTypeGenericParameterImpl) {
                    //noinspection ConstantConditions
                    myOwnGenericIds.add(((TypeScriptConditionalTypeGenericParameterImpl)type).getGenericId());
                }
                else {
                    super.visitJSType(type);
                }
            }
        };

        myTestType.acceptChildren(visitor);

        // `acceptChildren` visits only the test type's children, so a test type that is itself a
        // parameter is recorded here.
        if (myTestType instanceof TypeScriptConditionalTypeGenericParameterImpl) {
            myOwnGenericIds.add(((TypeScriptConditionalTypeGenericParameterImpl)myTestType).getGenericId());
        }
    }

    @Override
    @SuppressWarnings("DuplicatedCode")
    protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType,
                                                   @NotNull ProcessingContext processingContext) {
        // When substitution cannot resolve the type, either branch may apply, so the element must
        // fit both.
        JSType substitute = substitute();
        // A resolved substitution decides assignability on its own result.
        if (substitute != this) return substitute.isDirectlyAssignableType(elementType, processingContext);

        return myTypeIfTrue.isDirectlyAssignableType(elementType, processingContext) &&
               myTypeIfFalse.isDirectlyAssignableType(elementType, processingContext);
    }

    @NotNull
    @Override
    protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
        JSType newChecked = JSTypeUtils.transformTypeHierarchySafe(myCheckedType, childTransform);
        JSType newTest = JSTypeUtils.transformTypeHierarchySafe(myTestType, childTransform);
        JSType newTrue = JSTypeUtils.transformTypeHierarchySafe(myTypeIfTrue, childTransform);
        JSType newFalse = JSTypeUtils.transformTypeHierarchySafe(myTypeIfFalse, childTransform);

        // Returning the same instance when no child changed keeps identity, which callers compare
        // with `==` to detect that nothing happened.
        if (newChecked == myCheckedType && newTest == myTestType && newTrue == myTypeIfTrue && newFalse == myTypeIfFalse) {
            return this;
        }

        return new TypeScriptConditionalTypeJSTypeImpl(getSource(), newChecked, newTest, newTrue, newFalse);
    }

    @NotNull
    @Override
    protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
        return new TypeScriptConditionalTypeJSTypeImpl(source, myCheckedType, myTestType, myTypeIfTrue, myTypeIfFalse);
    }

    @Override
    protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
        // The cast relies on callers passing an instance of this same class; all four parts must
        // be equivalent, checked in order with short-circuiting.
        TypeScriptConditionalTypeJSTypeImpl otherConditional = (TypeScriptConditionalTypeJSTypeImpl) type;
        return myCheckedType.isEquivalentTo(otherConditional.myCheckedType, context, allowResolve) &&
               myTestType.isEquivalentTo(otherConditional.myTestType, context, allowResolve) &&
               myTypeIfTrue.isEquivalentTo(otherConditional.myTypeIfTrue, context, allowResolve) &&
               myTypeIfFalse.isEquivalentTo(otherConditional.myTypeIfFalse, context, allowResolve);
    }

    /**
     * Types that get parentheses when printed as the test type or a branch, so that a nested
     * union, function or conditional does not change how the text parses; the checked type is
     * printed without them.
     */
    private final Class[] TO_PARENTHESIZE = {
            JSUnionOrIntersectionType.class,
            JSFunctionTypeImpl.class,
            TypeScriptConditionalTypeJSTypeImpl.class
    };

    @Override
    protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
        // Example text: `T extends Array<infer U> ? U : never`.
        builder
                .append(myCheckedType, format)
                .append(" extends ")
                .appendWithParentheses(getPresentableTestType(), format, TO_PARENTHESIZE)
                .append(" ? ")
                .appendWithParentheses(myTypeIfTrue, format, TO_PARENTHESIZE)
                .append(" : ")
                .appendWithParentheses(myTypeIfFalse, format, TO_PARENTHESIZE)
        ;
    }

    @NotNull
    private JSType getPresentableTestType() {
        // With no own parameters the test type is printed unchanged.
        if (myOwnGenericIds.isEmpty()) return myTestType;

        //noinspection ConstantConditions
        return myTestType.transformTypeHierarchy(t -> {
            if (t instanceof TypeScriptConditionalTypeGenericParameterImpl) {
                JSTypeSubstitutor.JSTypeGenericId id = ((TypeScriptConditionalTypeGenericParameterImpl)t).getGenericId();
                if (myOwnGenericIds.contains(id)) {
                    // Own parameters are replaced by a local named type whose name is prefixed
                    // with `infer `, so the printed text shows the declaration syntax.
                    return new JSLocalNamedType(Objects.requireNonNull(JSQualifiedNameImpl.fromComponents("infer " + id.getName())),
                                                t.getSource(), JSTypeContext.INSTANCE);
                }
            }
            return t;
        });
    }

    @Override
    protected int resolvedHashCodeImpl() {
        // Combines all four parts, the same parts that equivalence compares.
        return Objects.hash(myCheckedType.resolvedHashCode(),
                            myTestType.resolvedHashCode(),
                            myTypeIfTrue.resolvedHashCode(),
                            myTypeIfFalse.resolvedHashCode());
    }

    @Override
    public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
        myCheckedType.accept(visitor);
        myTestType.accept(visitor);
        myTypeIfTrue.accept(visitor);
        myTypeIfFalse.accept(visitor);
    }

    @NotNull
    @Override
    public JSType distributeType() {
        // Without a context nothing is substituted, so only an already-union checked type is
        // distributed; a null result falls back to `this`.
        JSType type = distributeType(new JSTypeSubstitutionContextImpl());
        return type == null ? this : type;
    }

    @Nullable
    public JSType distributeType(@NotNull JSTypeSubstitutionContext context) {
        JSType originalChecked = getCheckedType();
        // The substituted checked type is tested for a union, while the unsubstituted one is what
        // gets replaced inside the branches.
        JSType checkedType = context.substituteNested(originalChecked);
        if (checkedType == null) return null;

        // Example: with T substituted to `string | number`, `T extends string ? T[] : never`
        // becomes `(string extends string ? string[] : never) | (number extends string ? number[]
        // : never)`.
        if (checkedType instanceof JSUnionType || checkedType instanceof JSContextualUnionType) {
            List<JSType> types = ((JSUnionOrIntersectionType)checkedType).getTypes();
            List<JSType> newTypes = new ArrayList<>(types.size());
            for (JSType type : types) {
                newTypes.add(new TypeScriptConditionalTypeJSTypeImpl(getSource(), type, getTestType(),
                                                                     replaceCheckedType(originalChecked, type, getTypeIfTrue()),
                                                                     replaceCheckedType(originalChecked, type, getTypeIfFalse())));
            }
            // The union takes its source from the substituted checked type, not from this
            // conditional.
            return JSCompositeTypeFactory.createUnionType(checkedType.getSource(), newTypes);
        }

        return this;
    }

    @NotNull
    private static JSType replaceCheckedType(@NotNull JSType toReplace, @NotNull JSType newType, @NotNull JSType toProcess) {
        // Only occurrences that are the very same instance as `toReplace` are swapped; an equal
        // but separate instance stays.
        JSType type = toProcess.transformTypeHierarchy(el -> el == toReplace ? newType : el);
        assert type != null;
        return type;
    }

    @Override
    public Set<JSTypeSubstitutor.JSTypeGenericId> getGenericIds() {
        // Returns the live set built in the constructor, not a copy.
        return myOwnGenericIds;
    }
}

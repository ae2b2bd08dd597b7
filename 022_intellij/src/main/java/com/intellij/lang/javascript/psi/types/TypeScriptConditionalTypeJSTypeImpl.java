/*
 * Models a TypeScript conditional type, `checked extends test ? ifTrue : ifFalse`, and evaluates
 * it to one of its branches. Evaluation first distributes over a checked type that expands to a
 * union, giving one conditional per member inside a composite. Otherwise it pre-checks
 * assignability with generic parameters replaced by any, infers the test type's own parameters by
 * matching it against the checked type, applies them and checks again. Results are cached
 * separately for partial and complete substitution, and a RecursionManager guard keyed on the
 * resolved type id returns the type itself on re-entry.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluatorBase;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptConditionalTypeJSTypeImpl extends JSTypeBaseImpl
  implements JSType.CompositeStructure,
             JSEvaluableType,
             JSTypeWithIncompleteSubstitution,
             JSDistributedType
{
  @NotNull
  private final JSType myCheckedType;
  @NotNull
  private final JSType myTestType;
  @NotNull
  private final JSType myTypeIfTrue;
  @NotNull
  private final JSType myTypeIfFalse;
  /**
   * Conditional-type generic parameters found anywhere in the test type; computed once in the
   * constructor and used to decide whether inference is needed.
   */
  @NotNull
  private final Set<TypeScriptConditionalTypeGenericParameterImpl> myOwnGenericParameters;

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
    // Must come after the assignments, since the visitor walks myTestType.
    myOwnGenericParameters = calcOwnGenericParameters();
  }

  @Override
  @NotNull
  public JSType substitute() {
    return substituteWithPreventingRecursion(false);
  }

  @Override
  @NotNull
  public JSType substituteCompletely() {
    return substituteWithPreventingRecursion(true);
  }

  private JSType substituteWithCache(boolean complete) {
    // Partial and complete results live in separate cache slots, so a partial result that returned
    // this never hides a later complete evaluation.
    return getLocalCachedType(() -> substituteInternal(complete), complete ? COMPLETENESS_TRUE : COMPLETENESS_FALSE);
  }

  @NotNull
  private JSType substituteInternal(boolean complete) {
    // Distribution comes first; if it produced a new composite, that composite is the answer and
    // no branch is chosen here.
    JSType distributedType = distributeType();
    if (distributedType != this) {
      return distributedType;
    }

    // With every generic parameter turned into any the check is as lenient as it can be, so a
    // failure below settles the false branch no matter how the parameters are later bound.
    JSType checkedSubstituted = myCheckedType.transformTypeHierarchy((t) -> t instanceof JSGenericParameterImpl
                                                                            ? JSAnyType.get(t.getSource())
                                                                            : t);
    JSType testSubstituted = myTestType.transformTypeHierarchy((t) -> t instanceof JSGenericParameterImpl
                                                                      ? JSAnyType.get(t.getSource())
                                                                      : t);
    ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(getSourceElement());
    if (!testSubstituted.isDirectlyAssignableType(checkedSubstituted, processingContext)) {
      return myTypeIfFalse;
    }

    // In partial mode the answer may still change once the foreign parameters of the checked type
    // are substituted, so the type stays unevaluated.
    if (!complete && JSTypeUtils.hasForeignGenericParameter(myCheckedType)) {
      return this;
    }

    JSType testType = myTestType;
    JSType typeIfTrue = myTypeIfTrue;
    JSType checkedType = myCheckedType;

    // Inference only runs when the test type mentions its own parameters; otherwise the
    // unsubstituted types are compared directly below.
    if (hasOwnGenericParameters(testType)) {
      MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> genericArguments = MultiMap.createSmart();
      // For a typeof that resolves to several function declarations, the one with the largest text
      // offset is used; overloads at offsets 10, 40 and 80 give the one at 80.
      if (checkedType instanceof TypeScriptTypeOfJSTypeImpl) {
        final PsiElement sourceElement = myCheckedType.getSource().getSourceElement();
        if (sourceElement != null) {
          final Collection<? extends PsiElement>
            elements = TypeScriptTypeOfJSTypeImpl.getTypeOfResultElements(sourceElement, ((TypeScriptTypeOfJSTypeImpl)myCheckedType).getText());
          if (elements.size() > 1 && elements.stream().allMatch(e -> e instanceof TypeScriptFunction)) {
            final List<? extends PsiElement> items = elements.stream().sorted(Comparator.comparingInt(PsiElement::getTextOffset)).collect(Collectors.toList());
            final TypeScriptFunction
              element = (TypeScriptFunction)items.get(items.size() - 1);
            if (element != null) {
              checkedType = TypeScriptTypeParser.buildFunctionType(element);
            }
          }
        }
      }
      // Fills genericArguments with candidate types per parameter id and may set the
      // contravariance flag read on the next line in the shared processing context.
      JSGenericTypesEvaluatorBase.matchGenericTypes(genericArguments, processingContext, checkedType, myTestType, null);

      JSTypeSubstitutor finalGenerics = intersectGenerics(genericArguments, processingContext.get(JSGenericTypesEvaluator.ourHadContravariantGenerics) == Boolean.TRUE);

      // Only the test type and the true branch receive the inferred arguments; the false branch is
      // returned as it stands.
      testType = JSTypeUtils.applyGenericArguments(testType, finalGenerics);
      typeIfTrue = JSTypeUtils.applyGenericArguments(typeIfTrue, finalGenerics);
    }

    // Same partial-mode rule as above, now applied to the test type after inference.
    if (!complete && JSTypeUtils.hasForeignGenericParameter(testType)) {
      return this;
    }

    // Final decision uses the real checked type, without the any replacement used in the
    // pre-check.
    return testType.isDirectlyAssignableType(checkedType, processingContext)
           ? typeIfTrue :
           myTypeIfFalse;
  }

  /**
   * Builds one substitution per parameter id after dropping null candidates: a single candidate is
   * used directly, several are combined. Candidates string and number become an intersection when
   * the contravariance flag was set, otherwise a composite of both, then optimized.
   */
  private JSTypeSubstitutor intersectGenerics(MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> arguments, boolean hadContravariantGenerics) {
    JSTypeSubstitutor result = new JSTypeSubstitutor();

    for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : arguments.entrySet()) {
      List<JSType> types = StreamEx.of(entry.getValue()).nonNull().toList();
      if (types.size() == 1) {
        result.put(entry.getKey(), types.get(0));
      }
      else {
        JSType type = hadContravariantGenerics ? new JSIntersectionTypeImpl(getSource(), types) : new JSCompositeTypeImpl(getSource(), types);
        result.put(entry.getKey(), JSCompositeTypeImpl.optimizeTypeIfComposite(type));
      }
    }
    return result;
  }

  @NotNull
  public JSType substituteWithPreventingRecursion(boolean complete) {
    // On re-entry for the same resolved type id the guard yields null, and the unevaluated
    // conditional is returned instead of recursing.
    JSType type = (JSType)RecursionManager.doPreventingRecursion(getResolvedTypeId(), false, () -> substituteWithCache(complete));
    return type == null ? this : type;
  }

  private boolean hasOwnGenericParameters(JSType type) {
    return JSTypeUtils.hasTypes(type, true, t -> t instanceof TypeScriptConditionalTypeGenericParameterImpl &&
                                                 myOwnGenericParameters.contains(t));
  }

  @NotNull
  private Set<TypeScriptConditionalTypeGenericParameterImpl> calcOwnGenericParameters() {
    Set<TypeScriptConditionalTypeGenericParameterImpl> types = ContainerUtil.newHashSet();
    // Collection stops at a found parameter and recurses into every other type.
    JSRecursiveTypeVisitor visitor = new JSRecursiveTypeVisitor() {
      @Override
      public void visitJSType(@NotNull JSType type) {
        if (type instanceof TypeScriptConditionalTypeGenericParameterImpl) {
          types.add((TypeScriptConditionalTypeGenericParameterImpl)type);
        }
        else {
          super.visitJSType(type);
        }
      }
    };
    myTestType.accept(visitor);

    return types;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Once the conditional evaluates to something else, assignability is decided by that result;
    // while unevaluated, the test type stands in for it.
    JSType substitute = substitute();
    if (substitute != this) {
      return substitute.isDirectlyAssignableType(elementType, processingContext);
    }
    return myTestType.isDirectlyAssignableType(elementType, processingContext);
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType newChecked = JSTypeUtils.transformTypeHierarchySafe(myCheckedType, childTransform);
    JSType newTest = JSTypeUtils.transformTypeHierarchySafe(myTestType, childTransform);
    JSType newTrue = JSTypeUtils.transformTypeHierarchySafe(myTypeIfTrue, childTransform);
    JSType newFalse = JSTypeUtils.transformTypeHierarchySafe(myTypeIfFalse, childTransform);

    return newChecked == myCheckedType &&
           newTest == myTestType &&
           newTrue == myTypeIfTrue &&
           newFalse == myTypeIfFalse ? this : new TypeScriptConditionalTypeJSTypeImpl(getSource(), newChecked, newTest, newTrue, newFalse);
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Own generic parameters are recomputed from the same test type by the constructor.
    return new TypeScriptConditionalTypeJSTypeImpl(source, myCheckedType, myTestType, myTypeIfTrue, myTypeIfFalse);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    // The cast relies on callers passing an instance of this class; all four parts must be
    // equivalent in order.
    TypeScriptConditionalTypeJSTypeImpl otherConditional = (TypeScriptConditionalTypeJSTypeImpl)type;
    return myCheckedType.isEquivalentTo(otherConditional.myCheckedType, context, allowResolve) &&
           myTestType.isEquivalentTo(otherConditional.myTestType, context, allowResolve) &&
           myTypeIfTrue.isEquivalentTo(otherConditional.myTypeIfTrue, context, allowResolve) &&
           myTypeIfFalse.isEquivalentTo(otherConditional.myTypeIfFalse, context, allowResolve);
  }

  @Override
  @NotNull
  public String getTypeText(JSType.TypeTextFormat format) {
    // Renders the TypeScript syntax, e.g. `T extends string ? A : B`.
    return myCheckedType.getTypeText(format) +
           " extends " +
           myTestType.getTypeText(format) +
           " ? " +
           myTypeIfTrue.getTypeText(format) +
           " : " +
           myTypeIfFalse.getTypeText(format);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The class is mixed in so another type built from the same four children hashes differently.
    return Objects.hash(getClass(),
                        myCheckedType.resolvedHashCode(),
                        myTestType.resolvedHashCode(),
                        myTypeIfTrue.resolvedHashCode(),
                        myTypeIfFalse.resolvedHashCode());
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    // Children are visited in the order checked, test, true branch, false branch.
    myCheckedType.accept(visitor);
    myTestType.accept(visitor);
    myTypeIfTrue.accept(visitor);
    myTypeIfFalse.accept(visitor);
  }

  @NotNull
  public Set<TypeScriptConditionalTypeGenericParameterImpl> getOwnGenericParameters() {
    // Returns the field itself, the set built in the constructor.
    return myOwnGenericParameters;
  }

  @Override
  @NotNull
  public JSType distributeType() {
    JSType originalChecked = getCheckedType();
    // The union test below is made on the expanded form, while the original checked type is what
    // gets replaced in the branches.
    JSType checkedType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(originalChecked);

    if (checkedType instanceof JSUnionType) {
      List<JSType> types = ((JSUnionType)checkedType).getTypes();
      List<JSType> newTypes = ContainerUtil.newArrayListWithCapacity(types.size());
      for (JSType type : types) {
        // Each union member becomes the checked type and replaces the original in both branches;
        // for `A | B` and a true branch `Box<orig>` this yields conditionals with `Box<A>` and
        // `Box<B>`.
        newTypes.add(
          new TypeScriptConditionalTypeJSTypeImpl(getSource(),
                                                  type,
                                                  getTestType(),
                                                  replaceCheckedType(originalChecked, type, getTypeIfTrue()),
                                                  replaceCheckedType(originalChecked, type, getTypeIfFalse()))
        );
      }
      return new JSCompositeTypeImpl(getSource(), newTypes);
    }
    return this;
  }

  @NotNull
  private static JSType replaceCheckedType(@NotNull JSType toReplace, @NotNull JSType newType, @NotNull JSType toProcess) {
    // Replacement matches by reference, so only nodes that are the very same object as toReplace
    // are swapped.
    return toProcess.transformTypeHierarchy(el -> el == toReplace ? newType : el);
  }
}

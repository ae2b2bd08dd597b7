/*
 * Models a TypeScript conditional type "checked extends test ? ifTrue : ifFalse" and resolves it
 * to one of its branches. Substitution first tries composite optimization, then runs under a
 * recursion guard and is cached per PSI modification count, with separate results for complete and
 * incomplete substitution. Resolution does a quick assignability pre-check with generic parameters
 * widened to any, which can pick the false branch early. Otherwise it infers the conditional-type
 * generic parameters found in the test type, collected once at construction, by matching the
 * checked type against the test type, applies them, and checks assignability again. Incomplete
 * substitution leaves the type unresolved while generic parameters remain.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptConditionalTypeJSTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure, JSEvaluableType,
                                                                                   JSTypeWithIncompleteSubstitution {
  @NotNull private final JSType myCheckedType;
  @NotNull private final JSType myTestType;
  @NotNull private final JSType myTypeIfTrue;
  @NotNull private final JSType myTypeIfFalse;
  /**
   * Conditional-type generic parameters found inside the test type; only these are inferred during
   * substitution.
   */
  @NotNull private final Set<JSConditionalTypeGenericParameterImpl> myOwnGenericParameters;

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
    // Must stay after the field assignments, because getOwnGenericParameters walks myTestType.
    myOwnGenericParameters = getOwnGenericParameters();
  }

  @NotNull
  @Override
  public JSType substitute() {
    JSType optimized = JSCompositeTypeImpl.optimizeTypeIfComposite(this);
    // A different optimized type is substituted in place of this one.
    if (optimized != this) return optimized.substitute();

    return substituteWithPreventingRecursion(false);
  }

  @NotNull
  @Override
  public JSType substituteCompletely() {
    JSType optimized = JSCompositeTypeImpl.optimizeTypeIfComposite(this);
    // For a composite, each member is substituted on its own, completely where the member supports
    // it, and the rebuilt composite is substituted again.
    if (optimized instanceof JSCompositeTypeImpl) {
      List<JSType> types = ((JSCompositeTypeImpl)optimized).getTypes();
      List<JSType> newTypes = ContainerUtil.newArrayListWithCapacity(types.size());
      for (JSType type : types) {
        newTypes.add(type instanceof JSTypeWithIncompleteSubstitution ? ((JSTypeWithIncompleteSubstitution)type).substituteCompletely() : type.substitute());
      }
      return new JSCompositeTypeImpl(optimized.getSource(), newTypes).substitute();
    }
    return substituteWithPreventingRecursion(true);
  }

  private JSType substituteImpl(boolean complete) {
    JSTypeSource source = getSource();
    final PsiElement element = source.getSourceElement();
    // Without a valid source element there is no project to cache against, so the result is
    // computed directly each time.
    if (element == null || !element.isValid()) return substituteInternal(complete);
    CachedValuesManager manager = CachedValuesManager.getManager(element.getProject());
    // Complete and incomplete results can differ, so each has its own key; both are dropped on any
    // PSI modification.
    return manager.getCachedValue(this, complete ? completenessTrue : completenessFalse, () ->
                                      CachedValueProvider.Result.create(substituteInternal(complete),
                                                                        PsiModificationTracker.MODIFICATION_COUNT),
                                  false);
  }

  @NotNull
  private JSType substituteInternal(boolean complete) {
    // Generic parameters become any in both types, so if the test type rejects even this widened
    // checked type, no instantiation can match and the false branch is returned.
    JSType checkedSubstituted = myCheckedType.transformTypeHierarchy(
      (Function<JSType, JSType>)t -> t instanceof JSGenericParameterImpl ? JSAnyType.get(t.getSource()) : t);
    JSType testSubstituted = myTestType.transformTypeHierarchy(
      (Function<JSType, JSType>)t -> t instanceof JSGenericParameterImpl ? JSAnyType.get(t.getSource()) : t);
    if (!testSubstituted.isDirectlyAssignableType(checkedSubstituted, null)) {
      return myTypeIfFalse;
    }

    // In incomplete mode a checked type that still has generic parameters keeps the conditional
    // unresolved.
    if (!complete && JSTypeUtils.hasGenericParameter(myCheckedType)) return this;

    JSType testType = myTestType;
    JSType typeIfTrue = myTypeIfTrue;
    JSType checkedType = myCheckedType;
    // Inference runs only when the test type contains parameters owned by this conditional.
    if (hasOwnGenericParameters(testType)) {
      // Each parameter name can collect several candidate types during matching; they are merged
      // later by intersectGenerics.
      MultiMap<String, JSType> genericArguments = MultiMap.createSmart();
      ProcessingContext processingContext = JSTypeComparingCacheService.getProcessingContextWithCache(getSource().getSourceElement());
      processingContext.put(JSGenericTypesEvaluator.ourGenericArgumentsMapKey, genericArguments);
      // For a typeof over overloaded functions, the checked type is rebuilt from the declaration
      // with the largest text offset.
      if (checkedType instanceof TypeScriptTypeOfJSTypeImpl) {
        PsiElement sourceElement = myCheckedType.getSource().getSourceElement();
        if (sourceElement != null) {
          Collection<? extends PsiElement> elements =
            TypeScriptTypeOfJSTypeImpl.getTypeOfResultElements(sourceElement, ((TypeScriptTypeOfJSTypeImpl)myCheckedType).getText());
          if (elements.size() > 1 && elements.stream().allMatch(e -> e instanceof TypeScriptFunction)) {
            // function overloads: use the last declaration in the text
            List<? extends PsiElement> items = elements.stream().sorted(Comparator.comparingInt(PsiElement::getTextOffset)).collect(Collectors.toList());
            TypeScriptFunction element = (TypeScriptFunction)items.get(items.size() - 1);
            if (element != null) {
              checkedType = TypeScriptTypeParser.buildFunctionType(element);
            }
          }
        }
      }
      JSGenericTypesEvaluator.matchGenericTypes(processingContext, checkedType, myTestType, null);
      // The evaluator flags contravariant positions in the context, which decides how multiple
      // candidates are combined.
      Map<String, JSType> finalGenerics = intersectGenerics(genericArguments, processingContext.get(JSGenericTypesEvaluator.ourHadContravariantGenerics) == Boolean.TRUE);
      // Only the test and true branches receive the inferred arguments; the false branch is
      // returned as stored.
      testType = JSTypeUtils.applyGenericArguments(testType, finalGenerics, false);
      typeIfTrue = JSTypeUtils.applyGenericArguments(typeIfTrue, finalGenerics, false);
    }

    if (!complete && JSTypeUtils.hasGenericParameter(testType)) return this;
    // The final check uses the instantiated test type and possibly rebuilt checked type, so it can
    // fail even after the pre-check passed.
    return testType.isDirectlyAssignableType(checkedType, null) ? typeIfTrue : myTypeIfFalse;
  }

  /**
   * Merges candidates per name: one candidate is kept as is; several, for example string and
   * number for T, become an intersection when contravariant generics were seen, otherwise a
   * composite, and are then optimized.
   */
  private Map<String, JSType> intersectGenerics(MultiMap<String, JSType> arguments, boolean hadContravariantGenerics) {
    Map<String, JSType> result = ContainerUtil.newLinkedHashMap();
    for (Map.Entry<String, Collection<JSType>> entry : arguments.entrySet()) {
      List<JSType> types = ContainerUtil.newArrayList(entry.getValue());
      if (types.size() == 1) {
        result.put(entry.getKey(), types.get(0));
      }
      else {
        JSType type = hadContravariantGenerics ? new JSIntersectionTypeImpl(getSource(), types)
                                               : new JSCompositeTypeImpl(getSource(), types);
        result.put(entry.getKey(), JSCompositeTypeImpl.optimizeTypeIfComposite(type, true));
      }
    }
    return result;
  }

  /**
   * Cache keys for complete and incomplete substitution results.
   */
  private static final Key<CachedValue<JSType>> completenessTrue = new Key<>("TSCONDITIONAL.TRUE");
  private static final Key<CachedValue<JSType>> completenessFalse = new Key<>("TSCONDITIONAL.FALSE");

  @NotNull
  public JSType substituteWithPreventingRecursion(boolean complete) {
    // The recursion manager yields null when substitution of the same resolved type id is
    // re-entered, and then the unresolved type itself is returned.
    JSType type = RecursionManager.doPreventingRecursion(getResolvedTypeId(), false, () -> substituteImpl(complete));
    return type == null ? this : type;
  }

  private boolean hasOwnGenericParameters(JSType type) {
    // Parameters of other conditional types nested elsewhere do not count unless they were
    // collected from this test type.
    return JSTypeUtils.hasTypes(type, true, t -> t instanceof JSConditionalTypeGenericParameterImpl && myOwnGenericParameters.contains(t));
  }

  @NotNull
  private Set<JSConditionalTypeGenericParameterImpl> getOwnGenericParameters() {
    final Set<JSConditionalTypeGenericParameterImpl> types = ContainerUtil.newHashSet();
    JSRecursiveTypeVisitor visitor = new JSRecursiveTypeVisitor() {

      @Override
      public void visitJSType(@NotNull JSType type) {
        // Descent stops at a conditional generic parameter; other types are searched recursively.
        if (type instanceof JSConditionalTypeGenericParameterImpl) {
          types.add((JSConditionalTypeGenericParameterImpl)type);
        } else {
          super.visitJSType(type);
        }
      }
    };
    // Only the test type's children are visited, so the test type itself is not collected even if
    // it is such a parameter.
    myTestType.acceptChildren(visitor);
    return types;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // When substitution resolves to another type, that type decides assignability.
    JSType substitute = substitute();
    if (substitute != this) return substitute.isDirectlyAssignableType(elementType, processingContext);

    // Unresolved, the test type is used as the bound for assignability.
    return myTestType.isDirectlyAssignableType(elementType, processingContext);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // The new instance recomputes its own generic parameters from the transformed test type.
    return new TypeScriptConditionalTypeJSTypeImpl(getSource(),
                                                   JSTypeUtils.transformTypeHierarchySafe(myCheckedType, childTransform),
                                                   JSTypeUtils.transformTypeHierarchySafe(myTestType, childTransform),
                                                   JSTypeUtils.transformTypeHierarchySafe(myTypeIfTrue, childTransform),
                                                   JSTypeUtils.transformTypeHierarchySafe(myTypeIfFalse, childTransform));
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptConditionalTypeJSTypeImpl(source, myCheckedType, myTestType, myTypeIfTrue, myTypeIfFalse);
  }

  @Override
  protected boolean isEquivalentToImpl(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    // Equivalence requires another conditional type whose four parts are all pairwise equivalent.
    if (!(type instanceof TypeScriptConditionalTypeJSTypeImpl)) return false;
    TypeScriptConditionalTypeJSTypeImpl otherConditional = (TypeScriptConditionalTypeJSTypeImpl)type;
    return myCheckedType.isEquivalentTo(otherConditional.myCheckedType, context, allowResolve) &&
           myTestType.isEquivalentTo(otherConditional.myTestType, context, allowResolve) &&
           myTypeIfTrue.isEquivalentTo(otherConditional.myTypeIfTrue, context, allowResolve) &&
           myTypeIfFalse.isEquivalentTo(otherConditional.myTypeIfFalse, context, allowResolve);
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    // Renders the parts in TypeScript conditional syntax, each in the requested format.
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
    // The class takes part in the hash, so another type with the same four parts hashes
    // differently.
    return Objects.hash(getClass(),
                        myCheckedType.resolvedHashCode(),
                        myTestType.resolvedHashCode(),
                        myTypeIfTrue.resolvedHashCode(),
                        myTypeIfFalse.resolvedHashCode());
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    // Children are visited in checked, test, true, false order.
    myCheckedType.accept(visitor);
    myTestType.accept(visitor);
    myTypeIfTrue.accept(visitor);
    myTypeIfFalse.accept(visitor);
  }
}

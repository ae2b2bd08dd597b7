/*
 * Works out which types generic parameters take when a function, constructor or class is called.
 * It covers both TypeScript type parameters and JavaScript generic names found through a generics
 * index. For a call, argument types are matched against parameter types in an order sorted by
 * generic dependencies, and each match records candidate types per generic id in a
 * JSGenericMappings. The candidates are then intersected into one JSTypeSubstitutor, with literal
 * types widened or kept according to the return type and the expected type of the call.
 * Type-parameter defaults, the expected type matched against the return type, and an explicit this
 * type add further substitutions. For plain JavaScript, generic names declared on an enclosing
 * namespace are resolved against the qualifier's type by walking its superclass hierarchy up to
 * the declaring class.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.stubs.JSGenericsIndex;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpreadType;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSUnknownType;
import com.intellij.lang.javascript.psi.types.JSUtilType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Getter;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Function;
import com.intellij.util.Functions;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.TreeItem;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance fields, so its instance methods depend only on their arguments and on
 * overrides in subclasses.
 */
public abstract class JSGenericTypesEvaluatorBase implements JSGenericTypesEvaluator {

  @NotNull
  public static JSTypeSubstitutor getTypeSubstitutorForExplicitThisParameterType(@NotNull Getter<? extends JSType> qualifierType,
                                                                                 @Nullable PsiElement resolvedFunction) {
    // Only a TypeScript function can declare an explicit this type; anything else, null included,
    // yields no substitution.
    if (!(resolvedFunction instanceof TypeScriptFunction)) {
      return JSTypeSubstitutor.EMPTY;
    }

    final JSType definedType = ((TypeScriptFunction)resolvedFunction).getExplicitThisType();
    // The qualifier type is only requested from the Getter when the declared this type has a
    // foreign generic parameter, so its possibly costly evaluation is skipped otherwise; the
    // qualifier type is then matched against the declared this type to bind those generics.
    if (JSTypeUtils.hasForeignGenericParameter(definedType)) {
      return findAndIntersectGenericsTypeValues(qualifierType.get(), definedType, resolvedFunction);
    }
    else {
      return JSTypeSubstitutor.EMPTY;
    }
  }

  /**
   * Returns a mapper that re-evaluates JavaScript generics of a type against the qualifier of a
   * reference such as a.b(); unqualified references and non-reference expressions get the identity
   * mapping.
   */
  @NotNull
  protected Function.Mono<JSType> getJSQualifierGenericsRemapper(@Nullable JSExpression methodExpression) {
    if (methodExpression instanceof JSReferenceExpression) {
      final JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
      if (qualifier != null) {
        // The qualifier is captured once, but its type is resolved each time the mapper is
        // applied, through the supplier-based overload.
        return given -> evaluateJSGenericsFromQualifier(given,
                                                        qualifier);
      }
    }
    return Functions.id();
  }

  @NotNull
  protected static JSTypeSubstitutor getDefaultTypeSubstitutor(@NotNull PsiElement typeParametersOwner,
                                                               @NotNull JSCallItem callItem) {
    // Defaults are used only when the call writes no type arguments of its own; with explicit
    // arguments this step contributes nothing.
    if (!JSTypeUtils.hasTypeArguments(callItem)) {
      return getSubstitutorForDefaultParameters(typeParametersOwner);
    }
    else {
      return JSTypeSubstitutor.EMPTY;
    }
  }

  /** Binds each named JS (doc comment) generic parameter to the argument at its position; extra names or arguments are left out. */
  public static void addArgumentsToSubstitutor(@NotNull List<String> genericParameters,
                                               @NotNull List<? extends JSType> genericArguments,
                                               @NotNull JSTypeSubstitutor substitutor) {
    // Pairs by position up to the shorter list, so names [T, U, V] with arguments [string] bind
    // only T, and names [T] with arguments [string, number] ignore number.
    int count = Math.min(genericParameters.size(), genericArguments.size());
    for (int i = 0; i < count; i++) {
      substitutor.putForJSGenerics(genericParameters.get(i), genericArguments.get(i));
    }
  }

  @NotNull
  public static JSTypeSubstitutor getSubstitutorForDefaultParameters(@NotNull PsiElement typeParametersOwner) {
    // Builds a substitutor mapping each type parameter of the owner to its default type; owners
    // that cannot have type parameters get the empty substitutor.
    if (!(typeParametersOwner instanceof TypeScriptTypeParameterListOwner)) {
      return JSTypeSubstitutor.EMPTY;
    }

    TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(typeParametersOwner);

    if (parameters.length == 0) {
      // A constructor with no type parameters of its own takes the defaults of its containing
      // class, unless there is no such class or the class is an interface.
      if (typeParametersOwner instanceof JSFunction && ((JSFunction)typeParametersOwner).isConstructor()) {
        JSClass jsClass = JSUtils.getMemberContainingClass(typeParametersOwner);
        if (jsClass == null || jsClass.isInterface()) return JSTypeSubstitutor.EMPTY;
        return getSubstitutorForDefaultParameters(jsClass);
      }
      return JSTypeSubstitutor.EMPTY;
    }

    final JSTypeSubstitutor result = new JSTypeSubstitutor();
    for (TypeScriptTypeParameter parameter : parameters) {
      String name = parameter.getName();
      // Parameters without a name are skipped, so the result may hold fewer entries than there are
      // parameters.
      if (name != null) {
        JSTypeSubstitutor.JSTypeGenericId id = parameter.getGenericId();

        JSType type = getTypeParameterDefaultType(parameter);
        result.put(id, type);
      }
    }
    return result;
  }

  @NotNull
  protected static Set<JSTypeSubstitutor.JSTypeGenericId> getGenericNames(@Nullable PsiElement resolvedFunction) {

    // The set of ids is what later decides which generic parameters count as dependencies when
    // reordering arguments; a non-owner or null yields the empty set and so no dependencies at
    // all.
    if (resolvedFunction instanceof TypeScriptTypeParameterListOwner) {
      TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(resolvedFunction);
      Set<JSTypeSubstitutor.JSTypeGenericId> generics = Arrays.stream(parameters).map(p -> p.getGenericId()).collect(Collectors.toSet());
      return generics;
    }
    else {
      return Collections.emptySet();
    }
  }

  protected static void addGenericDependencyFromType(@NotNull Set<JSTypeSubstitutor.JSTypeGenericId> generics,
                                                     @NotNull MultiMap<Integer, JSTypeSubstitutor.JSTypeGenericId> results,
                                                     final int ownName,
                                                     @Nullable JSType type) {
    // Records, under the argument index ownName, the id of every generic parameter in type that
    // belongs to generics, wherever it is nested; a null type records nothing.
    if (type == null) return;
    type.accept(new JSRecursiveTypeVisitor() {
      @Override
      public void visitJSType(@NotNull JSType type) {
        if (type instanceof JSGenericParameterImpl) {
          if (generics.contains(((JSGenericParameterImpl)type).getGenericId())) {
            results.putValue(ownName, ((JSGenericParameterImpl)type).getGenericId());
          }
        }
        // Calling super keeps the visitor walking into nested types, so a generic inside, for
        // example, an array or function type is also found.
        super.visitJSType(type);
      }
    });
  }

  @NotNull
  protected static Integer[] reorderByDependencies(int argumentsLength,
                                                   @NotNull List<? extends JSType> parameterTypes,
                                                   @NotNull Set<JSTypeSubstitutor.JSTypeGenericId> generics) {
    // Returns the argument indices 0..argumentsLength-1 in the order in which arguments are to be
    // matched against parameters.
    Integer[] result = new Integer[argumentsLength];
    final MultiMap<Integer, JSTypeSubstitutor.JSTypeGenericId> results = new MultiMap<>();
    for (int i = 0; i < argumentsLength; i++) {
      result[i] = i;
      if (i < parameterTypes.size()) {
        // Arguments past the end of the parameter list record no generics, so they have no
        // dependencies in the sort.
        addGenericDependencyFromType(generics, results, i, parameterTypes.get(i));
      }
    }
    Arrays.sort(result, (r1, r2) -> {
      final Collection<JSTypeSubstitutor.JSTypeGenericId> all1 = results.get(r1);
      final Collection<JSTypeSubstitutor.JSTypeGenericId> all2 = results.get(r2);
      // Two indices compare equal only when the MultiMap hands back the identical collection for
      // both.
      if (all1 == all2) {
        return 0;
      }
      // An index whose generics share at least one id with the other's is ordered first; if they
      // share none, it is ordered after.
      return all1.stream().anyMatch(i1 -> all2.contains(i1)) ? -1 : 1;
    });
    return result;
  }


  @NotNull
  protected static JSType getTypeParameterDefaultType(@NotNull final TypeScriptTypeParameter parameter) {
    // The explicit default wins, then the constraint, then the TypeScript unknown type; for
    // example <T extends string> yields string, and a bare <T> yields unknown.
    TypeScriptType defaultType = parameter.getDefault();
    if (defaultType == null) defaultType = parameter.getTypeConstraint();
    return defaultType == null ? JSUnknownType.TS_INSTANCE : defaultType.getJSType();
  }

  @Contract("null->false")
  protected static boolean canHaveGenericParameters(@Nullable JSType type) {
    // False for null and for util types other than arrays and function types; true for every other
    // type.
    if (type == null) {
      return false;
    }

    if (type instanceof JSUtilType) {
      return type instanceof JSArrayType || type instanceof JSFunctionType;
    }
    return true;
  }

  /**
   * returns type substitutor for the generics of call expression. Also it evaluates
   * type substitutor for return type of function and applies possible contextual
   * type for call
   */
  @NotNull
  protected JSTypeSubstitutor inferGenericTypesForCall(@NotNull PsiElement resolvedFunction,
                                                       @NotNull JSCallItem callItem,
                                                       @NotNull JSGenericTypesEvaluator.GenericEvaluationContext context,
                                                       @NotNull Collection<JSTypeSubstitutor.JSTypeGenericId> explicitArguments) {

    final JSTypeSubstitutor result = new JSTypeSubstitutor();

    // A paramToSkip of -1 marks a non-contextual evaluation; only then do type-parameter defaults
    // seed the result, before any inferred values are added.
    if (context.paramToSkip == -1) {
      result.putAll(getDefaultTypeSubstitutor(resolvedFunction, callItem));
    }

    // && binds tighter than ||, so this branch covers any function item, and also a class when the
    // call is a new expression.
    if (resolvedFunction instanceof JSFunctionItem || callItem instanceof JSNewExpression && resolvedFunction instanceof JSClass) {
      final boolean isContextualWithOverloads = context.paramToSkip != -1;
      // The argument-type factory is chosen by whether a parameter is being skipped, which is also
      // what marks the call as contextual with overloads.
      final List<JSType> argumentTypes = callItem.getArgumentTypes(com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType.getArgumentTypeFactory(isContextualWithOverloads));

      final int length = argumentTypes.size();
      // A class has no parameter list here, so it gets no parameter types and can bind its
      // generics only through the return-type step inside doInferParameters.
      final List<JSType> parameterTypes = resolvedFunction instanceof JSFunctionItem
                                          ? getParameterTypesForInference(((JSFunctionItem)resolvedFunction).getParameters(), length)
                                          : Collections.emptyList();
      final Condition<JSType> condition = getExcludeExplicitArgumentsCondition(explicitArguments);
      doInferParameters(resolvedFunction, callItem, context, result, argumentTypes, parameterTypes, condition);
    }
    else if (resolvedFunction instanceof JSTypeInfoOwner) {
      // Other typed elements, such as a variable holding a function, are expanded first, and only
      // a resulting function type takes part; its parameter types come from each parameter's
      // inferred type, with no rest expansion.
      JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(((JSTypeInfoOwner)resolvedFunction).getJSType());
      if (type instanceof JSFunctionType) {
        List<JSType> argumentTypes = callItem.getArgumentTypes(com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType.getArgumentTypeFactory(context.paramToSkip != -1));
        List<JSType> parameterTypes = ContainerUtil.map(((JSFunctionType)type).getParameters(), given -> given.getInferredType());
        Condition<JSType> condition = getExcludeExplicitArgumentsCondition(explicitArguments);
        doInferParameters(resolvedFunction, callItem, context, result, argumentTypes, parameterTypes, condition);
      }
    }

    return result;
  }

  private void doInferParameters(@NotNull final PsiElement resolvedFunction,
                                 @NotNull final JSCallItem callItem,
                                 @NotNull GenericEvaluationContext context,
                                 @NotNull final JSTypeSubstitutor result,
                                 @NotNull final List<JSType> argumentTypes,
                                 @NotNull final List<JSType> parameterTypes,
                                 @NotNull final Condition<JSType> condition) {
    // Runs three steps into one result: match arguments against parameters, match the expected
    // type of the call against the return type, then intersect the argument candidates.
    final JSGenericMappings genericArguments =
      inferGenericArgumentsFromCall(argumentTypes, parameterTypes, context.paramToSkip, resolvedFunction, condition, context.paramToSkip != -1, callItem, context.expectedTypeKind.increaseInferenceDepth());
    final MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> mapping = genericArguments.getMapping();
    // Generic ids that already have candidates from the arguments are excluded here, so the
    // expected type only fills in generics the arguments did not bind.
    result.putAll(getTypeSubstitutorForReturnType(resolvedFunction, callItem, Conditions.and(condition, given -> {
      if (given instanceof JSGenericParameterImpl) {
        return !mapping.containsKey(((JSGenericParameterImpl)given).getGenericId());
      }
      else return true;
    }), context.expectedTypeKind.increaseInferenceDepth()));

    // The argument-derived intersection is added last.
    result.putAll(intersectGenericsForCall(genericArguments, resolvedFunction, context.reporter));
  }

  @NotNull
  public static Condition<JSType> getExcludeExplicitArgumentsCondition(@NotNull final Collection<JSTypeSubstitutor.JSTypeGenericId> explicitArguments) {
    // Accepts only generic parameters whose id was not written explicitly at the call; every other
    // kind of type is rejected.
    return given -> given instanceof JSGenericParameterImpl &&
                    !explicitArguments.contains(((JSGenericParameterImpl)given).getGenericId());
  }

  @NotNull
  protected JSTypeSubstitutor getTypeSubstitutorForReturnType(@NotNull PsiElement resolvedFunction,
                                                              @NotNull JSCallItem callItem,
                                                              @NotNull Condition<? super JSType> condition,
                                                              JSExpectedTypeKind expectedTypeKind) {
    JSType returnType = null;
    // A declared return type is used only when the function has a return type element and the call
    // item is an expression.
    if (resolvedFunction instanceof JSFunction && callItem instanceof JSExpression) {
      JSFunction function = (JSFunction)resolvedFunction;
      PsiElement typeElement = function.getReturnTypeElement();
      if (typeElement != null) {
        returnType = function.getReturnType();
      }
    }
    // For a new expression without type arguments on a constructor or class, the return type
    // becomes the class type over its own unsubstituted type parameters, so an expected type of
    // the form Box<string> can bind T for new Box().
    if (((resolvedFunction instanceof JSFunction && ((JSFunction)resolvedFunction).isConstructor()) ||
         resolvedFunction instanceof JSClass) &&
        callItem instanceof JSNewExpression &&
        callItem.getTypeArguments().length == 0) {
      // The class is the resolved element itself if it is a class, otherwise the class containing
      // the constructor.
      final JSClass jsClass = ObjectUtils.coalesce(
        ObjectUtils.tryCast(resolvedFunction, JSClass.class),
        JSResolveUtil.getClassOfContext(resolvedFunction));

      if (jsClass instanceof TypeScriptTypeParameterListOwner &&
          ((TypeScriptTypeParameterListOwner)jsClass).getTypeParameters().length > 0) {
        returnType = JSTypeUtils.createNotSubstitutedGenericType(((TypeScriptTypeParameterListOwner)jsClass), jsClass.getJSType());
      }
    }

    // The expected type is looked up only when the return type contains a generic accepted by the
    // condition; it is then matched against the return type and the candidates are intersected.
    if (JSTypeUtils.hasTypes(returnType, false, condition::value)) {
      final JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)callItem, expectedTypeKind.increaseInferenceDepth());
      return findAndIntersectGenericsTypeValues(expectedType, returnType, resolvedFunction);
    }
    return JSTypeSubstitutor.EMPTY;
  }

  @NotNull
  private static List<JSType> getParameterTypesForInference(@NotNull final JSParameterItem[] parameters, final int argumentsLength) {
    // Produces one type per declared parameter; when there is a rest parameter and more arguments
    // than parameters, the rest parameter's type fills the extra positions.
    List<JSType> parameterTypes = new SmartList<>();
    JSType restParameterType = null;
    for (JSParameterItem parameter : parameters) {
      final JSType parameterType = parameter.getSimpleType();
      parameterTypes.add(parameterType);
      if (parameter.isRest()) {
        restParameterType = parameterType;
      }
    }
    // For example, parameters [a, rest] with types [A, R] and four arguments give [A, R, R, R];
    // with two or fewer arguments the list is left as declared.
    if (restParameterType != null && argumentsLength > parameterTypes.size()) {
      // expand rest parameter to the remaining arguments
      for (int i = parameterTypes.size(); i < argumentsLength; i++) {
        parameterTypes.add(restParameterType);
      }
    }
    return parameterTypes;
  }

  private static JSTypeSubstitutor intersectGenericsForCall(@NotNull JSGenericMappings applyingContext,
                                                            @NotNull PsiElement context,
                                                            @Nullable GenericErrorReporter reporter) {

    final MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> mapping = applyingContext.getMapping();
    // Each generic first gets the single best candidate from the argument mapping, reporting to
    // reporter when no common type is found.
    JSTypeSubstitutor result = intersectGenerics(mapping, context, reporter);

    for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : mapping.entrySet()) {
      JSTypeSubstitutor.JSTypeGenericId key = entry.getKey();
      // Ids that got no value from the intersection are left out, even if they had candidates.
      if (!result.containsId(key)) continue;

      final Collection<JSType> types = entry.getValue();
      // preserve literal types for fn like that call('a', 'b', 'c')
      if (types != null && types.stream().allMatch(t -> t instanceof JSLiteralType)) {
        result.put(key, JSCompositeTypeFactory.createUnionType(
          JSTypeSourceFactory.createTypeSource(context, true), new ArrayList<>(types)));
      }
    }

    // The deep mapping is intersected on its own, with errors not reported, and then applied to
    // every value in the result, so generics nested inside an inferred type are replaced as well.
    final JSTypeSubstitutor deepSubstitutor = intersectGenerics(applyingContext.getDeepMapping(), context, null);

    for (JSTypeSubstitutor.JSTypeGenericId o : result.keys()) {
      result.put(o, JSTypeUtils.applyGenericArguments(result.get(o), deepSubstitutor));
    }

    return result;
  }

  @NotNull
  protected static JSTypeSubstitutor intersectGenerics(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> map,
                                                       @Nullable PsiElement context,
                                                       @Nullable GenericErrorReporter reporter) {
    final JSTypeSubstitutor result = new JSTypeSubstitutor();

    // The comparison cache is tied to the context element; without a context, assignability checks
    // run with a null processing context.
    ProcessingContext processingContext = context == null ? null : JSTypeComparingContextService.getProcessingContextWithCache(context);
    for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : map.entrySet()) {
      Collection<JSType> rawTypes = entry.getValue();
      // Every id in the map is expected to carry at least one candidate type.
      assert rawTypes.size() > 0;

      JSTypeSubstitutor.JSTypeGenericId parameterName = entry.getKey();
      addTypesForParameter(rawTypes, parameterName, result, processingContext, reporter);
    }

    return result;
  }

  /**
   * A single candidate is taken as it is; with several, one common type is searched for and put
   * under parameterId, if one can be chosen.
   */
  private static void addTypesForParameter(@NotNull Collection<JSType> rawTypes,
                                           @NotNull JSTypeSubstitutor.JSTypeGenericId parameterId,
                                           @NotNull JSTypeSubstitutor result,
                                           @Nullable ProcessingContext processingContext,
                                           @Nullable GenericErrorReporter reporter) {

    if (rawTypes.size() == 0) {
      // ignore no types at all
    }
    else if (rawTypes.size() == 1) {
      result.put(parameterId, ContainerUtil.getFirstItem(rawTypes));
    }
    else {
      boolean hasImplicitly = checkImplicitFlags(rawTypes);

      // Generic parameters, nulls and null or undefined types are dropped from the candidates, but
      // if that leaves nothing, the raw candidates are intersected instead.
      List<JSType> typesWithoutGenerics = ContainerUtil.filter(rawTypes, el -> {
        return !(el instanceof JSGenericParameterImpl) &&
               el != null &&
               !JSTypeUtils.isNullOrUndefinedType(el);
      });

      Collection<JSType> typesToIntersect = typesWithoutGenerics.isEmpty() ? rawTypes : typesWithoutGenerics;

      JSType type = intersectTypes(typesToIntersect, processingContext);
      // If no common type exists and any candidate is implicit, nothing is recorded; otherwise the
      // first filtered candidate is used, and the reporter is told only when there were at least
      // two filtered candidates to choose from.
      if (type != null) {
        result.put(parameterId, type);
      }
      else if (hasImplicitly) {
        // ignore implicit types
      }
      else if (typesWithoutGenerics.size() > 0) {
        // put first type without generic parameters
        result.put(parameterId, typesWithoutGenerics.get(0));
        // For example, strict candidates [number, string], where neither is assignable to the
        // other, record number and report the error.
        if (reporter != null && typesWithoutGenerics.size() > 1) {
          reporter.error("typescript.validation.cannot.find.best.common.type");
        }
      }
    }
  }

  /**
   * Returns true as soon as any candidate has no valuable type or a valuable type whose source is
   * not strict.
   */
  private static boolean checkImplicitFlags(@NotNull Collection<? extends JSType> types) {
    boolean hasImplicitly = false;
    for (JSType type : types) {
      final JSType valuableType = JSTypeUtils.getValuableType(type);
      if (valuableType == null || !valuableType.isSourceStrict()) {
        hasImplicitly = true;
        break;
      }
    }
    return hasImplicitly;
  }

  @Nullable
  private static JSType intersectTypes(@NotNull Collection<? extends JSType> types, @Nullable ProcessingContext context) {
    // An any candidate wins at once, without further checks.
    JSType anyType = ContainerUtil.find(types, el -> el instanceof JSAnyType);
    if (anyType != null) {
      return anyType;
    }

    ArrayList<JSType> sortedTypes = new ArrayList<>(types);

    // Literal types that allow widening are sorted to the end, so a non-widening candidate that
    // accepts all the others is preferred over them.
    ContainerUtil.sort(sortedTypes,
                       Comparator.comparing(el -> el instanceof JSLiteralType && ((JSLiteralType)el).allowWidening() ? 1 : 0));

    JSType firstNamed = null;

    for (JSType type : sortedTypes) {
      if (firstNamed == null && type instanceof JSNamedType) {
        firstNamed = type;
      }

      // Null entries cannot be the answer and are skipped, though they stay in the collection the
      // other candidates are checked against.
      if (type == null) continue;
      JSTypeSource source = type.getSource();

      // TypeScript candidates whose valuable type has a non-strict source are skipped, so they are
      // never chosen.
      if (source.isTypeScript()) {
        final JSType currentType = JSTypeUtils.getValuableType(type);
        if (!currentType.getSource().isStrict()) {
          continue;
        }
      }

      // A candidate is chosen when every other candidate in the unsorted collection is directly
      // assignable to it; with [Dog, Animal], where Dog is assignable to Animal, Animal is chosen.
      // If no candidate qualifies, null is returned.
      boolean result = true;
      for (JSType jsType : types) {
        if (jsType != type && !type.isDirectlyAssignableType(jsType, context)) {
          result = false;
          break;
        }
      }
      if (result) return type;
    }
    return null;
  }

  @NotNull
  protected final JSGenericMappings inferGenericArgumentsFromCall(@NotNull List<? extends JSType> argumentTypes,
                                                                  @NotNull final List<? extends JSType> parameterTypes,
                                                                  final int callArgumentToSkip,
                                                                  @NotNull final PsiElement resolvedFunction,
                                                                  @NotNull final Condition<? super JSType> acceptableGenericArguments,
                                                                  final boolean isContextualWithOverloads,
                                                                  @Nullable JSCallItem callItem,
                                                                  JSExpectedTypeKind expectedTypeKind) {

    // Each argument type is wrapped in a supplier that recomputes its value on every get, so
    // mapping to the overload context happens only for arguments that are actually matched.
    final List<Supplier<JSType>> argumentProviders = ContainerUtil.map(argumentTypes, type -> {
      return () -> {
        JSExpectedTypeKind inferenceDepth = expectedTypeKind.increaseInferenceDepth();
        // Past the inference depth limit the raw argument type is returned unchanged, which bounds
        // recursion through contextual typing.
        if (inferenceDepth.isInferenceDepthExceeded()) return type;
        JSType result = isContextualWithOverloads ? TypeScriptSignatureChooser.mapContextualTypeForOverload(type,
                                                                                                            resolvedFunction,
                                                                                                            callItem,
                                                                                                            expectedTypeKind) : type;
        // Psi-based typeof types are substituted completely before matching.
        return result instanceof JSPsiBasedTypeOfType ? JSTypeWithIncompleteSubstitution.substituteCompletely(result) : result;
      };
    });

    // When the depth is already exceeded, no matching is done and the mappings stay empty.
    final JSGenericMappings inferred = expectedTypeKind.isInferenceDepthExceeded() ? new JSGenericMappings() :
                                       inferGenericArgumentsFromCall(parameterTypes, argumentProviders,
                                                                     callArgumentToSkip, resolvedFunction, acceptableGenericArguments);

    // Widening is skipped in contextual overload mode; otherwise only parameters that have a
    // matching argument are considered, so with three parameters and one argument only the first
    // counts.
    final JSGenericMappings mappings = isContextualWithOverloads
                                       ? inferred
                                       : inferred.copyWithMapping(widenInferredTypes(inferred.getMapping(),
                                                                                     parameterTypes
                                                                                       .subList(0, Math.min(parameterTypes.size(),
                                                                                                            argumentTypes.size())),
                                                                                     resolvedFunction, callItem));

    return mappings;
  }

  /**
   * Widens inferred literal types of generics used at top level of the parameters,
   * unless the generic is used at top level of the return type, its constraint contains
   * literal, enum or primitive types, or it is excluded by the contextual type of the call.
   * E.g. for:
   * function f<T extends string|number>(arg: T): T {
   * return arg;
   * }
   * var a1 = f("a") <- inferred as "a", not as string
   */
  @NotNull
  public static MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> widenInferredTypes(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> inferred,
                                                                                       @NotNull List<? extends JSType> actualParameters,
                                                                                       @Nullable PsiElement resolvedFunction,
                                                                                       @Nullable JSCallItem callItem) {
    // Changes inferred in place and returns the same map, or returns it untouched when nothing
    // qualifies.
    if (inferred.isEmpty()) return inferred;
    final JSType returnType = resolvedFunction instanceof JSFunctionItem ? ((JSFunctionItem)resolvedFunction).getReturnType() : null;

    // Generics at the top level of the function's return type keep their literal types; without a
    // function item no ids are excluded this way.
    final Set<JSTypeSubstitutor.JSTypeGenericId> returnIds =
      ContainerUtil.map2Set(getTopLevelGenerics(returnType), given -> given.getGenericId());

    // A generic is widened only if it appears at the top level of some parameter, has inferred
    // candidates, is not at the top level of the return type, and its constraint contains no
    // literal, enum or primitive type.
    Set<JSTypeSubstitutor.JSTypeGenericId> toWiden =
      StreamEx.of(actualParameters)
        .map(JSGenericTypesEvaluatorBase::getTopLevelGenerics)
        .flatMap(Collection::stream)
        .map(generic -> {
          final JSTypeSubstitutor.JSTypeGenericId id = generic.getGenericId();
          if (returnIds.contains(id) || !inferred.containsKey(id)) return null;
          final JSType constraintType = generic.getConstraintType();
          if (!JSTypeUtils.containsLiteralOrEnumOrPrimitiveTypes(constraintType)) {
            return id;
          }
          return null;
        }).nonNull()
        .toSet();

    if (toWiden.isEmpty()) return inferred;
    // The context-based exclusions need an expected-type lookup, so they are computed once and
    // only when some candidate would actually change.
    Set<JSTypeSubstitutor.JSTypeGenericId> excludedFromWideningByContextType = null;

    for (JSTypeSubstitutor.JSTypeGenericId id : toWiden) {
      final Collection<JSType> types = inferred.get(id);
      List<JSType> newTypes = new ArrayList<>(types.size());
      boolean hasWiden = false;
      for (JSType type : types) {
        final JSType widen = JSTypeUtils.widenLiteralTypes(type);
        // Reference comparison detects whether widening changed the type.
        if (type != widen) {
          if (excludedFromWideningByContextType == null) {
            excludedFromWideningByContextType = calcExcludedFromWideningByContextType(callItem, returnType);
          }
          if (!excludedFromWideningByContextType.contains(id)) {
            hasWiden = true;
            type = widen;
          }
        }
        newTypes.add(type);
      }

      // The entry is replaced only if at least one candidate was widened; the new list keeps the
      // original order.
      if (hasWiden) {
        inferred.put(id, newTypes);
      }
    }

    return inferred;
  }

  @NotNull
  private static Set<JSTypeSubstitutor.JSTypeGenericId> calcExcludedFromWideningByContextType(@Nullable JSCallItem callItem,
                                                                                              @Nullable JSType returnType) {
    // Finds generics that the expected type of the call wants to keep literal; empty unless there
    // is a return type and the call item is a JSCallExpression.
    if (returnType == null) return Collections.emptySet();

    final JSCallExpression callExpression = (JSCallExpression)ObjectUtils.tryCast(callItem, JSCallExpression.class);
    if (callExpression == null) return Collections.emptySet();

    // Arrays are turned into their generic form on both sides, so T[] and Array<T> are compared
    // the same way.
    returnType = returnType instanceof JSArrayType ? ((JSArrayType)returnType).asGenericType() : returnType;
    if (!(returnType instanceof JSGenericTypeImpl)) return Collections.emptySet();

    JSGenericTypeImpl genericReturnType = (JSGenericTypeImpl)returnType;
    JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(callExpression, JSExpectedTypeKind.WIDENING);

    expectedType = expectedType instanceof JSArrayType ? ((JSArrayType)expectedType).asGenericType() : expectedType;
    if (!(expectedType instanceof JSGenericTypeImpl)) return Collections.emptySet();

    // Only applies when the expected type and the return type share the same base type.
    if (!((JSGenericTypeImpl)expectedType).getType().isEquivalentTo(genericReturnType.getType(), null)) return Collections.emptySet();

    List<JSType> arguments = genericReturnType.getArguments();
    List<JSType> arguments1 = ((JSGenericTypeImpl)expectedType).getArguments();

    HashSet<JSTypeSubstitutor.JSTypeGenericId> result = new HashSet<>();

    // Compares arguments by position up to the shorter list; with return type T[] and expected
    // type "a"[], T is excluded because "a" is a literal, so a call f("a") keeps "a".
    for (int i = 0; i < Math.min(arguments.size(), arguments1.size()); i++) {
      JSType argument = arguments.get(i);
      JSType argument1 = arguments1.get(i);

      if (argument instanceof JSGenericParameterImpl && JSTypeUtils.containsLiteralOrEnumOrPrimitiveTypes(argument1)) {
        result.add(((JSGenericParameterImpl)argument).getGenericId());
      }
    }

    return result;
  }

  @NotNull
  public final JSGenericMappings inferGenericArgumentsFromCall(@NotNull List<? extends JSType> parameterTypes,
                                                               @NotNull final List<? extends Supplier<JSType>> arguments,
                                                               final int callArgumentToSkip,
                                                               @Nullable PsiElement resolvedFunction,
                                                               @NotNull Condition<? super JSType> acceptableGenericArguments) {

    // Matches arguments against parameters in dependency order and collects candidate types per
    // generic id into a fresh JSGenericMappings.
    Set<JSTypeSubstitutor.JSTypeGenericId> generics = getGenericNames(resolvedFunction);
    Integer[] newIndices = reorderByDependencies(arguments.size(), parameterTypes, generics);
    JSGenericMappings applyingContext = new JSGenericMappings();
    // The cached processing context carries the mappings into each assignability check done by
    // matchGenericTypes.
    ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(resolvedFunction);
    for (int i = 0; i < arguments.size(); i++) {
      int j = newIndices[i];
      // j is the original argument position; the skipped argument is the one whose type is being
      // contextually evaluated.
      if (j == callArgumentToSkip) {
        continue;
      }
      // Leaves the loop at the first index, in sorted order, that has no parameter.
      if (j >= parameterTypes.size()) {
        // can not contribute to arguments resolution.
        break;
      }

      JSType paramType = parameterTypes.get(j);
      // Code-based parameter types are substituted first, so the generics they stand for can be
      // seen.
      if (paramType instanceof JSCodeBasedType) {
        paramType = paramType.substitute();
      }
      // Only parameters mentioning a generic accepted by the condition take part; the argument
      // supplier is evaluated only for those.
      if (JSTypeUtils.hasTypes(paramType, false, acceptableGenericArguments::value)) {
        JSType exprType = getArgType(arguments, j);
        boolean matchedTuples = false;

        // A rest parameter typed as a generic whose constraint is an iterable collection, as in
        // f<T extends any[]>(...args: T), gets all remaining arguments packed into a tuple; f(1,
        // "a") matches T against a tuple of the widened forms of 1 and "a".
        if (paramType instanceof JSRestTypeImpl) {
          JSType tempType = ((JSRestTypeImpl)paramType).getIterableType();
          if (tempType instanceof JSGenericParameterImpl) {
            JSType constraintType = ((JSGenericParameterImpl)tempType).getConstraintType();
            if (constraintType != null && JSTypeUtils.isIterableCollectionType(constraintType)) {
              List<JSType> types = getArgTypesForRestTuple(arguments, newIndices, i);

              JSType tupleType = JSCompositeTypeFactory.createTupleType(paramType.getSource(), types, true, -1, false);
              matchGenericTypes(applyingContext, processingContext, tupleType, tempType, acceptableGenericArguments);
              matchedTuples = true;
            }
          }
          else if (tempType instanceof JSTupleType ) {
            final List<JSType> types = getArgTypesForRestTuple(arguments, newIndices, i);
            for (int k = 0; k < types.size(); k++) {
              final JSType type = ((JSTupleType)tempType).getTypeByIndex(k);
              if (type != null) {
                matchGenericTypes(applyingContext, processingContext, types.get(k), type, acceptableGenericArguments);
              }
            }
            matchedTuples = true;
          }
        }

        if (!matchedTuples) {
          matchGenericTypes(applyingContext, processingContext, exprType, paramType, acceptableGenericArguments);
        }
        // the remaining arguments have already been matched against the rest parameter
        if (matchedTuples) break;
      }
    }
    return applyingContext;
  }

  @NotNull
  private static List<JSType> getArgTypesForRestTuple(@NotNull List<? extends Supplier<JSType>> arguments,
                                                      @NotNull Integer[] newIndices,
                                                      int i) {
    // Collects the widened types of the arguments from sorted position i to the end, reading each
    // through its original index.
    final List<JSType> types = new ArrayList<>();
    for (int k = i; k < arguments.size(); k++) {
      types.add(JSTypeUtils.widenLiteralTypes(getArgType(arguments, newIndices[k])));
    }
    return types;
  }

  @Nullable
  private static JSType getArgType(@NotNull List<? extends Supplier<JSType>> arguments, int index) {
    // Calls the supplier, so the argument type is computed here; TypeScript types with a source
    // element are passed to TypeScriptGenericTypesEvaluator.getExplicitTypeOrAny.
    JSType exprType = arguments.get(index).get();
    if (exprType != null && exprType.isTypeScript()) {
      final PsiElement sourceElement = exprType.getSource().getSourceElement();
      if (sourceElement != null) {
        return TypeScriptGenericTypesEvaluator.getExplicitTypeOrAny(sourceElement, exprType);
      }
    }
    return exprType;
  }

  @NotNull
  public static JSTypeSubstitutor findAndIntersectGenericsTypeValues(@Nullable JSType exprType,
                                                                    @Nullable JSType paramType,
                                                                    @Nullable PsiElement context) {

    // Returns the empty substitutor when either type is null or no generic was bound; errors are
    // not reported.
    MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> generics = findGenericsTypeValues(exprType, paramType, context);

    if (!generics.isEmpty()) {
      return intersectGenerics(generics, context, null);
    }
    return JSTypeSubstitutor.EMPTY;
  }

  protected static MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> findGenericsTypeValues(@Nullable JSType exprType, @Nullable JSType paramType,
                                                                                             @Nullable PsiElement context) {
    // Every generic in paramType is accepted here, with no condition applied.
    if (exprType != null && paramType != null) {
      JSGenericMappings applyingContext = new JSGenericMappings();
      matchGenericTypes(applyingContext, JSTypeComparingContextService.getProcessingContextWithCache(context), exprType, paramType);
      return applyingContext.getMapping();
    }
    return MultiMap.empty();
  }


  @Deprecated
  public static void matchGenericTypes(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> mapping,
                                       @NotNull ProcessingContext processingContext,
                                       @Nullable JSType exprType,
                                       @NotNull JSType paramType) {
    // Afterwards widening runs on the passed map with paramType as the only parameter and no
    // function or call, so no return-type or context exclusions apply.
    matchGenericTypes(new JSGenericMappings(mapping), processingContext, exprType, paramType, Conditions.alwaysTrue());
    widenInferredTypes(mapping, Collections.singletonList(paramType), null, null);
  }

  public static void matchGenericTypes(@NotNull JSGenericMappings applyingContext,
                                       @NotNull ProcessingContext processingContext,
                                       @Nullable JSType exprType,
                                       @NotNull JSType paramType) {
    // Accepts every generic parameter in paramType.
    matchGenericTypes(applyingContext, processingContext, exprType, paramType, Conditions.alwaysTrue());
  }

  public static void matchGenericTypes(@NotNull JSGenericMappings applyingContext,
                                       @NotNull ProcessingContext processingContext,
                                       @Nullable JSType exprType,
                                       @NotNull JSType paramType,
                                       @NotNull final Condition<? super JSType> acceptableGenericArguments) {
    // Each acceptable generic parameter is copied with its applying flag set, which marks it as a
    // slot to record; the others are left as they are.
    JSType toCheck = paramType.transformTypeHierarchy(given -> {

      if (!(given instanceof JSGenericParameterImpl)) {
        return given;
      }
      JSGenericParameterImpl genericParameter = (JSGenericParameterImpl)given;
      if (!acceptableGenericArguments.value(genericParameter)) {
        return genericParameter;
      }

      return genericParameter.copyWithSourceAndApplying(genericParameter.getSource(), true);
    });
    // The transform returning the same instance is taken to mean that no acceptable generic
    // occurs, so there is nothing to record.
    if (paramType == toCheck) {
      // no any arguments to eval
      return;
    }
    //process only typed arrow functions
    if (isUntypedArrowFunction(exprType)) return;

    // The mappings are placed on the shared context only for the length of this assignability
    // check, which records bindings into them, and removed afterwards so later checks using the
    // same cached context do not write here.
    processingContext.put(ourGenericArgumentsMapKey, applyingContext);
    // A spread argument is matched by its component type.
    toCheck.isDirectlyAssignableType(exprType instanceof JSSpreadType ? ((JSSpreadType)exprType).getComponentType() : exprType,
                                     processingContext);
    processingContext.put(ourGenericArgumentsMapKey, null);
  }

  private static boolean isUntypedArrowFunction(JSType type) {
    // True for a function type whose parameters and return type are all missing or any; a function
    // type with no parameters qualifies when its return type does.
    return type instanceof JSFunctionType &&
           ((JSFunctionType)type).getParameters().stream().allMatch(p -> isAnyOrNull(p.getInferredType())) &&
           isAnyOrNull(((JSFunctionType)type).getReturnType());
  }

  private static boolean isAnyOrNull(final JSType type1) {
    // The type is expanded and optimized before the any check, so aliases that resolve to any
    // count as any.
    return type1 == null || JSTypeUtils.isAnyType(TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type1));
  }

  @NotNull
  private static List<JSGenericParameterImpl> getTopLevelGenerics(@Nullable JSType paramType) {
    // Collects every generic parameter that processExpandedType reaches in paramType, without
    // stopping early.
    List<JSGenericParameterImpl> topLevelGenerics = new SmartList<>();
    JSTypeUtils.processExpandedType(given -> {
      if (given instanceof JSGenericParameterImpl) {
        topLevelGenerics.add((JSGenericParameterImpl)given);
      }
      return true;
    }, paramType);
    return topLevelGenerics;
  }

  @NotNull
  private static JSType evaluateJSGenericsFromQualifier(@NotNull JSType type, @NotNull JSExpression qualifier) {
    // The qualifier's type is resolved only when the supplier is called.
    return evaluateJSGenericsFromQualifier(type, () -> JSResolveUtil.getElementJSType(qualifier));
  }

  @NotNull
  protected static JSType evaluateJSGenericsFromQualifier(@NotNull JSType type, @NotNull Supplier<JSType> qualifierTypeSupplier) {
    // TypeScript types are returned unchanged; this path handles only JavaScript generic names.
    if (type.getSource().isTypeScript()) return type;

    PsiElement sourceElement = type.getSource().getSourceElement();
    List<String> javaScriptGenericParameters = null;
    JSQualifiedName qualifiedName = null;

    PsiElement namespaceElement = sourceElement;
    // A doc comment is replaced by its associated element, and a parameter by its declaring
    // function, so the namespace comes from a declaring element.
    if (namespaceElement instanceof JSDocComment) {
      namespaceElement = JSStubBasedPsiTreeUtil.findAssociatedElement((JSDocComment)namespaceElement);
    }
    if (namespaceElement instanceof JSParameter) namespaceElement = ((JSParameter)namespaceElement).getDeclaringFunction();
    if (namespaceElement instanceof JSPsiElementBase && namespaceElement.isValid()) {
      qualifiedName = ((JSPsiElementBase)namespaceElement).getNamespace();
      final PsiFile file = namespaceElement.getContainingFile();

      // Walks the namespace outward until the index knows generic parameters for it; namespace
      // a.b.C is tried as a.b.C, then a.b, then a.
      while (qualifiedName != null) {
        javaScriptGenericParameters = JSGenericsIndex.findGenericParameters(qualifiedName.getQualifiedName(), file);
        if (javaScriptGenericParameters != null) {
          break;
        }
        qualifiedName = qualifiedName.getParent();
      }

      // When names are found, qualifiedName is left non-null at the namespace that declares them,
      // which the hierarchy lookup below relies on.
      if (javaScriptGenericParameters != null) {
        type = convertNamedTypesToGenericParameters(type, javaScriptGenericParameters);
      }
    }

    // The qualifier is resolved only if the rewritten type has a foreign generic parameter; its
    // undecorated type then supplies the arguments for that namespace.
    if (JSTypeUtils.hasForeignGenericParameter(type) && javaScriptGenericParameters != null) {
      final JSType qualifierType = qualifierTypeSupplier.get();

      if (qualifierType != null) {
        final JSType intermediateType = JSTypeUtils.unwrapDecorations(qualifierType);
        final JSTypeSubstitutor typeArguments = findTypeArgumentsForClassInHierarchy(intermediateType, qualifiedName, sourceElement);
        return JSTypeUtils.applyGenericArguments(type, typeArguments);
      }
    }

    return type;
  }

  @NotNull
  private static JSType convertNamedTypesToGenericParameters(@NotNull JSType type,
                                                             @NotNull final List<String> javaScriptGenericParameters) {
    // Only JSTypeImpl parts whose text equals one of the names change; with names [K, V], a type
    // named V becomes a generic parameter V with the same source.
    type = JSTypeUtils.applyCompositeMapping(type, given -> {
      if (given instanceof JSTypeImpl) {
        final String text = given.getTypeText();
        if (javaScriptGenericParameters.contains(text)) {
          return new JSGenericParameterImpl(text, given.getSource());
        }
      }

      return given;
    });

    return type;
  }

  @NotNull
  public static JSTypeSubstitutor findTypeArgumentsForClassInHierarchy(@NotNull JSType genericType,
                                                                       @NotNull JSQualifiedName parentClassNamespace,
                                                                       @NotNull final PsiElement scopeElement) {
    // Without a qualified name for genericType, no arguments can be found.
    String qName = JSTypeUtils.getQualifiedNameMatchingType(genericType, true);
    if (qName == null) {
      return JSTypeSubstitutor.EMPTY;
    }

    String parentClassName = parentClassNamespace.getQualifiedName();
    // When the qualifier's class is itself the declaring class, names and type arguments are
    // paired by position; names [K, V] and Pair<string, number> give K = string and V = number.
    if (parentClassName.equals(qName)) {
      List<String> genericParameters = JSGenericsIndex.findGenericParameters(parentClassName, scopeElement.getContainingFile());
      if (genericParameters == null) {
        return JSTypeSubstitutor.EMPTY;
      }

      List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
      if (arguments == null) return JSTypeSubstitutor.EMPTY;

      JSTypeSubstitutor typeArguments = new JSTypeSubstitutor();
      for (int i = 0; i < genericParameters.size() && i < arguments.size(); i++) {
        typeArguments.putForJSGenerics(genericParameters.get(i), arguments.get(i));
      }
      return typeArguments;
    }

    // Otherwise the qualifier class's own arguments are taken and carried up its hierarchy to the
    // declaring class.
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(scopeElement);
    JSTypeSubstitutor typeArguments = getTypeArgumentsMap(genericType, scope);
    return applyTypeSubstitutorUpToParentClass(qName, parentClassName, scopeElement, typeArguments);
  }

  @NotNull
  public static JSTypeSubstitutor applyTypeSubstitutorUpToParentClass(@NotNull String qName,
                                                                      @NotNull String parentClassName,
                                                                      @NotNull PsiElement scopeElement,
                                                                      @NotNull JSTypeSubstitutor typeArguments) {
    // need to identify classes in hierarchy from child to parent
    // to allow substitute arguments from parent to the last child classes.
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(scopeElement);
    // The hierarchy tree is rooted at qName and searched for parentClassName.
    final TreeItem<String> root = JSTypeEvaluateManager.buildSuperClassesHierarchy(qName, scope);
    TreeItem<String> parentClass = JSTypeEvaluateManager.findSuperClass(root, parentClassName);
    List<String> pathToSuperClass = new ArrayList<>();
    // Walking parent links from the found class towards the root, each name is inserted at the
    // front, so the path runs from the nearest superclass to parentClassName; for C extends B
    // extends A it is [B, A]. If the class is not found, the path is empty and typeArguments come
    // back unchanged.
    while (parentClass != null && parentClass != root) {
      pathToSuperClass.add(0, parentClass.getData());
      parentClass = parentClass.getParent();
    }

    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(scopeElement, true);
    for (String superClass : pathToSuperClass) {
      JSType type = JSTypeUtils.createType(superClass, typeSource);
      if (type == null) {
        return JSTypeSubstitutor.EMPTY;
      }

      // need to resolve arguments in super class before process next parent class
      type = JSTypeUtils.applyGenericArguments(type, typeArguments);
      // The arguments of each step, once substituted, become the input for the next step.
      typeArguments = getTypeArgumentsMap(type, scope);
    }

    return typeArguments;
  }

  @NotNull
  private static JSTypeSubstitutor getTypeArgumentsMap(@NotNull JSType genericType, @NotNull GlobalSearchScope scope) {
    // Pairs the index's generic names for the type's class with its type arguments by position; no
    // name or no arguments gives the empty substitutor, and names unknown to the index give an
    // empty new substitutor.
    String qName = JSTypeUtils.getQualifiedNameMatchingType(genericType, true);
    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
    if (qName == null || arguments == null) {
      return JSTypeSubstitutor.EMPTY;
    }

    JSTypeSubstitutor typeArguments = new JSTypeSubstitutor();
    List<String> genericParameters = JSGenericsIndex.findGenericParameters(qName, scope);
    if (genericParameters == null) {
      return typeArguments;
    }
    for (int i = 0; i < genericParameters.size() && i < arguments.size(); i++) {
      typeArguments.putForJSGenerics(genericParameters.get(i), arguments.get(i));
    }
    return typeArguments;
  }
}

/*
 * Infers what each generic type parameter of a called function or class stands for at a call site,
 * and gathers the result into a JSTypeSubstitutor. inferGenericTypesForCall seeds type-parameter
 * defaults, then doInferParameters does two things: it matches each argument type against its
 * parameter type through inferGenericArgumentsFromCall and matchGenericTypes, and it matches the
 * expected type of the call against the return type. Matching stores a JSGenericMappings in a
 * cached ProcessingContext under ourGenericArgumentsMapKey for the length of one assignability
 * check, and clears it afterwards. The collected candidates are widened, then reduced to one type
 * per generic by intersectGenerics. A separate path, evaluateJSGenericsFromQualifier, resolves
 * JavaScript generics known to JSGenericsIndex from the qualifier's type by walking the superclass
 * chain.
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
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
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
 * Keeps no instance state. The instance methods are entry points for call inference, return-type
 * matching and qualifier remapping, and they delegate to the static helpers below, which other
 * code can also call directly.
 */
public abstract class JSGenericTypesEvaluatorBase implements JSGenericTypesEvaluator {

  @NotNull
  public static JSTypeSubstitutor getTypeSubstitutorForExplicitThisParameterType(@NotNull Getter<? extends JSType> qualifierType,
                                                                                 @Nullable PsiElement resolvedFunction) {
    // Only a TypeScript function can declare an explicit this type. The qualifier getter is called
    // only when that declared type holds generics that belong to an outer scope, so the
    // qualifier's type is never evaluated otherwise.
    if (!(resolvedFunction instanceof TypeScriptFunction)) return JSTypeSubstitutor.EMPTY;
    JSType definedType = ((TypeScriptFunction)resolvedFunction).getExplicitThisType();
    return JSTypeUtils.hasForeignGenericParameter(definedType) ?
           findAndIntersectGenericsTypeValues(qualifierType.get(), definedType, resolvedFunction) :
           JSTypeSubstitutor.EMPTY;
  }

  @NotNull
  protected Function.Mono<JSType> getJSQualifierGenericsRemapper(@Nullable final JSExpression methodExpression) {
    // For a call such as a.m(x), the returned function rewrites a type using generics resolved
    // from a's type. A call with no qualifier, or any other expression, gets the identity
    // function. The qualifier's type is evaluated inside the lambda, so only when the function is
    // applied.
    if ((methodExpression instanceof JSReferenceExpression)) {
      JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
      if (qualifier != null) {
        return type -> evaluateJSGenericsFromQualifier(type, qualifier);
      }
    }
    return Functions.id();
  }

  @NotNull
  protected static JSTypeSubstitutor getDefaultTypeSubstitutor(@NotNull PsiElement typeParametersOwner, @NotNull final JSCallItem callItem) {
    // When the call spells out its type arguments, defaults are not wanted, because those explicit
    // arguments decide the type parameters.
    if (JSTypeUtils.hasTypeArguments(callItem)) {
      return JSTypeSubstitutor.EMPTY;
    }
    return getSubstitutorForDefaultParameters(typeParametersOwner);
  }

  @NotNull
  public static JSTypeSubstitutor getSubstitutorForDefaultParameters(@NotNull PsiElement typeParametersOwner) {
    // Maps each named type parameter to its default, else its constraint, else the TypeScript
    // unknown type; for example class Box<T = string> yields T→string.
    if (!(typeParametersOwner instanceof TypeScriptTypeParameterListOwner)) {
      return JSTypeSubstitutor.EMPTY;
    }

    TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(typeParametersOwner);
    // A constructor declares no type parameters of its own, so it borrows those of its containing
    // class; an interface is skipped and gives EMPTY.
    if (parameters.length == 0) {
      if (typeParametersOwner instanceof JSFunction && ((JSFunction)typeParametersOwner).isConstructor()) {
        JSClass clazz = JSUtils.getMemberContainingClass(typeParametersOwner);
        if (clazz != null && !clazz.isInterface()) return getSubstitutorForDefaultParameters(clazz);
      }
      return JSTypeSubstitutor.EMPTY;
    }
    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();

    for (TypeScriptTypeParameter parameter : parameters) {
      String name = parameter.getName();
      // Unnamed parameters are skipped, although the key used is the generic id rather than the
      // name.
      if (name != null) {
        JSType type;
        JSTypeSubstitutor.JSTypeGenericId id = parameter.getGenericId();
        type = getTypeParameterDefaultType(parameter);
        substitutor.put(id, type);
      }
    }
    return substitutor;
  }

  @NotNull
  protected static Set<JSTypeSubstitutor.JSTypeGenericId> getGenericNames(@Nullable PsiElement resolvedFunction) {
    if (resolvedFunction instanceof TypeScriptTypeParameterListOwner) {
      TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(resolvedFunction);

      return Arrays.stream(parameters).map(p -> p.getGenericId()).collect(Collectors.toSet());
    }
    else {
      return Collections.emptySet();
    }
  }

  protected static void addGenericDependencyFromType(@NotNull final Set<JSTypeSubstitutor.JSTypeGenericId> generics,
                                                     @NotNull final MultiMap<Integer, JSTypeSubstitutor.JSTypeGenericId> results,
                                                     final int ownName,
                                                     @Nullable JSType type) {
    if (type == null) return;
    type.accept(new JSRecursiveTypeVisitor() {
      @Override
      public void visitJSType(@NotNull JSType type) {
        if (type instanceof JSGenericParameterImpl && generics.contains(((JSGenericParameterImpl)type).getGenericId())) {
          results.putValue(ownName, ((JSGenericParameterImpl)type).getGenericId());
        }
      }
    });
  }

  @NotNull
  protected static Integer[] reorderByDependencies(int argumentsLength,
                                                   @NotNull List<? extends JSType> parameterTypes,
                                                   @NotNull final Set<JSTypeSubstitutor.JSTypeGenericId> generics) {
    Integer[] result = new Integer[argumentsLength];

    MultiMap<Integer, JSTypeSubstitutor.JSTypeGenericId> results = new MultiMap<>();

    for (int i = 0; i < argumentsLength; i++) {
      result[i] = i;
      if (i < parameterTypes.size()) {
        addGenericDependencyFromType(generics, results, i, parameterTypes.get(i));
      }
    }

    Arrays.sort(
      result,
      (r1, r2) -> {
        Collection<JSTypeSubstitutor.JSTypeGenericId> all1 = results.get(r1);
        Collection<JSTypeSubstitutor.JSTypeGenericId> all2 = results.get(r2);
        // A result of 0 is returned only when both lookups give the same collection object.
        // Otherwise r1 sorts before r2 if it shares any generic with r2, and after it if not.
        if (all1 == all2) {
          return 0;
        }
        else {
          return all1.stream().anyMatch(i1 -> all2.contains(i1)) ? -1 : 1;
        }
      }
    );
    return result;
  }

  @NotNull
  protected static JSType getTypeParameterDefaultType(@NotNull TypeScriptTypeParameter parameter) {
    TypeScriptType defaultType = parameter.getDefault();
    if (defaultType == null) defaultType = parameter.getTypeConstraint();
    JSType type = defaultType == null ? JSUnknownType.TS_INSTANCE : defaultType.getJSType();
    return type;
  }

  @Contract("null->false")
  protected static boolean canHaveGenericParameters(@Nullable JSType type) {
    if (type == null) return false;

    return !(type instanceof JSUtilType) || (type instanceof JSArrayType) || (type instanceof JSFunctionType);
  }

  @NotNull
  protected JSTypeSubstitutor inferGenericTypesForCall(@NotNull PsiElement resolvedFunction,
                                                       @NotNull JSCallItem callItem,
                                                       @NotNull GenericEvaluationContext context,
                                                       @NotNull Collection<JSTypeSubstitutor.JSTypeGenericId> explicitArguments) {
    JSTypeSubstitutor result = new JSTypeSubstitutor();

    if (context.paramToSkip == -1) {
      result.putAll(getDefaultTypeSubstitutor(resolvedFunction, callItem));
    }

    // A new expression is excluded here because its type parameters may belong to the class rather
    // than to the constructor that was resolved.
    if (resolvedFunction instanceof TypeScriptTypeParameterListOwner && !callItem.isNewExpression()) {
      Set<JSTypeSubstitutor.JSTypeGenericId> names = getGenericNames(resolvedFunction);
      if (explicitArguments.containsAll(names)) {
        return result;
      }
    }

    // A class reached by new has no parameter list of its own. It gets an empty parameter-type
    // list, so argument matching binds nothing, and only return-type inference through the class
    // type applies.
    if (resolvedFunction instanceof JSFunctionItem || callItem.isNewExpression() && resolvedFunction instanceof JSClass) {
      // A skipped parameter signals contextual typing with overloads; argument types are then
      // fetched in that mode and are not widened later.
      boolean isContextualWithOverloads = context.paramToSkip != -1;
      List<JSType> argumentTypes = callItem.getArgumentTypes(isContextualWithOverloads);
      int length = argumentTypes.size();
      List<JSType> parameterTypes =
        resolvedFunction instanceof JSFunctionItem ? getParameterTypesForInference(((JSFunctionItem)resolvedFunction).getParameters(), length)
                                                   : Collections.emptyList();

      Condition<JSType> condition = getExcludeExplicitArgumentsCondition(explicitArguments);
      doInferParameters(resolvedFunction, callItem, context, result, argumentTypes, parameterTypes, condition);
    }
    else if (resolvedFunction instanceof JSTypeInfoOwner) {
      // For a variable or property holding a function type, the parameter types come from the
      // expanded function type's parameters rather than from a declaration.
      JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(((JSTypeInfoOwner)resolvedFunction).getJSType());

      if (type instanceof JSFunctionType) {
        List<JSType> argumentTypes = callItem.getArgumentTypes(context.paramToSkip != -1);
        List<JSType> parameterTypes = ContainerUtil.map(((JSFunctionType)type).getParameters(),
                                                        (parameter) -> ((JSParameterTypeDecorator)parameter).getInferredType());
        final Condition<JSType> condition = getExcludeExplicitArgumentsCondition(explicitArguments);
        doInferParameters(resolvedFunction, callItem, context, result, argumentTypes, parameterTypes, condition);
      }
    }

    return result;
  }

  private void doInferParameters(@NotNull PsiElement resolvedFunction,
                                 @NotNull JSCallItem callItem,
                                 @NotNull GenericEvaluationContext context,
                                 @NotNull JSTypeSubstitutor result,
                                 @NotNull List<JSType> argumentTypes,
                                 @NotNull List<JSType> parameterTypes,
                                 @NotNull Condition<JSType> condition) {
    // The inference depth is increased once for this call, so recursion through expected types and
    // contextual arguments eventually stops.
    final JSGenericMappings genericArguments = inferGenericArgumentsFromCall(
      argumentTypes,
      parameterTypes,
      context.paramToSkip,
      resolvedFunction,
      condition,
      context.paramToSkip != -1,
      callItem,
      context.expectedTypeKind.increaseInferenceDepth()
    );

    final MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> mapping = genericArguments.getMapping();

    // The return type may bind only the generics that the arguments did not bind. The extra
    // condition rejects any generic already present in the argument mapping.
    result.putAll(
      getTypeSubstitutorForReturnType(
        resolvedFunction,
        callItem,
        Conditions.and(condition, type -> {
          if (type instanceof JSGenericParameterImpl) return !mapping.containsKey(((JSGenericParameterImpl)type).getGenericId());
          return true;
        }),
        context.expectedTypeKind.increaseInferenceDepth()
      )
    );
    // The values inferred from arguments are added last, after the return-type values.
    result.putAll(intersectGenericsForCall(genericArguments, resolvedFunction, context.reporter));
  }

  @NotNull
  public static Condition<JSType> getExcludeExplicitArgumentsCondition(@NotNull final Collection<JSTypeSubstitutor.JSTypeGenericId> explicitArguments) {
    // Accepts only generic parameters that were not given explicitly; every non-generic type is
    // rejected.
    return type -> type instanceof JSGenericParameterImpl && !explicitArguments.contains(((JSGenericParameterImpl)type).getGenericId());
  }

  @NotNull
  protected JSTypeSubstitutor getTypeSubstitutorForReturnType(@NotNull PsiElement resolvedFunction,
                                                              @NotNull JSCallItem callItem,
                                                              @NotNull Condition<? super JSType> condition, JSExpectedTypeKind expectedTypeKind) {
    // A return type is taken only from a JSFunction with a written return type, and only when the
    // call item is itself an expression whose expected type can be looked up.
    JSType returnType = null;
    if (resolvedFunction instanceof JSFunction && callItem instanceof JSExpression) {
      final JSFunction function = (JSFunction)resolvedFunction;
      final PsiElement typeElement = function.getReturnTypeElement();
      if (typeElement != null) returnType = function.getReturnType();
    }

    // For new C() with no type arguments on a generic class, the return type becomes C with its
    // own type parameters left open. With class Box<T> and an expected type Box<string>, matching
    // then binds T→string.
    if ((resolvedFunction instanceof JSFunction && ((JSFunction)resolvedFunction).isConstructor() || resolvedFunction instanceof JSClass) &&
        callItem.isNewExpression() &&
        callItem.getTypeArguments().length == 0
      ) {
      JSClass jsClass = (JSClass) ObjectUtils.coalesce(ObjectUtils.tryCast(resolvedFunction, JSClass.class), JSResolveUtil.getClassOfContext(resolvedFunction));

      if (jsClass instanceof TypeScriptTypeParameterListOwner &&
          ((TypeScriptTypeParameterListOwner)jsClass).getTypeParameters().length > 0) {
        returnType = JSTypeUtils.createNotSubstitutedGenericType((TypeScriptTypeParameterListOwner)jsClass, jsClass.getJSType());
      }
    }

    // Only a return type that contains an acceptable generic is matched against the expected type
    // of the call.
    if (JSTypeUtils.hasTypes(returnType, false, condition)) {
      JSType expectedType =
        callItem instanceof JSExpression
        ? JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)callItem, expectedTypeKind.increaseInferenceDepth())
        : null;
      return findAndIntersectGenericsTypeValues(expectedType, returnType, resolvedFunction);
    }
    return JSTypeSubstitutor.EMPTY;
  }

  @NotNull
  private static List<JSType> getParameterTypesForInference(@NotNull JSParameterItem[] parameters, int argumentsLength) {
    List<JSType> parameterTypes = new SmartList<>();
    JSType restParameterType = null;

    for (JSParameterItem parameter : parameters) {
      JSType parameterType = parameter.getSimpleType();
      parameterTypes.add(parameterType);

      if (parameter.isRest()) {
        restParameterType = parameterType;
      }
    }

    // Without a rest parameter, extra arguments get no entry, and the inference loop stops when it
    // reaches them.
    if (restParameterType != null && argumentsLength > parameterTypes.size()) {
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
    final JSTypeSubstitutor result = intersectGenerics(mapping, context, reporter);

    for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : mapping.entrySet()) {
      JSTypeSubstitutor.JSTypeGenericId key = entry.getKey();
      if (!result.containsId(key)) continue;

      Collection<JSType> types = entry.getValue();
      // When every candidate for a generic is a literal type, the union of the literals replaces
      // the single intersected type. For example, candidates 1 and 2 give 1 | 2.
      if (types != null && types.stream().allMatch(t -> (t instanceof JSLiteralType))) {
        result.put(
          key,
          JSCompositeTypeFactory.createUnionType(JSTypeSourceFactory.createTypeSource(context, true), new ArrayList<>(types))
        );
      }
    }

    // The deep mapping is resolved without a reporter, so conflicts found there raise no
    // validation error. Its substitution is applied inside each shallow value.
    final JSTypeSubstitutor deepSubstitutor = intersectGenerics(applyingContext.getDeepMapping(), context, null);

    for (JSTypeSubstitutor.JSTypeGenericId key : result.keys()) {
      result.put(key, JSTypeUtils.applyGenericArguments(result.get(key), deepSubstitutor));
    }

    return result;
  }

  @NotNull
  protected static JSTypeSubstitutor intersectGenerics(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId,JSType> map,
                                                              @Nullable PsiElement context,
                                                              @Nullable GenericErrorReporter reporter) {
    final JSTypeSubstitutor result = new JSTypeSubstitutor();
    // One cached processing context is built per call from the context element and shared by every
    // assignability check below; a null context gives a null processing context.
    ProcessingContext processingContext =
      context == null
      ? null
      : JSTypeComparingContextService.getProcessingContextWithCache(context);
    for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : map.entrySet()) {
      Collection<JSType> rawTypes = entry.getValue();
      // Every key in the map must carry at least one candidate type.
      assert rawTypes.size() > 0;

      JSTypeSubstitutor.JSTypeGenericId parameterName = entry.getKey();
      addTypesForParameter(rawTypes, parameterName, result, processingContext, reporter);
    }
    return result;
  }

  /**
   * Chooses the type for one generic from its candidates. A single candidate is used as it is.
   * With several candidates, generic parameters, nulls, null and undefined types are set aside,
   * unless that would leave nothing. A candidate that accepts all the others is then chosen. If
   * none does, the first filtered candidate is chosen, unless some candidate is implicit.
   */
  private static void addTypesForParameter(@NotNull Collection<JSType> rawTypes,
                                           @NotNull JSTypeSubstitutor.JSTypeGenericId parameterId,
                                           @NotNull JSTypeSubstitutor result,
                                           @Nullable ProcessingContext processingContext,
                                           @Nullable GenericErrorReporter reporter) {
    if (rawTypes.size() == 0) return;
    if (rawTypes.size() == 1) {
      result.put(parameterId, ContainerUtil.getFirstItem(rawTypes));
      return;
    }

    // The implicit check looks at all raw candidates, including those filtered out below.
    boolean hasImplicitly = checkImplicitFlags(rawTypes);

    List<JSType> typesWithoutGenerics = ContainerUtil.filter(
      rawTypes,
      type -> !(type instanceof JSGenericParameterImpl) && type != null && !JSTypeUtils.isNullOrUndefinedType(type)
    );

    Collection<JSType> typesToIntersect = typesWithoutGenerics.isEmpty() ? rawTypes : typesWithoutGenerics;
    JSType type = intersectTypes(typesToIntersect, processingContext);
    if (type != null) {
      result.put(parameterId, type);
      return;
    }

    // With no common type and a non-strict candidate present, the generic is left unbound instead
    // of guessing.
    if (hasImplicitly) return;

    if (typesWithoutGenerics.size() > 0) {
      // If, for example, string and number both come from strict sources and neither accepts the
      // other, string, the first one, is chosen and an error is reported.
      result.put(parameterId, typesWithoutGenerics.get(0));
      if (reporter != null) {
        if (typesWithoutGenerics.size() > 1) reporter.error("typescript.validation.cannot.find.best.common.type");
      }
    }
  }

  /**
   * Returns true as soon as a candidate's valuable type is missing or does not come from a strict
   * source.
   */
  private static boolean checkImplicitFlags(@NotNull Collection<? extends JSType> types) {
    boolean hasImplicitly = false;
    for (JSType type : types) {
      JSType valuableType = JSTypeUtils.getValuableType(type);
      if (valuableType == null || !valuableType.isSourceStrict()) {
        hasImplicitly = true;
        break;
      }
    }
    return hasImplicitly;
  }

  @Nullable
  private static JSType intersectTypes(@NotNull Collection<? extends JSType> types, @Nullable ProcessingContext context) {
    JSType anyType = ContainerUtil.find(
      types,
      el -> el instanceof JSAnyType
    );
    if (anyType != null) return anyType;

    ArrayList<JSType> sortedTypes = new ArrayList<>(types);
    // Literals that allow widening are moved to the end. A wider type is tried first: with
    // candidates "a" and string, string is tried before "a" and wins if it accepts "a".
    ContainerUtil.sort(
      sortedTypes,
      Comparator.comparing(
        el -> el instanceof JSLiteralType && ((JSLiteralType)el).allowWidening() ? 1 : 0
      )
    );
    JSType firstNamed = null;
    for (JSType type : sortedTypes) {
      if (firstNamed == null && type instanceof JSNamedType) firstNamed = type;
      if (type == null) continue;
      JSTypeSource source = type.getSource();
      // A candidate from TypeScript whose valuable type is not strict cannot be the winner, but it
      // is still compared against the winner.
      if (source.isTypeScript()) {
        JSType currentType = JSTypeUtils.getValuableType(type);
        if (!currentType.getSource().isStrict()) continue;
      }

      boolean result = true;
      for (JSType jsType : types) {
        // The comparison is by identity, so a candidate is not compared against itself, but a
        // second equal object would be.
        if (jsType == type) continue;

        if (!type.isDirectlyAssignableType(jsType, context)) {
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
                                                                  @NotNull List<? extends JSType> parameterTypes,
                                                                  int callArgumentToSkip,
                                                                  @NotNull PsiElement resolvedFunction,
                                                                  @NotNull Condition<? super JSType> acceptableGenericArguments,
                                                                  boolean isContextualWithOverloads,
                                                                  @Nullable JSCallItem callItem, JSExpectedTypeKind expectedTypeKind) {
    // Argument types are wrapped in suppliers, so the contextual overload mapping runs only for
    // arguments that the matching loop actually reaches.
    List<Supplier<JSType>> argumentProviders = ContainerUtil.map(argumentTypes, argumentType -> () -> {
      // If the next level of inference would exceed the depth limit, the argument type is used
      // unchanged, which ends the recursion.
      if (expectedTypeKind.increaseInferenceDepth().isInferenceDepthExceeded()) {
        return argumentType;
      }
      JSType result = isContextualWithOverloads
                      ? TypeScriptSignatureChooser.mapContextualTypeForOverload(
                        argumentType,
                        resolvedFunction,
                        callItem,
                        expectedTypeKind
                      )
                      : argumentType;
      // A psi-based typeof type is substituted completely, so that matching compares a concrete
      // type.
      return result instanceof JSPsiBasedTypeOfType ? JSTypeWithIncompleteSubstitution.substituteCompletely(result) : result;
    });
    // If the depth limit is already exceeded, nothing is inferred and the mappings stay empty.
    JSGenericMappings inferred = expectedTypeKind.isInferenceDepthExceeded()
                                 ? new JSGenericMappings()
                                 : inferGenericArgumentsFromCall(parameterTypes,
                                                                 argumentProviders,
                                                                 callArgumentToSkip,
                                                                 resolvedFunction,
                                                                 acceptableGenericArguments);

    // Contextual inference with overloads keeps literal types. Otherwise widening looks only at
    // the parameters that have a matching argument, the first min(parameters, arguments) of them.
    JSGenericMappings mappings =
      isContextualWithOverloads
      ? inferred
      : inferred.copyWithMapping(widenInferredTypes(inferred.getMapping(),
                                                    parameterTypes.subList(0, Math.min(parameterTypes.size(), argumentTypes.size())),
                                                    resolvedFunction,
                                                    callItem));

    return mappings;
  }

  @NotNull
  public static MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> widenInferredTypes(
    @NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> inferred,
    @NotNull List<? extends JSType> actualParameters,
    @Nullable PsiElement resolvedFunction,
    @Nullable JSCallItem callItem) {

    if (inferred.isEmpty()) {
      return inferred;
    }

    JSType returnType = resolvedFunction instanceof JSFunctionItem ? ((JSFunctionItem)resolvedFunction).getReturnType() : null;
    Set<JSTypeSubstitutor.JSTypeGenericId> returnIds = ContainerUtil.map2Set(
      getTopLevelGenerics(returnType),
      generic -> ((JSGenericParameterImpl)generic).getGenericId()
    );

    Set<JSTypeSubstitutor.JSTypeGenericId> toWiden = StreamEx.of(actualParameters)
      .map(JSGenericTypesEvaluatorBase::getTopLevelGenerics)
      .flatMap(Collection::stream)
      .map(generic -> {
        JSTypeSubstitutor.JSTypeGenericId id = generic.getGenericId();
        if (returnIds.contains(id) || !inferred.containsKey(id)) return null;
        JSType constraintType = generic.getConstraintType();
        return JSTypeUtils.containsLiteralOrEnumOrPrimitiveTypes(constraintType) ? null : id;
      })
      .nonNull()
      .toSet();

    if (toWiden.isEmpty()) {
      return inferred;
    }

    // The set of generics excluded by the context type is computed lazily, only once a widening
    // would actually change a type.
    Set<JSTypeSubstitutor.JSTypeGenericId> excludedFromWideningByContextType = null;

    for (JSTypeSubstitutor.JSTypeGenericId id : toWiden) {

      Collection<JSType> types = inferred.get(id);
      List<JSType> newTypes = new ArrayList<>(types.size());
      boolean hasWiden = false;
      for (JSType type : types) {
        JSType widen = JSTypeUtils.widenLiteralTypes(type);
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

      // The generic's entry is replaced only if some value actually changed; otherwise the
      // original collection stays.
      if (!hasWiden) continue;

      inferred.put(id, newTypes);

    }
    return inferred;
  }

  @NotNull
  private static Set<JSTypeSubstitutor.JSTypeGenericId> calcExcludedFromWideningByContextType(@Nullable JSCallItem callItem,
                                                                                             @Nullable JSType returnType) {
    if (returnType == null) return Collections.emptySet();
    JSCallExpression callExpression = ObjectUtils.tryCast(callItem, JSCallExpression.class);
    if (callExpression == null) return Collections.emptySet();
    returnType = returnType instanceof JSArrayType ?((JSArrayType)returnType).asGenericType() : returnType;
    if (!(returnType instanceof JSGenericTypeImpl)) return Collections.emptySet();
    JSGenericTypeImpl genericReturnType = (JSGenericTypeImpl)returnType;

    JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(callExpression, JSExpectedTypeKind.WIDENING);

    expectedType = expectedType instanceof JSArrayType ? ((JSArrayType)expectedType).asGenericType() : expectedType;
    if (!(expectedType instanceof JSGenericTypeImpl)) return Collections.emptySet();
    if (!((JSGenericTypeImpl)expectedType).getType().isEquivalentTo(genericReturnType.getType(), null)) return Collections.emptySet();

    List<JSType> arguments = genericReturnType.getArguments();
    List<JSType> arguments1 = ((JSGenericTypeImpl)expectedType).getArguments();
    HashSet<JSTypeSubstitutor.JSTypeGenericId> result = new HashSet<>();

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
                                                               @NotNull List<? extends Supplier<JSType>> arguments,
                                                               int callArgumentToSkip,
                                                               @Nullable PsiElement resolvedFunction,
                                                               @NotNull Condition<? super JSType> acceptableGenericArguments) {
    Set<JSTypeSubstitutor.JSTypeGenericId> generics = getGenericNames(resolvedFunction);
    Integer[] newIndices = reorderByDependencies(arguments.size(), parameterTypes, generics);

    JSGenericMappings applyingContext = new JSGenericMappings();
    final ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(resolvedFunction);

    for (int i = 0; i < arguments.size(); i++) {
      final int j = newIndices[i];


      if (j == callArgumentToSkip) continue;

      if (j >= parameterTypes.size()) {
        break;
      }


      JSType paramType = parameterTypes.get(j);
      // A code-based parameter type is substituted before matching, so that its generic parameters
      // can be seen.
      if (paramType instanceof JSCodeBasedType) {
        paramType = paramType.substitute();
      }

      // Parameters that contain no acceptable generic are not matched at all, so their argument
      // suppliers are never evaluated.
      if (JSTypeUtils.hasTypes(paramType, false, acceptableGenericArguments)) {
        final JSType exprType = getArgType(arguments, j);

        boolean matchedTuples = false;

        if (paramType instanceof JSRestTypeImpl) {
          JSType tempType = ((JSRestTypeImpl)paramType).getIterableType();

          // For a rest parameter typed as a generic constrained to an iterable collection, as in
          // ...args: T with T extends any[], the remaining arguments are bundled into a tuple. A
          // call f(1, "a") then matches T against [number, string], after widening literals.
          if (tempType instanceof JSGenericParameterImpl) {
            JSType constraintType = ((JSGenericParameterImpl)tempType).getConstraintType();
            if (constraintType != null && JSTypeUtils.isIterableCollectionType(constraintType)) {
              final List<JSType> types = getArgTypesForRestTuple(arguments, newIndices, i);
              JSType tupleType = JSCompositeTypeFactory.createTupleType(paramType.getSource(), types, true, -1, false);
              matchGenericTypes(applyingContext, processingContext, tupleType, tempType, acceptableGenericArguments);
              matchedTuples = true;
            }
          }
          else if (tempType instanceof JSTupleType) {
            final List<JSType> types = getArgTypesForRestTuple(arguments, newIndices, i);

            for (int k = 0; k < types.size(); k++) {
              JSType type = ((JSTupleType)tempType).getTypeByIndex(k);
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
        // Tuple handling has consumed all remaining arguments, so the loop ends here.
        if (matchedTuples) break;
      }
    }
    return applyingContext;
  }

  @NotNull
  private static List<JSType> getArgTypesForRestTuple(@NotNull final List<? extends Supplier<JSType>> arguments,
                                                      @NotNull final Integer[] newIndices,
                                                      int i) {
    final List<JSType> types = new ArrayList<>();

    for (int k = i; k < arguments.size(); k++) {
      types.add(JSTypeUtils.widenLiteralTypes(getArgType(arguments, newIndices[k])));
    }
    return types;
  }

  @Nullable
  private static JSType getArgType(@NotNull List<? extends Supplier<JSType>> arguments, int index) {
    JSType exprType = arguments.get(index).get();
    if (exprType != null && exprType.isTypeScript()) {
      PsiElement sourceElement = exprType.getSource().getSourceElement();
      if (sourceElement != null) {
        exprType = TypeScriptGenericTypesEvaluator.getExplicitTypeOrAny(sourceElement, exprType);
      }
    }
    return exprType;
  }

  @NotNull
  public static JSTypeSubstitutor findAndIntersectGenericsTypeValues(@Nullable JSType exprType,
                                                                     @Nullable JSType paramType,
                                                                     @Nullable PsiElement context) {
    MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> generics = findGenericsTypeValues(exprType, paramType, context);

    if (!generics.isEmpty()) {
      return intersectGenerics(generics, context, null);
    }
    return JSTypeSubstitutor.EMPTY;
  }

  protected static MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> findGenericsTypeValues(@Nullable JSType exprType,
                                                                                              @Nullable JSType paramType,
                                                                                              @Nullable PsiElement context) {
    // If either side is null, nothing can be matched, so an empty map is returned.
    if (exprType == null || paramType == null) {
      return MultiMap.empty();
    }

    JSGenericMappings applyingContext = new JSGenericMappings();
    matchGenericTypes(applyingContext, JSTypeComparingContextService.getProcessingContextWithCache(context), exprType, paramType);
    return applyingContext.getMapping();
  }

  /**
   * @deprecated use {@link #matchGenericTypes(JSGenericMappings, ProcessingContext, JSType, JSType)}
   */
  @Deprecated
  public static void matchGenericTypes(@NotNull final MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> mapping,
                                       @NotNull final ProcessingContext processingContext,
                                       @Nullable JSType exprType,
                                       @NotNull JSType paramType) {

    matchGenericTypes(new JSGenericMappings(mapping), processingContext, exprType, paramType, Conditions.alwaysTrue());
    // Widening gets only the single parameter type, with no function and no call item, so neither
    // the return-type rule nor the context-type rule keeps a literal.
    widenInferredTypes(mapping, Collections.singletonList(paramType), null, null);
  }


  public static void matchGenericTypes(@NotNull final JSGenericMappings applyingContext,
                                       @NotNull final ProcessingContext processingContext,
                                       @Nullable JSType exprType,
                                       @NotNull JSType paramType) {
    // Same as the full overload, with every generic parameter accepted.
    matchGenericTypes(applyingContext, processingContext, exprType, paramType, Conditions.alwaysTrue());
  }

  public static void matchGenericTypes(@NotNull final JSGenericMappings applyingContext,
                                       @NotNull final ProcessingContext processingContext,
                                       @Nullable JSType exprType,
                                       @NotNull JSType paramType,
                                       @NotNull Condition<? super JSType> acceptableGenericArguments) {
    // Rewrites the parameter type so that each acceptable generic parameter becomes an applying
    // copy. During the assignability check below, such copies bind to the type on the other side
    // instead of being compared.
    JSType toCheck = paramType.transformTypeHierarchy((Function)type -> {
      if (!(type instanceof JSGenericParameterImpl)) return type;

      JSGenericParameterImpl genericParameter = (JSGenericParameterImpl)type;

      if (!acceptableGenericArguments.value(genericParameter)) return genericParameter;

      return genericParameter
        .copyWithSourceAndApplying(genericParameter.getSource(), true);
    });

    // An unchanged type, compared by identity, contains no acceptable generic, so there is nothing
    // to bind.
    if (paramType == toCheck) return;
    // A function type whose parameters and return are all any or missing carries no type
    // information, so it is not matched.
    if (isUntypedArrowFunction(exprType)) return;

    // The assignability check reads the mappings from the context and records bindings into them;
    // its boolean result is ignored. A spread argument is matched by its component type.
    processingContext.put(ourGenericArgumentsMapKey, applyingContext);

    toCheck.isDirectlyAssignableType(exprType instanceof JSSpreadType ? ((JSSpreadType)exprType).getComponentType() : exprType,
                                     processingContext
    );

    // The key is cleared so that later checks sharing this cached context do not record into these
    // mappings.
    processingContext.put(ourGenericArgumentsMapKey, null);
  }

  private static boolean isUntypedArrowFunction(JSType type) {
    // True for any function type whose every parameter type and return type is null or a
    // non-code-based any.
    return type instanceof JSFunctionType &&
           ((JSFunctionType)type).getParameters().stream().allMatch(p -> isAnyOrNull(p.getInferredType())) &&
           isAnyOrNull(((JSFunctionType)type).getReturnType());
  }

  private static boolean isAnyOrNull(JSType type1) {
    // A code-based type is never treated as any here, even when it might resolve to any.
    return type1 == null || !(type1 instanceof JSCodeBasedType) && JSTypeUtils.isAnyType(type1);
  }

  @NotNull
  private static List<JSGenericParameterImpl> getTopLevelGenerics(@Nullable JSType paramType) {
    List<JSGenericParameterImpl> topLevelGenerics = new SmartList<>();
    JSTypeUtils.processExpandedType(
      t -> {
        if (t instanceof JSGenericParameterImpl) {
          topLevelGenerics.add((JSGenericParameterImpl)t);
        }
        return true;
      },
      paramType
    );
    return topLevelGenerics;
  }

  @NotNull
  private static JSType evaluateJSGenericsFromQualifier(@NotNull JSType type, @NotNull JSExpression qualifier) {
    // The supplier defers evaluating the qualifier's type until a foreign generic actually needs
    // it.
    return evaluateJSGenericsFromQualifier(type, () -> JSResolveUtil.getElementJSType(qualifier));
  }

  @NotNull
  protected static JSType evaluateJSGenericsFromQualifier(@NotNull JSType type, @NotNull Supplier<JSType> qualifierTypeSupplier) {
    if (type.getSource().isTypeScript()) return type;

    final PsiElement sourceElement = type.getSource().getSourceElement();

    List<String> javaScriptGenericParameters = null;
    JSQualifiedName qualifiedName = null;

    PsiElement namespaceElement = sourceElement;

    // A type written in a doc comment belongs to the element that the comment documents, and a
    // parameter's type belongs to its function, so both are moved to that element before the
    // namespace is read.
    if (namespaceElement instanceof JSDocComment) {
      namespaceElement = JSStubBasedPsiTreeUtil.findAssociatedElement((JSDocComment)namespaceElement);
    }

    if (namespaceElement instanceof JSParameter) {
      namespaceElement = ((JSParameter)namespaceElement).getDeclaringFunction();
    }
    if (namespaceElement instanceof JSPsiElementBase && namespaceElement.isValid()) {
      qualifiedName = ((JSPsiElementBase)namespaceElement).getNamespace();
      PsiFile file = namespaceElement.getContainingFile();

      // Walks outward through the enclosing namespaces until the index knows generic parameters
      // for one of them. When the loop ends with parameters found, qualifiedName names that
      // namespace and is not null.
      while (qualifiedName != null &&
             (javaScriptGenericParameters = JSGenericsIndex.findGenericParameters(qualifiedName.getQualifiedName(), file)) == null) {
        qualifiedName = qualifiedName.getParent();
      }
      if (javaScriptGenericParameters != null) {
        type = convertNamedTypesToGenericParameters(type, javaScriptGenericParameters);
      }
    }
    // If no namespace declares generics, the type is returned unchanged, even when it holds
    // foreign generics.
    if (JSTypeUtils.hasForeignGenericParameter(type) && javaScriptGenericParameters != null) {
      JSType qualifierType = qualifierTypeSupplier.get();
      if (qualifierType != null) {
        qualifierType = JSTypeUtils.unwrapDecorations(qualifierType);
        // Suppose a namespace Box declares T and the method returns T. A qualifier typed
        // Box<string> then binds T→string, and the return type becomes string.
        JSTypeSubstitutor typeArguments = findTypeArgumentsForClassInHierarchy(qualifierType, qualifiedName, sourceElement);
        return JSTypeUtils.applyGenericArguments(type, typeArguments);
      }
    }

    return type;
  }

  @NotNull
  private static JSType convertNamedTypesToGenericParameters(@NotNull JSType type,
                                                             @NotNull List<String> javaScriptGenericParameters) {
    List<String> genericParameters = javaScriptGenericParameters;
    type = JSTypeUtils.applyCompositeMapping(type, t -> {
      if (t instanceof JSTypeImpl) {
        String text = t.getTypeText();
        if (genericParameters.contains(text)) {
          return new JSGenericParameterImpl(text, t.getSource());
        }
      }
      return t;
    });
    return type;
  }

  @NotNull
  public static JSTypeSubstitutor findTypeArgumentsForClassInHierarchy(@NotNull JSType genericType, @NotNull JSQualifiedName parentClassNamespace, @NotNull PsiElement scopeElement) {
    String qName = JSTypeUtils.getQualifiedNameMatchingType(genericType, true);
    if (qName == null) return JSTypeSubstitutor.EMPTY;

    String parentClassName = parentClassNamespace.getQualifiedName();
    if (parentClassName.equals(qName)) {
      List<String> genericParameters = JSGenericsIndex.findGenericParameters(parentClassName, scopeElement.getContainingFile());
      if (genericParameters == null) return JSTypeSubstitutor.EMPTY;


      List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
      if (arguments == null) return JSTypeSubstitutor.EMPTY;

      JSTypeSubstitutor typeArguments = new JSTypeSubstitutor();
      for (int i = 0; i < genericParameters.size() && i < arguments.size(); i++) {
        typeArguments.putForJSGenerics(genericParameters.get(i), arguments.get(i));
      }

      return typeArguments;
    }

    GlobalSearchScope scope = JSResolveUtil.getResolveScope(scopeElement);
    JSTypeSubstitutor typeArguments = getTypeArgumentsMap(genericType, scope);

    return applyTypeSubstitutorUpToParentClass(qName, parentClassName, scopeElement, typeArguments);
  }

  @NotNull
  public static JSTypeSubstitutor applyTypeSubstitutorUpToParentClass(@NotNull String qName,
                                                                      @NotNull String parentClassName,
                                                                      @NotNull PsiElement scopeElement,
                                                                      @NotNull JSTypeSubstitutor typeArguments) {
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(scopeElement);

    TreeItem<String> root = JSTypeEvaluateManager.buildSuperClassesHierarchy(qName, scope);
    TreeItem<String> parentClass = JSTypeEvaluateManager.findSuperClass(root, parentClassName);

    List<String> pathToSuperClass = new ArrayList<>();

    // The path starts at the target and goes up to the root, excluding the root; inserting at the
    // front reverses it. For the chain Sub → Mid → Base, the path becomes [Mid, Base]. If the
    // target is not found, the path is empty and the arguments come back unchanged.
    while (parentClass != null && parentClass != root) {
      pathToSuperClass.add(0, parentClass.getData());
      parentClass = parentClass.getParent();
    }

    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(scopeElement, true);

    for (String superClass : pathToSuperClass) {
      JSType type = JSTypeUtils.createType(superClass, typeSource);

      // A class on the path that cannot be made into a type breaks the chain, so no arguments are
      // returned.
      if (type == null) {
        return JSTypeSubstitutor.EMPTY;
      }

      type = JSTypeUtils.applyGenericArguments(type, typeArguments);
      typeArguments = getTypeArgumentsMap(type, scope);
    }

    return typeArguments;
  }

  @NotNull
  private static JSTypeSubstitutor getTypeArgumentsMap(@NotNull JSType genericType, @NotNull GlobalSearchScope scope) {
    String qName = JSTypeUtils.getQualifiedNameMatchingType(genericType, true);
    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
    if (qName != null && arguments != null) {
      JSTypeSubstitutor typeArguments = new JSTypeSubstitutor();
      List<String> genericParameters = JSGenericsIndex.findGenericParameters(qName, scope);
      if (genericParameters != null) {
        for (int i = 0; i < genericParameters.size() && i < arguments.size(); i++) {
          typeArguments.putForJSGenerics(genericParameters.get(i), arguments.get(i));
        }
      }

      return typeArguments;
    }
    return JSTypeSubstitutor.EMPTY;
  }
}

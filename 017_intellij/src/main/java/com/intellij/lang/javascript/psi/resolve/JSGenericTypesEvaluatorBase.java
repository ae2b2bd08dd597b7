/*
 * Infers the concrete types that generic type parameters take at JavaScript and TypeScript call
 * sites, and maps type arguments through class hierarchies for JavaScript generics. For a call or
 * tagged template, a substitutor is built in stages: defaults of the declared type parameters,
 * then values read from the contextual expected type of the call against the return type, then
 * values matched from each argument against its formal parameter type. Matching rewrites the
 * generics in a parameter type and runs an assignability check while a JSGenericApplyingContext
 * sits in the ProcessingContext under ourGenericArgumentsMapKey; the candidates it collects are
 * grouped per generic id in a MultiMap. The candidates for each id are then reduced to one type.
 * For plain JavaScript types, generic names come from JSGenericsIndex by qualified name, and the
 * qualifier's type arguments are carried up the superclass chain.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.stubs.JSGenericsIndex;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSTupleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUtilType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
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
import com.intellij.util.ProcessingContext;
import com.intellij.util.TreeItem;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses get the inference steps as protected helpers, while the static helpers can also be
 * called on their own without an evaluator instance.
 */
public abstract class JSGenericTypesEvaluatorBase implements JSGenericTypesEvaluator {
  /**
   * Only a TypeScriptFunction whose explicit this type has foreign generic parameters yields
   * values: the qualifier type is matched against that declared this type. The getter is read only
   * in that case, so the qualifier is evaluated only when it is needed. Every other case gives
   * JSTypeSubstitutor.EMPTY.
   */
  @NotNull
  public static JSTypeSubstitutor getTypeSubstitutorForExplicitThisParameterType(
    @NotNull Getter<? extends JSType> qualifierType, @Nullable final PsiElement resolvedFunction) {
    if (resolvedFunction instanceof TypeScriptFunction) {
      JSType definedType = ((TypeScriptFunction)resolvedFunction).getExplicitThisType();
      if (JSTypeUtils.hasForeignGenericParameter(definedType)) {
        return findAndIntersectGenericsTypeValues(qualifierType.get(), definedType, resolvedFunction);
      }
    }
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * For a qualified reference such as a.b, the returned function maps each type through
   * evaluateJSGenericsFromQualifier with the qualifier a. Unqualified references and other
   * expressions get the identity function, so types pass through unchanged.
   */
  @NotNull
  protected Function.Mono<JSType> getJSQualifierGenericsRemapper(@Nullable JSExpression methodExpression) {
    if (methodExpression instanceof JSReferenceExpression) {
      final JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
      if (qualifier != null) {
        return (final JSType type) -> evaluateJSGenericsFromQualifier(type, qualifier);
      }
    }
    return Functions.id();
  }

  /**
   * Explicit type arguments at the call turn off the defaults, so defaults are used only when the
   * call leaves every type argument out.
   */
  @NotNull
  protected static JSTypeSubstitutor getDefaultTypeSubstitutor(@NotNull PsiElement typeParametersOwner,
                                                               @NotNull JSCallExpression expression) {
    if (JSTypeUtils.hasTypeArguments(expression)) {
      return JSTypeSubstitutor.EMPTY;
    }

    return getSubstitutorForDefaultParameters(typeParametersOwner);
  }

  /**
   * Maps every named type parameter of the owner to its fallback type from
   * getTypeParameterDefaultType. For <T = "a", U extends number, V> this gives T to "a", U to
   * number and V to any. Owners that do not take type parameters, and lists with no parameters,
   * give EMPTY. Parameters with a null name are left out.
   */
  @NotNull
  protected static JSTypeSubstitutor getSubstitutorForDefaultParameters(@NotNull PsiElement typeParametersOwner) {
    if (!(typeParametersOwner instanceof TypeScriptTypeParameterListOwner)) {
      return JSTypeSubstitutor.EMPTY;
    }
    TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(typeParametersOwner);
    if (parameters.length == 0) {
      return JSTypeSubstitutor.EMPTY;
    }
    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    for (TypeScriptTypeParameter parameter : parameters) {
      String name = parameter.getName();
      if (name != null) {
        JSType type;
        JSTypeSubstitutor.JSTypeGenericId id = TypeScriptTypeParser.getTypeParameterId(parameter);
        type = getTypeParameterDefaultType(parameter);
        substitutor.put(id, type);
      }
    }
    return substitutor;
  }

  /**
   * Returns the ids of the function's own type parameters. A null or non-owner element gives an
   * empty set, because instanceof is false for null.
   */
  @NotNull
  protected static Set<JSTypeSubstitutor.JSTypeGenericId> getGenericNames(@Nullable PsiElement resolvedFunction) {
    if (resolvedFunction instanceof TypeScriptTypeParameterListOwner) {
      TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(resolvedFunction);
      return Arrays.stream(parameters).map(p -> TypeScriptTypeParser.getTypeParameterId(p)).collect(Collectors.toSet());
    }
    return Collections.emptySet();
  }

  /**
   * Walks the whole type recursively and, under the key ownName (an argument index), records each
   * generic from the given set that it meets at any depth. A null type records nothing.
   */
  protected static void addGenericDependencyFromType(@NotNull Set<JSTypeSubstitutor.JSTypeGenericId> generics,
                                                     @NotNull MultiMap<Integer, JSTypeSubstitutor.JSTypeGenericId> results,
                                                     int ownName,
                                                     @Nullable JSType type) {
    if (type == null) {
      return;
    }
    type.accept(
      new JSRecursiveTypeVisitor() {
        @Override
        public void visitJSType(@NotNull JSType type) {
          if (type instanceof JSGenericParameterImpl && generics.contains(((JSGenericParameterImpl)type).getGenericId())) {
            results.putValue(ownName, ((JSGenericParameterImpl)type).getGenericId());
          }
        }
      });
  }

  /**
   * Returns the argument indices 0 to argumentsLength - 1 as a sorted array that gives the order
   * in which arguments are visited. Only indices that have a formal parameter type get
   * dependencies. Indices beyond the parameter list keep none.
   */
  @NotNull
  protected static Integer[] reorderByDependencies(int argumentsLength,
                                                   @NotNull List<? extends JSType> parameterTypes,
                                                   @NotNull Set<JSTypeSubstitutor.JSTypeGenericId> generics) {
    Integer[] result = new Integer[argumentsLength];
    MultiMap<Integer, JSTypeSubstitutor.JSTypeGenericId> results = new MultiMap<>();
    for (int i = 0; i < argumentsLength; i++) {
      result[i] = i;
      if (i < parameterTypes.size()) {
        addGenericDependencyFromType(generics, results, i, parameterTypes.get(i));
      }
    }

    // Returns 0 only when both indices map to the same collection object. Otherwise the first
    // index is placed before the second when the two share any generic id, and after it when they
    // share none. For f(a: T, b: T), comparing 0 with 1 gives -1 because both hold T.
    Arrays.sort(result, (r1, r2) -> {
      Collection<JSTypeSubstitutor.JSTypeGenericId> all1 = results.get(r1);
      final Collection<JSTypeSubstitutor.JSTypeGenericId> all2 = results.get(r2);

      if (all1 == all2) return 0;
      return all1.stream().anyMatch(i -> all2.contains(i)) ? -1 : 1;
    });
    return result;
  }

  /**
   * The fallback order is the declared default, then the constraint, then any. For <T extends
   * object> the result is object, and a bare <T> gives any.
   */
  @NotNull
  protected static JSType getTypeParameterDefaultType(@NotNull TypeScriptTypeParameter parameter) {
    TypeScriptType defaultType = parameter.getDefault();
    if (defaultType == null) {
      defaultType = parameter.getTypeConstraint();
    }

    return defaultType == null ? JSAnyType.get(parameter, true) : TypeScriptTypeParser.buildTypeFromTypeScript(defaultType);
  }


  /**
   * Null gives false. Among util types, only array and function types count. Every other non-null
   * type counts as able to carry generic parameters.
   */
  @Contract("null->false")
  protected static boolean canHaveGenericParameters(@Nullable JSType type) {
    if (type == null) {
      return false;
    }
    if (type instanceof JSUtilType) {
      return (type instanceof JSArrayType) || type instanceof JSFunctionType;
    }
    return true;
  }

  /**
   * paramToSkip is the argument index left out of inference. When it is -1, defaults are added
   * first and arguments are typed without context. Otherwise the defaults are left out and
   * arguments are typed through getContextualParameterType. A resolved element that is not a
   * function item returns only what the first step added. The stages are put into the result in
   * this order: defaults, return-type values, argument values.
   */
  @NotNull
  protected JSTypeSubstitutor inferGenericTypesForCall(@NotNull PsiElement resolvedFunction,
                                                       @NotNull JSCallExpression callExpression,
                                                       @Nullable GenericErrorReporter errorReporter,
                                                       @NotNull Collection<JSTypeSubstitutor.JSTypeGenericId> explicitArguments,
                                                       int paramToSkip) {
    JSTypeSubstitutor result = new JSTypeSubstitutor();
    if (paramToSkip == -1) {
      result.putAll(getDefaultTypeSubstitutor(resolvedFunction, callExpression));
    }
    final JSFunctionItem functionItem;
    if (resolvedFunction instanceof JSFunctionItem) {
      functionItem = (JSFunctionItem)resolvedFunction;
    }
    else {
      return result;
    }

    final JSExpression[] arguments = callExpression.getArguments();

    // One type per formal parameter. A rest parameter's type is repeated so that every extra
    // argument has a type to match against.
    List<JSType> parameterTypes = getParameterTypesForInference(functionItem.getParameters(), 0, arguments.length);

    // Only generics that the call did not give explicitly are inferred, so explicit type arguments
    // are never overwritten by inferred ones.
    final Condition<JSType> condition = getExcludeExplicitArgumentsCondition(explicitArguments);
    result.putAll(getTypeSubstitutorForReturnType(resolvedFunction, callExpression, condition));

    MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType>
      genericArguments = inferGenericArgumentsFromCall(parameterTypes, arguments, paramToSkip, resolvedFunction, condition);

    result.putAll(intersectGenericsForCall(genericArguments, resolvedFunction, errorReporter));

    return result;
  }

  /**
   * Accepts only generic parameters whose ids are not among the explicit arguments. Any other type
   * is rejected, so hasTypes and the matching step ignore it.
   */
  @NotNull
  public static Condition<JSType> getExcludeExplicitArgumentsCondition(@NotNull final Collection<JSTypeSubstitutor.JSTypeGenericId> explicitArguments) {
    return type -> type instanceof JSGenericParameterImpl
              && !explicitArguments.contains(((JSGenericParameterImpl)type).getGenericId());
  }

  /**
   * Works only for a JSFunction with a written return type. The contextual expected type of the
   * call is matched against that return type. For identity<T>(a: T): T in const s: string =
   * identity(x), T gets the candidate string. Other functions, and return types with no acceptable
   * generic, give EMPTY.
   */
  @NotNull
  protected JSTypeSubstitutor getTypeSubstitutorForReturnType(@NotNull PsiElement resolvedFunction,
                                                              @NotNull JSCallExpression callExpression,
                                                              @NotNull Condition<? super JSType> condition) {
    if (resolvedFunction instanceof JSFunction) {
      JSFunction function = (JSFunction)resolvedFunction;
      PsiElement typeElement = function.getReturnTypeElement();
      if (typeElement != null) {
        JSType returnType = function.getReturnType();
        if (JSTypeUtils.hasTypes(returnType, false, condition)) { // no need to evaluate expected type if we have nothing to resolve
          JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(callExpression, JSExpectedTypeKind.CONTEXTUAL);
          return findAndIntersectGenericsTypeValues(expectedType, returnType, resolvedFunction);
        }
      }
    }

    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * Unlike a plain call, defaults are always added here. Formal parameter 0 is not matched because
   * the expressions come from the template substitutions, and these start at the second formal
   * parameter.
   */
  @NotNull
  protected JSTypeSubstitutor inferGenericTypesForTaggedTemplateCall(@NotNull PsiElement resolvedFunction,
                                                                     @NotNull ES6TaggedTemplateExpression template,
                                                                     @Nullable GenericErrorReporter errorReporter,
                                                                     @NotNull Collection<JSTypeSubstitutor.JSTypeGenericId> explicitArguments,
                                                                     int paramToSkip) {
    JSTypeSubstitutor result = new JSTypeSubstitutor();
    result.putAll(getSubstitutorForDefaultParameters(resolvedFunction));
    if (resolvedFunction instanceof JSFunctionItem) {
      JSStringTemplateExpression templateExpression = template.getTemplateExpression();
      JSExpression[] arguments = templateExpression != null ? templateExpression.getArguments() : JSExpression.EMPTY_ARRAY;
      List<JSType> parameterTypes = getParameterTypesForInference(((JSFunctionItem)resolvedFunction).getParameters(), 1, arguments.length);
      // paramToSkip counts formal parameters, and the first formal parameter has no argument here,
      // so the index is shifted by one. For example, 2 becomes 1, while -1 stays -1.
      int callArgumentToSkip = paramToSkip == -1 ? -1 : paramToSkip - 1;
      Condition<JSType> condition = getExcludeExplicitArgumentsCondition(explicitArguments);
      MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType>
        genericArguments = inferGenericArgumentsFromCall(parameterTypes, arguments, callArgumentToSkip, resolvedFunction, condition);
      result.putAll(intersectGenericsForCall(genericArguments, resolvedFunction, errorReporter));
    }
    return result;
  }

  /**
   * Collects the types of the formal parameters after the first formalParametersToSkip, as getType
   * returns them, which may be null. If a rest parameter exists and there are more arguments than
   * collected types, the list is padded with the rest type. For (a: T, ...r: U) and four
   * arguments, the list becomes [T, U, U, U].
   */
  @NotNull
  private static List<JSType> getParameterTypesForInference(@NotNull final JSParameterItem[] parameters,
                                                            int formalParametersToSkip,
                                                            int argumentsLength) {
    List<JSType> parameterTypes = ContainerUtil.newSmartList();
    JSType restParameterType = null;
    for (int i = 0; i < parameters.length; i++) {
      if (i < formalParametersToSkip) {
        continue;
      }
      final JSParameterItem parameter = parameters[i];

      JSType parameterType = parameter.getType();
      parameterTypes.add(parameterType);
      if (parameter.isRest()) {
        restParameterType = parameterType;
      }
    }

    // The type of the last rest parameter seen is the one used for padding. Without a rest
    // parameter the list stays shorter than the arguments, and the inference loop stops at the
    // first index past its end.
    if (restParameterType != null && argumentsLength > parameterTypes.size()) {
      for (int i = parameterTypes.size(); i < argumentsLength; i++) {
        parameterTypes.add(restParameterType);
      }
    }
    return parameterTypes;
  }

  /**
   * Runs the general intersection first. Then, for each id that received a value and whose
   * candidates are all literal types, that value is replaced by the single literal or by a
   * composite of all the literals. For f<T>(a: T, b: T) called as f("x", "y"), T becomes a
   * composite of "x" and "y" rather than one common type.
   */
  private static JSTypeSubstitutor intersectGenericsForCall(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> map,
                                                            @NotNull PsiElement context,
                                                            @Nullable GenericErrorReporter errorReporter) {
    JSTypeSubstitutor result = intersectGenerics(map, context, errorReporter);
    for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : map.entrySet()) {
      JSTypeSubstitutor.JSTypeGenericId key = entry.getKey();
      if (!result.containsId(key)) {
        continue;
      }
      Collection<JSType> types = entry.getValue();
      if (types == null || !types.stream().allMatch(t -> t instanceof JSLiteralType)) continue;

      result.put(key,
                 types.size() == 1 ? types.iterator().next() :
                 new JSCompositeTypeImpl(JSTypeSourceFactory.createTypeSource(context, true), ContainerUtil.newArrayList(types)));
    }
    return result;
  }

  /**
   * Reduces every candidate list to at most one type per generic id. The processing context is
   * cached per context element, and it is null when no element is given. Callers must not pass ids
   * with empty lists, as the assert shows.
   */
  @NotNull
  protected static JSTypeSubstitutor intersectGenerics(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> map,
                                                       @Nullable PsiElement context,
                                                       @Nullable GenericErrorReporter errorReporter) {
    JSTypeSubstitutor result = new JSTypeSubstitutor();
    ProcessingContext processingContext = context == null ? null : JSTypeComparingContextService.getProcessingContextWithCache(context);
    Set<Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>>> entries = map.entrySet();
    for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : entries) {
      Collection<JSType> rawTypes = entry.getValue();
      assert rawTypes.size() > 0;

      JSTypeSubstitutor.JSTypeGenericId parameterName = entry.getKey();
      addTypesForParameter(rawTypes, parameterName, result, processingContext, errorReporter);
    }

    return result;
  }

  /**
   * A single candidate is used as is. Otherwise, generics, nulls, and null or undefined types are
   * dropped, unless that leaves nothing, in which case all raw candidates are tried. If one
   * candidate accepts all the others, it is used. Failing that, the id is left unassigned when any
   * candidate is implicit. Otherwise the first filtered candidate is used, and an error is
   * reported if there were several. For candidates number and null, null is dropped and number is
   * used.
   */
  private static void addTypesForParameter(@NotNull Collection<JSType> rawTypes,
                                           @NotNull JSTypeSubstitutor.JSTypeGenericId parameterId,
                                           @NotNull JSTypeSubstitutor result,
                                           @Nullable ProcessingContext processingContext, final @Nullable GenericErrorReporter errorReporter) {
    if (rawTypes.size() == 0) {
      return;
    }
    if (rawTypes.size() == 1) {
      result.put(parameterId, ContainerUtil.getFirstItem(rawTypes));
      return;
    }
    boolean hasImplicitly = checkImplicitFlags(rawTypes);
    List<JSType> typesWithoutGenerics = ContainerUtil.filter(rawTypes,
                                                             el -> !(el instanceof JSGenericParameterImpl) &&
                                                                      !(el == null) &&
                                                                      !JSCompositeTypeBaseImpl.isNullOrUndefinedType(el));
    Collection<JSType> typesToIntersect = typesWithoutGenerics.isEmpty() ? rawTypes : typesWithoutGenerics;
    {
      JSType type = intersectTypes(typesToIntersect, processingContext);
      if (type != null) {
        result.put(parameterId, type);
        return;
      }
    }

    // An implicit candidate is not strong enough to force a choice, so the id stays unassigned
    // instead of getting the first candidate or an error.
    if (hasImplicitly) {
      return;
    }
    if (typesWithoutGenerics.size() > 0) {
      result.put(parameterId, typesWithoutGenerics.get(0));
      if (errorReporter != null && typesWithoutGenerics.size() > 1) {
        errorReporter.error("typescript.validation.cannot.find.best.common.type");
      }
    }
  }

  /**
   * Returns true as soon as one candidate's valuable type is null or does not come from a strict
   * source.
   */
  private static boolean checkImplicitFlags(@NotNull Collection<JSType> types) {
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

  /**
   * Returns the first candidate to which every other candidate is directly assignable, or null if
   * none is. Widenable literal types are tried last. The sort is stable, so other candidates keep
   * their given order. For ["a" (widenable), string], string is tried first and accepts "a", so
   * string is returned.
   */
  @Nullable
  private static JSType intersectTypes(@NotNull Collection<JSType> types, @Nullable ProcessingContext context) {
    ArrayList<JSType> sortedTypes = ContainerUtil.newArrayList(types);
    sortedTypes.sort(Comparator.comparing((el) -> el instanceof JSLiteralType && ((JSLiteralType)el).allowWidening() ? 1 : 0));
    JSType firstNamed = null;
    for (JSType type : sortedTypes) {
      if (firstNamed == null && type instanceof JSNamedType) {
        firstNamed = type;
      }

      if (type == null) {
        continue;
      }
      JSTypeSource source = type.getSource();
      // TypeScript candidates whose valuable type has a non-strict source are never chosen as the
      // common type. They are still checked as assignees of the other candidates.
      if (source.isTypeScript()) {
        JSType currentType = JSTypeUtils.getValuableType(type);
        if (!currentType.getSource().isStrict()) {
          continue;
        }
      }

      boolean result = true;
      for (JSType jsType : types) {
        if (jsType != type && (!type.isDirectlyAssignableType(jsType, context))) {
          result = false;
          break;
        }
      }
      if (result) {
        return type;
      }
    }
    return null;
  }

  
  /**
   * Wraps each argument in a supplier, so an argument type is computed only when the inference
   * loop reaches it. When callArgumentToSkip is -1, plain expression types are used. Otherwise
   * contextual types are used, mapped for the chosen overload.
   */
  @NotNull
  protected final MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> inferGenericArgumentsFromCall(
    @NotNull List<? extends JSType> parameterTypes,
    @NotNull final JSExpression[] arguments,
    final int callArgumentToSkip,
    @Nullable final PsiElement resolvedFunction,
    @NotNull final Condition<? super JSType> acceptableGenericArguments) {

    List<Supplier<JSType>> argumentProviders = Arrays.stream(arguments).<Supplier<JSType>>map((el) -> callArgumentToSkip == -1 ?
                                                                                    (() -> TypeScriptGenericTypesEvaluator.getParameterExpressionType(el, false)) :
                                                                                    (() -> getContextualParameterType(el, resolvedFunction)))
      .collect(Collectors.toList());
    return inferGenericArgumentsFromCall(parameterTypes, argumentProviders, callArgumentToSkip, resolvedFunction,
                                         acceptableGenericArguments);

  }

  /**
   * Without a resolved function there is no overload to map against, so the plain expression type
   * is returned.
   */
  private static JSType getContextualParameterType(@NotNull JSExpression expression, @Nullable PsiElement resolvedFunction) {
    if (resolvedFunction == null) {
      return TypeScriptGenericTypesEvaluator.getParameterExpressionType(expression, false);
    }
    return TypeScriptSignatureChooser.mapContextualTypeForOverload(
      TypeScriptGenericTypesEvaluator.getParameterExpressionType(expression, true), resolvedFunction);
  }

  
  /**
   * Visits the arguments in dependency order and collects candidate types per generic id, without
   * reducing them. Each visited index is matched only when its parameter type contains an
   * acceptable generic. The skipped argument is passed over. The first visited index beyond the
   * parameter list ends the loop, so any index after it in the visiting order is not processed
   * either.
   */
  @NotNull
  public final MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> inferGenericArgumentsFromCall(@NotNull final List<? extends JSType> parameterTypes,
                                                                                                 @NotNull final List<? extends Supplier<JSType>> arguments,
                                                                                                 final int callArgumentToSkip,
                                                                                                 @Nullable final PsiElement resolvedFunction,
                                                                                                 @NotNull final Condition<? super JSType> acceptableGenericArguments) {
    Set<JSTypeSubstitutor.JSTypeGenericId> generics = getGenericNames(resolvedFunction);
    Integer[] newIndices = reorderByDependencies(arguments.size(), parameterTypes, generics);

    final MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> genericArguments = MultiMap.createSmart();

    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    final ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(resolvedFunction);
    for (int i = 0; i < arguments.size(); i++) {
      final int j = newIndices[i];
      if (j == callArgumentToSkip) {
        continue;
      }
      if ((j >= parameterTypes.size())) {
        break;
      }
      JSType paramType = parameterTypes.get(j);
      // A typeof type is substituted first, so the generics of the type it refers to can be found
      // and matched.
      if (paramType instanceof JSTypeofTypeImpl) {
        paramType = paramType.substitute();
      }
      if (JSTypeUtils.hasTypes(paramType, false, acceptableGenericArguments)) {
        JSType exprType = getArgType(arguments, j);
        boolean matchedTuples = false;
        // A generic constrained to an iterable collection absorbs this argument and every later
        // one in visiting order into a single tuple, with literal types widened. Each argument is
        // appended, so the tuple lists them in that order. The break below
        // ends the loop because those arguments are already consumed.
        if (paramType instanceof JSGenericParameterImpl) {
          JSType constraintType = ((JSGenericParameterImpl)paramType).getConstraintType();
          if (constraintType != null && JSTypeUtils.isIterableCollectionType(constraintType)) {
            List<JSType> types = ContainerUtil.newArrayList();
            for (int k = i; k < arguments.size(); k++) {
              types.add(JSTypeUtils.widenLiteralTypes(getArgType(arguments, newIndices[k].intValue())));
            }
            JSTupleTypeImpl tupleType = new JSTupleTypeImpl(paramType.getSource(), types, true, -1);
            matchGenericTypes(genericArguments, processingContext, tupleType, paramType, resolvedFunction, acceptableGenericArguments);
            matchedTuples = true;
          }
        }
        if (!matchedTuples) {
          matchGenericTypes(genericArguments, processingContext, exprType, paramType, resolvedFunction, acceptableGenericArguments);
        }

        for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : genericArguments.entrySet()) {
          JSTypeSubstitutor.JSTypeGenericId key = entry.getKey();
          Collection<JSType> types = entry.getValue();
          if (types.size() == 1) {
            substitutor.put(key, types.iterator().next());
          }
        }
        if (matchedTuples) break;
      }
    }

    return genericArguments;
  }

  /**
   * Evaluates the argument's supplier. A TypeScript-typed value that has a source element is
   * replaced by that element's explicit type, or by any, through getExplicitTypeOrAny. A null type
   * is returned as null.
   */
  @Nullable
  private static JSType getArgType(@NotNull List<? extends Supplier<JSType>> arguments, int index) {
    JSType exprType = arguments.get(index).get();
    if (exprType != null && exprType.isTypeScript()) {
      PsiElement sourceElement = exprType.getSource().getSourceElement();
      exprType = sourceElement != null ? TypeScriptGenericTypesEvaluator.getExplicitTypeOrAny(sourceElement, exprType) : exprType;
    }
    return exprType;
  }

  /**
   * Returns EMPTY when nothing was matched. No error reporter is passed, so conflicting candidates
   * are never reported.
   */
  @NotNull
  protected static JSTypeSubstitutor findAndIntersectGenericsTypeValues(@Nullable JSType exprType,
                                                                        @Nullable JSType paramType,
                                                                        @Nullable PsiElement context) {
    MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> generics = findGenericsTypeValues(exprType, paramType, context);
    if (!generics.isEmpty()) {
      return intersectGenerics(generics, context, null);
    }
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * Returns an empty map if either type is null. Otherwise every generic is accepted, and since no
   * invoked element is given, no return type is consulted for widening.
   */
  protected static MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> findGenericsTypeValues(@Nullable JSType exprType,
                                                                                              @Nullable JSType paramType,
                                                                                              @Nullable PsiElement context) {
    if (exprType == null || paramType == null) return MultiMap.empty();
    final MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> genericArguments = MultiMap.createSmart();
    final ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(context);
    matchGenericTypes(genericArguments, processingContext, exprType, paramType, null);
    return genericArguments;
  }

  /**
   * Accepts every generic parameter as a target.
   */
  public static void matchGenericTypes(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> genericArguments,
                                       @NotNull ProcessingContext processingContext, @Nullable JSType exprType,
                                       @NotNull JSType paramType,
                                       @Nullable PsiElement invokedElement) {
    matchGenericTypes(genericArguments, processingContext, exprType, paramType, invokedElement, Conditions.<JSType>alwaysTrue());
  }

  /**
   * Rewrites each acceptable generic in the parameter type into an applying copy, then checks that
   * the expression type can be assigned to the rewritten type, so that the applying context
   * collects candidates. A generic that is top-level in the parameter, missing from the invoked
   * function's return type, and whose constraint holds no literal, enum or primitive type is
   * marked for widening. For f<T extends object>(x: T): void, T is marked, but for f<T>(x: T): T
   * it is not.
   */
  public static void matchGenericTypes(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> genericArguments,
                                       @NotNull ProcessingContext processingContext,
                                       @Nullable JSType exprType,
                                       @NotNull JSType paramType,
                                       @Nullable PsiElement invokedElement,
                                       @NotNull Condition<? super JSType> acceptableGenericArguments) {
    JSType returnType = null;
    if (invokedElement instanceof JSFunctionItem) {
      returnType = ((JSFunctionItem)invokedElement).getReturnType();
    }
    List<JSGenericParameterImpl> topLevelParamGenerics = getTopLevelGenerics(paramType);
    List<JSGenericParameterImpl> topLevelReturnGenerics = getTopLevelGenerics(returnType);
    Set<JSResolvedTypeId> withWidening = ContainerUtil.newTroveSet();
    JSType toCheck = paramType.transformTypeHierarchy((JSType type) -> {
      if (!(type instanceof JSGenericParameterImpl)) return type;
      JSGenericParameterImpl genericParameter = (JSGenericParameterImpl)type;
      if (!acceptableGenericArguments.value(genericParameter)) return genericParameter;
      genericParameter = genericParameter.copyWithSourceAndApplying(genericParameter.getSource(), true);

      if (topLevelParamGenerics.stream().anyMatch(p -> p.isEquivalentTo(type, null)) &&
          topLevelReturnGenerics.stream().noneMatch(p -> p.isEquivalentTo(type, null))) {
        JSType constraintType = genericParameter.getConstraintType();
        if (!JSTypeUtils.containsLiteralOrEnumOrPrimitiveTypes(constraintType)) {
          withWidening.add(genericParameter.getResolvedTypeId());
        }
      }
      return genericParameter;
    });
    // Returns before the processing context is touched when the rewrite handed back the same
    // instance.
    if (paramType == toCheck) return;

    // The processing context is cached per element, so the applying context is cleared right after
    // the check and does not leak into later comparisons. The boolean result of the check is
    // ignored; only the collected candidates matter.
    JSGenericApplyingContext applyingContext = new JSGenericApplyingContext(genericArguments, withWidening);
    processingContext.put(ourGenericArgumentsMapKey, applyingContext);
    toCheck.isDirectlyAssignableType(exprType, processingContext);
    processingContext.put(ourGenericArgumentsMapKey, null);
  }

  /**
   * Collects only the generic parameters that JSTypeUtils.processExpandedType visits at the top of
   * the type, not generics nested deeper inside it.
   */
  @NotNull
  private static List<JSGenericParameterImpl> getTopLevelGenerics(@Nullable JSType paramType) {
    List<JSGenericParameterImpl> topLevelGenerics = ContainerUtil.newArrayList();
    JSTypeUtils.processExpandedType((t) -> {
      if (t instanceof JSGenericParameterImpl) {
        topLevelGenerics.add((JSGenericParameterImpl)t);
      }
      return true;
    }, paramType);
    return topLevelGenerics;
  }

  /**
   * TypeScript types are returned unchanged. For JavaScript, the declaring element is found: a doc
   * comment resolves to its associated element and a parameter to its function. The element's
   * namespace is then walked outward until JSGenericsIndex knows generic names for it. For a
   * method in Box with names [T] called as box.get() where box is Box<string>, a return type T
   * becomes a generic parameter and then string.
   */
  @NotNull
  private static JSType evaluateJSGenericsFromQualifier(@NotNull JSType type, @NotNull JSExpression qualifier) {
    if (type.getSource().isTypeScript()) return type;

    PsiElement sourceElement = type.getSource().getSourceElement();
    List<String> javaScriptGenericParameters = null;
    JSQualifiedName qualifiedName = null;
    PsiElement e = sourceElement;
    if (e instanceof JSDocComment) {
      e = JSStubBasedPsiTreeUtil.findAssociatedElement((JSDocComment)e);
    }
    if (e instanceof JSParameter) {
      e = ((JSParameter)e).getDeclaringFunction();
    }
    if (e instanceof JSPsiElementBase && e.isValid()) {
      qualifiedName = ((JSPsiElementBase)e).getNamespace();

      PsiFile file = e.getContainingFile();
      // Tries the innermost namespace first. If a name is found, qualifiedName is still non-null
      // when the loop breaks, which the hierarchy lookup below relies on.
      while (qualifiedName != null) {
        if ((javaScriptGenericParameters = JSGenericsIndex.findGenericParameters(qualifiedName.getQualifiedName(), file)) != null) {
          break;
        }
        qualifiedName = qualifiedName.getParent();
      }

      if (javaScriptGenericParameters != null) {
        type = convertNamedTypesToGenericParameters(type, javaScriptGenericParameters);
      }
    }

    // The qualifier is evaluated only when the type still has foreign generics and the index found
    // names for them. Decorations are unwrapped before its qualified name and type arguments are
    // read.
    if (JSTypeUtils.hasForeignGenericParameter(type) && javaScriptGenericParameters != null) {
      JSType qualifierType = JSResolveUtil.getElementJSType(qualifier, JSEvaluateContext.JSEvaluationPlace.QUALIFIER);
      if (qualifierType != null) {
        qualifierType = JSTypeUtils.unwrapDecorations(qualifierType);
        JSTypeSubstitutor typeArguments = findTypeArgumentsForClassInHierarchy(qualifierType, qualifiedName, sourceElement);
        type = JSTypeUtils.applyGenericArguments(type, typeArguments);
      }
    }

    return type;
  }

  /**
   * A plain JSTypeImpl whose text is one of the names becomes a JSGenericParameterImpl with that
   * name and the same source. All other types stay as they are.
   */
  @NotNull
  private static JSType convertNamedTypesToGenericParameters(@NotNull JSType type, @NotNull List<String> javaScriptGenericParameters) {
    final List<String> genericParameters = javaScriptGenericParameters;
    type = JSTypeUtils.applyCompositeMapping(type, candidate -> {
      if (candidate instanceof JSTypeImpl && genericParameters.contains(candidate.getTypeText())) {
        return new JSGenericParameterImpl(candidate.getTypeText(), candidate.getSource());
      }
      return candidate;
    });
    return type;
  }

  /**
   * When the type is the parent class itself, its indexed parameter names are paired with its type
   * arguments by position, and any extra on either side is ignored. Names [K, V] with arguments
   * [string] give only K to string. Otherwise the type's own arguments are mapped and carried up
   * the superclass chain.
   */
  @NotNull
  public static JSTypeSubstitutor findTypeArgumentsForClassInHierarchy(@NotNull JSType genericType,
                                                                       @NotNull JSQualifiedName parentClassNamespace,
                                                                       @NotNull PsiElement scopeElement) {
    String qName = JSTypeUtils.getQualifiedNameMatchingType(genericType, true);
    if (qName == null) return JSTypeSubstitutor.EMPTY;
    String parentClassName = parentClassNamespace.getQualifiedName();
    if (parentClassName.equals(qName)) {
      List<String> genericParameters = JSGenericsIndex.findGenericParameters(parentClassName, scopeElement.getContainingFile());
      if (genericParameters == null) return JSTypeSubstitutor.EMPTY;
      List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
      if (arguments == null) return JSTypeSubstitutor.EMPTY;

      JSTypeSubstitutor typeArguments = new JSTypeSubstitutor();
      for (int i = 0; i < genericParameters.size(); i++) {
        if (i >= arguments.size()) {
          break;
        }
        typeArguments.putForJSGenerics(genericParameters.get(i), arguments.get(i));
      }
      return typeArguments;
    }

    GlobalSearchScope scope = JSResolveUtil.getResolveScope(scopeElement);
    JSTypeSubstitutor typeArguments = getTypeArgumentsMap(genericType, scope);
    return applyTypeSubstitutorUpToParentClass(qName, parentClassName, scopeElement, typeArguments);
  }

  /**
   * Builds the superclass tree of qName and collects the path from just below the root down to the
   * parent class, ordered from the top down. For C extends B extends A with parent A, the path is
   * B then A. Along the path, each class receives the current arguments and then supplies the map
   * for the next step. If the parent is not found, the path is empty and typeArguments comes back
   * unchanged.
   */
  @NotNull
  public static JSTypeSubstitutor applyTypeSubstitutorUpToParentClass(@NotNull String qName,
                                                                      @NotNull String parentClassName,
                                                                      @NotNull PsiElement scopeElement,
                                                                      @NotNull JSTypeSubstitutor typeArguments) {
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(scopeElement);
    TreeItem<String> root = JSTypeEvaluateManager.buildSuperClassesHierarchy(qName, scope);
    TreeItem<String> parentClass = JSTypeEvaluateManager.findSuperClass(root, parentClassName);
    final List<String> pathToSuperClass = new ArrayList<>();
    while (parentClass != null && parentClass != root) {
      pathToSuperClass.add(0, parentClass.getData());
      parentClass = parentClass.getParent();
    }
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(scopeElement, true);
    for (String superClass : pathToSuperClass) {
      JSType type = JSTypeUtils.createType(superClass, typeSource);
      // A name on the path that cannot be turned into a type ends the walk with EMPTY.
      if (type == null) return JSTypeSubstitutor.EMPTY;
      type = JSTypeUtils.applyGenericArguments(type, typeArguments);
      typeArguments = getTypeArgumentsMap(type, scope);
    }
    return typeArguments;
  }

  /**
   * Pairs the indexed generic names of the type's class with its type arguments by position,
   * stopping at the shorter list. A missing name or missing arguments gives EMPTY. No indexed
   * names gives a new empty substitutor.
   */
  @NotNull
  private static JSTypeSubstitutor getTypeArgumentsMap(@NotNull JSType genericType, @NotNull GlobalSearchScope scope) {
    String qName = JSTypeUtils.getQualifiedNameMatchingType(genericType, true);
    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
    if (qName == null || arguments == null) return JSTypeSubstitutor.EMPTY;
    JSTypeSubstitutor typeArguments = new JSTypeSubstitutor();
    List<String> genericParameters = JSGenericsIndex.findGenericParameters(qName, scope);
    if (genericParameters != null) {
      for (int i = 0; i < genericParameters.size(); i++) {
        if (i >= arguments.size()) {
          break;
        }
        typeArguments.putForJSGenerics(genericParameters.get(i), arguments.get(i));
      }
    }
    return typeArguments;
  }
}

/*
 * Instantiates the generic type parameters in a type that belongs to a resolved function or
 * member, using the qualifier of the method expression and the arguments of the enclosing call or
 * tagged template. evaluateGenerics first checks that the type can hold generics, then applies
 * type arguments taken from the qualifier's class, then applies a substitutor inferred from the
 * call, and finally runs the qualifier step again. Call inference matches each argument type
 * against its formal parameter type inside a ProcessingContext that holds a MultiMap from generic
 * name to candidate types under ourGenericArgumentsMapKey. It then reduces each name's candidates
 * to a single type, preferring a candidate that all others are assignable to. Qualifier inference
 * pairs a class's generic parameter names from JSGenericsIndex with the qualifier type's arguments
 * by position, walking the superclass chain when the qualifier is a subclass.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.stubs.JSGenericsIndex;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeComparingCacheService;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ProcessingContext;
import com.intellij.util.TreeItem;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses override evaluateGenerics, evaluateGenericsFromQualifier and
 * canHaveGenericParameters, which is why the constructor is protected rather than private.
 */
public class JSGenericTypesEvaluator {
  /**
   * Shared instance returned by getInstance; it performs full inference, unlike NO_OP.
   */
  private static final JSGenericTypesEvaluator INSTANCE = new JSGenericTypesEvaluator();

  /**
   * Overrides only the two non-final entry points; every final evaluateGenerics overload delegates
   * to the five-argument one, so all of them return the input type unchanged on this instance.
   */
  public static final JSGenericTypesEvaluator NO_OP = new JSGenericTypesEvaluator() {
    @Override
    public @Nullable JSType evaluateGenerics(@Nullable JSType type,
                                             @Nullable JSExpression methodExpression,
                                             @Nullable PsiElement resolvedFunction,
                                             @Nullable GenericErrorReporter reporter,
                                             int paramToSkip) {
      // do not instantiate generics
      return type;
    }

    @Override
    public @NotNull JSType evaluateGenericsFromQualifier(@NotNull JSType type,
                                                         @NotNull JSExpression qualifier,
                                                         JSExpression methodExpression) {
      // do not instantiate generics
      return type;
    }
  };
  /**
   * Holds the name-to-candidates map while a parameter type is matched against an argument type.
   * The map is read back after matchGenericTypes, so candidates are recorded through this context
   * during the assignability check. isGenericProcessingInProgress tests for its presence.
   */
  public static final Key<MultiMap<String, JSType>> ourGenericArgumentsMapKey = Key.create("generic.arguments");
  public static final Key<Boolean> ourSuspendGenericEvaluation = Key.create("generic.suspend.evaluation");
  public static final Key<Boolean> ourHadContravariantGenerics = Key.create("generic.had.contravariant");

  protected JSGenericTypesEvaluator() {
  }

  /**
   * Always returns the inferring instance; callers that must leave generics untouched use NO_OP
   * instead.
   */
  public static JSGenericTypesEvaluator getInstance() {
    return INSTANCE;
  }

  /**
   * Uses -1 for paramToSkip, which means every call argument takes part in inference, and passes
   * no error reporter.
   */
  public final JSType evaluateGenerics(@Nullable JSType type,
                                 @Nullable JSExpression methodExpression,
                                 @Nullable PsiElement resolvedFunction) {
    return evaluateGenerics(type, methodExpression, resolvedFunction, -1);
  }

  public final JSType evaluateGenerics(@Nullable JSType type,
                                 @Nullable JSExpression methodExpression,
                                 @Nullable PsiElement resolvedFunction,
                                 int paramToSkip) {
    return evaluateGenerics(type, methodExpression, resolvedFunction, null, paramToSkip);
  }

  /**
   * A non-null type always yields a non-null result, because each path either returns the input or
   * a substituted copy of it.
   */
  @Nullable
  @Contract("!null, _, _, _ -> !null")
  public final JSType evaluateGenerics(@Nullable JSType type,
                                 @Nullable JSExpression methodExpression,
                                 @Nullable PsiElement resolvedFunction,
                                 @Nullable GenericErrorReporter reporter) {
    return evaluateGenerics(type, methodExpression, resolvedFunction, reporter, -1);
  }

  /**
   * paramToSkip is an argument index in the call that is left out of inference, or -1 to keep all
   * arguments.
   */
  @Contract("!null, _, _, _, _ -> !null")
  public @Nullable JSType evaluateGenerics(@Nullable JSType type,
                                           @Nullable JSExpression methodExpression,
                                           @Nullable PsiElement resolvedFunction,
                                           @Nullable GenericErrorReporter reporter,
                                           int paramToSkip) {

    // Null, any, special named, null, undefined and void types are returned as they are, since
    // there is nothing in them to instantiate.
    if (!canHaveGenericParameters(type)) return type;

    if (resolvedFunction != null) {
      // Keeps the original element when no function item can be derived from it, so
      // resolvedFunction stays non-null past this point if it was non-null before.
      JSFunctionItem calculatedFunction = JSPsiImplUtils.calculatePossibleFunction(resolvedFunction, methodExpression);
      if (calculatedFunction != null) resolvedFunction = calculatedFunction;
    }

    if (methodExpression instanceof JSReferenceExpression) {
      // Infer type from method expression qualifier (e.g. i: Interface<T>, i.test() will evaluate generic args from Interface)
      // in case of call expression argument (like call(i.test)) generic arg should be evaluated later using expected argument type
      // test(i); i.test() in case of such mapping test infer generic from call expression context
      final JSExpression m = ((JSReferenceExpression)methodExpression).getQualifier();
      if (m != null) {
        type = evaluateGenericsFromQualifier(type, m, methodExpression);
      }
    }

    // Infer type from call expression context
    // But do not try infer generic from call if in case of reference expression
    // test(i.test); if (i.test) they do not contribute any generics
    if (methodExpression != null && resolvedFunction != null) {
      // Only a direct call of the method expression contributes call arguments; a reference passed
      // as an argument or used in a condition does not.
      if (methodExpression.getParent() instanceof JSCallExpression) {
        // The substitutor holds defaults or explicit-argument handling plus inferred types, and
        // applyGenericArguments rewrites the generic parameters of type with it.
        JSTypeSubstitutor typeArguments = inferGenericTypesForCall(resolvedFunction, (JSCallExpression)methodExpression.getParent(), reporter, paramToSkip);
        type = JSTypeUtils.applyGenericArguments(type, typeArguments, reporter);
      }

      // Tagged templates go through a separate path because their first formal parameter receives
      // the template strings rather than an expression argument.
      if (methodExpression.getParent() instanceof ES6TaggedTemplateExpression) {
        ES6TaggedTemplateExpression taggedTemplate = ((ES6TaggedTemplateExpression) methodExpression.getParent());
        JSTypeSubstitutor typeArguments = inferGenericTypesForTaggedTemplateCall(resolvedFunction, taggedTemplate, reporter, paramToSkip);
        type = JSTypeUtils.applyGenericArguments(type, typeArguments, reporter);
      }
    }


    // Infer type from method expression qualifier (e.g. i: Interface<T>`, i.test(1) will evaluate generic args from Interface)
    if (methodExpression instanceof JSReferenceExpression) {
      final JSExpression m = ((JSReferenceExpression)methodExpression).getQualifier();
      if (m != null) {
        type = evaluateGenericsFromQualifier(type, m, methodExpression);
      }
    }
    return type;
  }

  /**
   * When the call site writes explicit type arguments, no defaults are supplied here, so only
   * inferred entries end up in the substitutor built by inferGenericTypesForCall.
   */
  @NotNull
  protected static JSTypeSubstitutor getDefaultTypeSubstitutor(@NotNull PsiElement typeParametersOwner, @NotNull JSCallExpression expression) {
    if (JSTypeUtils.hasTypeArguments(expression)) {
      return JSTypeSubstitutor.EMPTY;
    }
    return getSubstitutorForDefaultParameters(typeParametersOwner);
  }

  @NotNull
  private static JSTypeSubstitutor getSubstitutorForDefaultParameters(@NotNull PsiElement typeParametersOwner) {
    // Elements that cannot declare type parameters contribute no defaults.
    if (!(typeParametersOwner instanceof TypeScriptTypeParameterListOwner)) {
      return JSTypeSubstitutor.EMPTY;
    }
    TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(typeParametersOwner);
    if (parameters.length == 0) return JSTypeSubstitutor.EMPTY;
    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    for (TypeScriptTypeParameter parameter : parameters) {
      String name = parameter.getName();
      // Unnamed type parameters are skipped, because the substitutor is keyed by name.
      if (name != null) {
        JSType type = getTypeParameterDefaultType(parameter);
        // Each name maps to its default, else its constraint, else any; for example, <T extends
        // string> maps T to string.
        substitutor.put(name, type);
      }
    }
    return substitutor;
  }

  @NotNull
  protected static Set<String> getGenericNames(@Nullable PsiElement resolvedFunction) {
    // Returns the owner's type parameter names as a set, so a later contains check is cheap;
    // non-owners give an empty set.
    if (resolvedFunction instanceof TypeScriptTypeParameterListOwner) {
      TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(resolvedFunction);
      Set<String> paramNames = Arrays.stream(parameters).map(p -> p.getName()).collect(Collectors.toSet());
      return paramNames;
    }
    return Collections.emptySet();
  }

  /**
   * Walks every nested part of type and records, under the parameter index ownName, each generic
   * parameter whose name is in names. For example, index 1 with type (x: T) => U and names {T, U}
   * records T and U under key 1. A null type records nothing.
   */
  protected static void addGenericDependencyFromType(@NotNull Set<String> names,
                                                     @NotNull MultiMap<Integer, String> results,
                                                     int ownName,
                                                     @Nullable JSType type) {
    if (type == null) return;
    type.accept(new JSRecursiveTypeVisitor() {
      @Override
      public void visitJSType(@NotNull JSType type) {
        if (type instanceof JSGenericParameterImpl && names.contains(((JSGenericParameterImpl)type).getName())) {
          results.putValue(ownName, ((JSGenericParameterImpl)type).getName());
        }
      }
    });
  }

  /**
   * Returns the argument indices 0..argumentsLength-1 in the order they are matched during
   * inference. Only indices that also have a parameter type get dependency entries; later indices,
   * such as extra arguments with no formal parameter, have none.
   */
  @NotNull
  protected static Integer[] reorderByDependencies(int argumentsLength, @NotNull List<JSType> parameterTypes, @NotNull Set<String> names) {
    Integer[] result = new Integer[argumentsLength];
    MultiMap<Integer, String> results = new MultiMap<>();
    for (int i = 0; i < argumentsLength; i++) {
      result[i] = i;
      if (i < parameterTypes.size()) {
        JSType type = parameterTypes.get(i);
        addGenericDependencyFromType(names, results, i, type);
      }
    }
    // The comparator returns -1 only when the first index shares at least one generic name with
    // the second, and 1 in every other case, including two indices with no generics.
    Arrays.sort(result, (r1, r2) -> {
      Collection<String> all1 = results.get(r1);
      Collection<String> all2 = results.get(r2);
      return all1.stream().anyMatch(i -> all2.contains(i)) ? -1 : 1;
    });
    return result;
  }

  @NotNull
  protected static JSType getTypeParameterDefaultType(@NotNull TypeScriptTypeParameter parameter) {
    // A written default takes priority over the constraint; for <T extends object = {}> the
    // default {} is used.
    TypeScriptType defaultType = parameter.getDefault();
    if (defaultType == null) defaultType = parameter.getTypeConstraint();
    // Without default or constraint the type parameter falls back to any, created with the
    // parameter as its source.
    JSType type = defaultType == null ? JSAnyType.get(parameter, true) : TypeScriptTypeParser.buildTypeFromTypeScript(defaultType);
    return type;
  }

  @Contract("null->false")
  protected boolean canHaveGenericParameters(@Nullable JSType type) {
    if (type == null) return false;
    if ((type instanceof JSAnyType) || (type instanceof JSSpecialNamedTypeImpl) ||
        (type instanceof JSNullType) || (type instanceof JSUndefinedType) || (type instanceof JSVoidType)) {
      return false;
    }
    return true;
  }

  @NotNull
  protected JSTypeSubstitutor inferGenericTypesForCall(@NotNull PsiElement resolvedFunction,
                                                       @NotNull JSCallExpression callExpression,
                                                       @Nullable GenericErrorReporter reporter) {
    return inferGenericTypesForCall(resolvedFunction, callExpression, reporter, -1);
  }

  /**
   * Defaults are added first and inferred entries are put over them afterwards, so a type inferred
   * from an argument takes the place of a default for the same name.
   */
  @NotNull
  protected JSTypeSubstitutor inferGenericTypesForCall(@NotNull PsiElement resolvedFunction,
                                                       @NotNull JSCallExpression callExpression,
                                                       @Nullable GenericErrorReporter reporter,
                                                       int paramToSkip) {
    JSTypeSubstitutor result = new JSTypeSubstitutor();
    result.putAll(getDefaultTypeSubstitutor(resolvedFunction, callExpression));

    if (resolvedFunction instanceof JSFunctionItem) {
      JSExpression[] arguments = callExpression.getArguments();
      // No formal parameters are skipped for a plain call, and the list is padded with the rest
      // parameter type up to the number of arguments.
      List<JSType> parameterTypes = getParameterTypesForInference(((JSFunctionItem)resolvedFunction).getParameters(), 0, arguments.length);
      // Returns every candidate type collected per generic name; intersectGenericsForCall then
      // reduces these to one type per name.
      MultiMap<String, JSType> genericArguments = inferGenericArgumentsFromCall(parameterTypes, arguments, paramToSkip, resolvedFunction);
      result.putAll(intersectGenericsForCall(genericArguments, resolvedFunction, reporter));
    }

    return result;
  }

  @NotNull
  private JSTypeSubstitutor inferGenericTypesForTaggedTemplateCall(@NotNull PsiElement resolvedFunction,
                                                                   @NotNull ES6TaggedTemplateExpression template,
                                                                   @Nullable GenericErrorReporter reporter,
                                                                   int paramToSkip) {
    // Tagged templates have no explicit type argument check here, so the defaults from the type
    // parameter list always go in first.
    JSTypeSubstitutor result = new JSTypeSubstitutor();
    result.putAll(getSubstitutorForDefaultParameters(resolvedFunction));

    if (resolvedFunction instanceof JSFunctionItem) {
      JSStringTemplateExpression templateExpression = template.getTemplateExpression();
      // A tagged template without a template expression is treated as a call with no arguments.
      JSExpression[] arguments = templateExpression != null ? templateExpression.getArguments() : JSExpression.EMPTY_ARRAY;
      // Formal parameter 0 receives the template strings, so inference starts at formal 1 and
      // pairs it with the first embedded expression.
      List<JSType> parameterTypes = getParameterTypesForInference(((JSFunctionItem)resolvedFunction).getParameters(), 1, arguments.length);
      // Shifts the skipped index from formal-parameter numbering to expression numbering; for
      // example, paramToSkip 2 becomes 1, while -1 stays -1.
      int callArgumentToSkip = paramToSkip == -1 ? -1 : paramToSkip - 1;
      MultiMap<String, JSType> genericArguments = inferGenericArgumentsFromCall(parameterTypes, arguments, callArgumentToSkip, resolvedFunction);
      result.putAll(intersectGenericsForCall(genericArguments, resolvedFunction, reporter));
    }

    return result;
  }

  /**
   * Collects formal parameter types from index formalParametersToSkip onward and repeats the rest
   * parameter's type for surplus arguments. For example, formals (a: string, ...r: X) with 4
   * arguments and no skip give [string, X, X, X]. Zero formals give an empty list.
   */
  @NotNull
  private static List<JSType> getParameterTypesForInference(@NotNull JSParameterItem[] parameters,
                                                            int formalParametersToSkip,
                                                            int argumentsLength) {
    List<JSType> parameterTypes = ContainerUtil.newSmartList();
    JSType restParameterType = null;
    for (int i = 0; i < parameters.length; i++) {
      // Skipped formals are never checked for isRest, so a rest parameter among them does not
      // extend the list.
      if (i < formalParametersToSkip) continue;
      JSParameterItem parameter = parameters[i];
      JSType parameterType = parameter.getType();
      parameterTypes.add(parameterType);
      if (parameter.isRest()) restParameterType = parameterType;
    }

    // Padding only happens when a rest parameter was seen and there are more arguments than
    // collected types; otherwise the list keeps exactly one entry per unskipped formal.
    if (restParameterType != null && argumentsLength > parameterTypes.size()) {
      for (int i = parameterTypes.size(); i < argumentsLength; i++) parameterTypes.add(restParameterType);
    }
    return parameterTypes;
  }

  /**
   * Starts from the ordinary intersection and then, for each name whose candidates are all literal
   * types, replaces the result with the literal itself or with a composite of all literals. For
   * example, candidates 'a' and 'b' for T yield a composite of both rather than a single common
   * type. Names that intersectGenerics left unassigned stay unassigned.
   */
  private static JSTypeSubstitutor intersectGenericsForCall(MultiMap<String, JSType> map,
                                                            @NotNull PsiElement context,
                                                            @Nullable GenericErrorReporter reporter) {
    JSTypeSubstitutor result = intersectGenerics(map, context, reporter);
    for (Map.Entry<String, Collection<JSType>> entry : map.entrySet()) {
      String key = entry.getKey();
      if (!result.containsKey(key)) continue; //intersect failed?
      Collection<JSType> types = entry.getValue();
      if (types == null || !types.stream().allMatch(t -> t instanceof JSLiteralType)) continue;
      result.put(key, types.size() == 1 ? types.iterator().next() : new JSCompositeTypeImpl(JSTypeSourceFactory.createTypeSource(context, true), ContainerUtil.newArrayList(types)));
    }

    return result;
  }

  @NotNull
  protected static JSTypeSubstitutor intersectGenerics(MultiMap<String, JSType> map,
                                                       @Nullable PsiElement context,
                                                       @Nullable GenericErrorReporter reporter) {
    JSTypeSubstitutor result = new JSTypeSubstitutor();
    // The processing context comes from JSTypeComparingCacheService so assignability checks can
    // reuse its cache; a null context compares without one.
    ProcessingContext processingContext = context == null ? null : JSTypeComparingCacheService.getProcessingContextWithCache(context);
    for (Map.Entry<String, Collection<JSType>> entry : map.entrySet()) {
      Collection<JSType> rawTypes = entry.getValue();
      // Candidate lists reaching here are expected to be non-empty, since a name only enters the
      // MultiMap together with a value.
      assert rawTypes.size() > 0;
      String parameterName = entry.getKey();
      addTypesForParameter(rawTypes, parameterName, result, processingContext, reporter);
    }

    return result;
  }

  /**
   * Picks one type for a generic name from its candidates and puts it into result, or leaves the
   * name out. One candidate is taken as is. With several candidates, generic parameters and nulls
   * are dropped, unless that leaves nothing, and a candidate to which all others are assignable is
   * chosen.
   */
  private static void addTypesForParameter(@NotNull Collection<JSType> rawTypes,
                                           @NotNull String parameterName,
                                           @NotNull JSTypeSubstitutor result,
                                           @Nullable ProcessingContext processingContext,
                                           @Nullable GenericErrorReporter reporter) {
    if (rawTypes.size() == 0) return;
    if (rawTypes.size() == 1) {
      result.put(parameterName, ContainerUtil.getFirstItem(rawTypes));
      return;
    }
    // Computed on all raw candidates before filtering, so one implicit candidate, even a generic
    // one, changes the failure handling below.
    boolean hasImplicitly = checkImplicitFlags(rawTypes);

    List<JSType> typesWithoutGenerics = rawTypes.stream().filter(el -> !(el instanceof JSGenericParameterImpl) && el != null).collect(Collectors.toList());
    Collection<JSType> typesToIntersect = typesWithoutGenerics.isEmpty() ? rawTypes : typesWithoutGenerics;
    JSType type = intersectTypes(typesToIntersect, processingContext);
    if (type != null) {
      result.put(parameterName, type);
      return;
    }
    // If no common type exists and some candidate was not written explicitly, the name stays
    // unassigned and any default put earlier is kept.
    if (hasImplicitly) return;

    if (typesWithoutGenerics.size() > 0) {
      // Otherwise the first non-generic candidate wins. For example, strict candidates number and
      // string have no common type, so number is used and the error is reported because there were
      // two.
      result.put(parameterName, typesWithoutGenerics.get(0));
      if (reporter != null && typesWithoutGenerics.size() > 1) {
        reporter.error("typescript.validation.cannot.find.best.common.type");
      }
    }
  }

  /**
   * Returns true as soon as one candidate has no valuable type or a valuable type whose source is
   * not strict; it returns false only when every candidate is strict. An empty collection returns
   * false.
   */
  private static boolean checkImplicitFlags(@NotNull Collection<JSType> types) {
    boolean hasImplicitly = false;
    for (JSType type : types) {
      JSType valuableType = JSTypeUtils.getValuableType(type);
      if (valuableType != null && valuableType.isSourceStrict()) continue;
      hasImplicitly = true;
      break;
    }
    return hasImplicitly;
  }

  @Nullable
  private static JSType intersectTypes(@NotNull Collection<JSType> types,
                                       @Nullable ProcessingContext context) {
    // Copied so every candidate is compared against the full list, including entries skipped as
    // the outer choice below.
    Collection<JSType> typesForSearch = ContainerUtil.newArrayList(types);
    JSType firstNamed = null;
    for (JSType type : types) {
      if (firstNamed == null && (type instanceof JSNamedType)) {
        firstNamed = type;
      }
      // Null entries and non-strict TypeScript types can never be chosen, but they remain in
      // typesForSearch and must still be assignable to the chosen type.
      if (type == null) continue;
      final JSTypeSource source = type.getSource();
      if (source.isTypeScript()) {
        JSType currentType = JSTypeUtils.getValuableType(type);
        if (!currentType.getSource().isStrict()) continue;
      }

      // A candidate wins when every other candidate is directly assignable to it. For example,
      // among [Dog, Animal] with Dog assignable to Animal, Animal is returned. Earlier candidates
      // win ties.
      boolean result = true;
      for (JSType jsType : typesForSearch) {
        if (jsType != type && !type.isDirectlyAssignableType(jsType, context)) {
          result = false;
          break;
        }
      }
      if (result) return type;
    }
    // Null means no candidate covers all the others.
    return null;
  }

  @NotNull
  public final MultiMap<String, JSType> inferGenericArgumentsFromCall(List<JSType> parameterTypes,
                                                                JSExpression[] arguments,
                                                                int callArgumentToSkip,
                                                                PsiElement resolvedFunction) {
    // Argument types are wrapped in suppliers so that arguments whose parameter type has no
    // generics are never evaluated. With no skipped argument the plain expression type is used;
    // otherwise each argument gets its contextual type mapped for the resolved overload.
    List<Supplier<JSType>> argumentProviders = Arrays.stream(arguments)
      .map(el -> callArgumentToSkip == -1
                 ? (Supplier<JSType>)() -> TypeScriptGenericTypesEvaluator.getParameterExpressionType(el, false)
                 : () -> getContextualParameterType(el, resolvedFunction))
      .collect(Collectors.toList());
    return inferGenericArgumentsFromCall(parameterTypes, argumentProviders, callArgumentToSkip, resolvedFunction);
  }

  private static JSType getContextualParameterType(@NotNull JSExpression expression, @Nullable PsiElement resolvedFunction) {
    if (resolvedFunction == null) {
      return TypeScriptGenericTypesEvaluator.getParameterExpressionType(expression, false);
    }
    // Passing true asks for the contextual parameter type of the expression, which is then mapped
    // onto the chosen overload of resolvedFunction.
    return TypeScriptSignatureChooser.mapContextualTypeForOverload(TypeScriptGenericTypesEvaluator.getParameterExpressionType(expression, true), resolvedFunction);
  }

  @NotNull
  public MultiMap<String, JSType> inferGenericArgumentsFromCall(List<JSType> parameterTypes,
                                                                List<Supplier<JSType>> arguments,
                                                                int callArgumentToSkip,
                                                                PsiElement resolvedFunction) {
    // Dependencies between parameters decide the matching order, so arguments whose types share
    // generic names with others are handled earlier.
    Set<String> names = getGenericNames(resolvedFunction);
    Integer[] newIndices = reorderByDependencies(arguments.size(), parameterTypes, names);

    MultiMap<String, JSType> genericArguments = MultiMap.createSmart();
    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    ProcessingContext processingContext = JSTypeComparingCacheService.getProcessingContextWithCache(resolvedFunction);
    // The candidate map is attached to the shared context so the assignability check run by
    // matchGenericTypes can add to it. The same map is returned after the loop.
    processingContext.put(ourGenericArgumentsMapKey, genericArguments);

    for (int i = 0; i < arguments.size(); i++) {
      // i is the matching step and j the actual argument and parameter index after reordering.
      int j = newIndices[i];
      if (j == callArgumentToSkip) continue;//skip bound argument
      // This stops matching all remaining steps, not only this index, once a reordered index has
      // no formal parameter.
      if (j >= parameterTypes.size()) break;

      JSType paramType = parameterTypes.get(j);
      // A typeof parameter type is resolved first so that generics hidden behind it can be
      // matched.
      if (paramType instanceof JSTypeofTypeImpl) paramType = paramType.substitute();

      if (!substitutor.isEmpty()) {
        // Generics already fixed by earlier arguments are substituted into this parameter type.
        // For example, with map(a: T[], f: (x: T) => U), once a fixes T to number, f is matched as
        // (x: number) => U and only U remains to be inferred.
        paramType = JSTypeUtils.applyGenericArguments(paramType, substitutor, true);
      }
      // Parameters with no remaining generic parameter add nothing, and their argument supplier is
      // never called.
      if (!JSTypeUtils.hasGenericParameter(paramType)) continue;

      JSType exprType = arguments.get(j).get();
      if (exprType != null && exprType.isTypeScript()) {
        PsiElement sourceElement = exprType.getSource().getSourceElement();
        // A TypeScript argument type is replaced by the explicit type of its source element, or
        // any, when a source element exists.
        exprType = sourceElement != null ? TypeScriptGenericTypesEvaluator.getExplicitTypeOrAny(sourceElement, exprType) : exprType;
      }

      matchGenericTypes(processingContext, exprType, paramType, resolvedFunction);

      for (Map.Entry<String, Collection<JSType>> entry : genericArguments.entrySet()) {
        String key = entry.getKey();
        Collection<JSType> types = entry.getValue();
        // Only names with exactly one candidate so far are fixed, and putIfAbsent keeps the first
        // fixed value for later steps.
        if (types.size() == 1) substitutor.putIfAbsent(key, types.iterator().next());
      }
    }

    return genericArguments;
  }

  /**
   * Runs a single match between an argument type and a parameter type with no invoked element, so
   * no return type is considered when marking generics. A null on either side yields an empty map.
   */
  protected static MultiMap<String, JSType> findGenericsTypeValues(@Nullable JSType exprType,
                                                                @Nullable JSType paramType,
                                                                @Nullable PsiElement context) {
    if (exprType == null || paramType == null) {
      return MultiMap.empty();
    }
    MultiMap<String, JSType> genericArguments = MultiMap.createSmart();
    ProcessingContext processingContext = JSTypeComparingCacheService.getProcessingContextWithCache(context);
    processingContext.put(ourGenericArgumentsMapKey, genericArguments);
    matchGenericTypes(processingContext, exprType, paramType, null);
    return genericArguments;
  }

  /**
   * Wraps each generic parameter in paramType in a JSGenericParameterApplierImpl and runs the
   * assignability check only for its effect on the candidate map in processingContext; the boolean
   * result is ignored. The applier's flag is true when the generic appears in the top-level
   * expansion of the parameter type but not in that of the invoked function's return type. For
   * example, f<T>(x: T): T[] sets it for T, while f<T>(x: T): T does not.
   */
  public static void matchGenericTypes(@NotNull ProcessingContext processingContext,
                                        @Nullable JSType exprType,
                                        @NotNull JSType paramType,
                                        @Nullable PsiElement invokedElement) {
    JSType returnType = null;
    // Return type generics are only known when the invoked element is a function item; otherwise
    // the return list is empty and the flag depends on the parameter alone.
    if (invokedElement instanceof JSFunctionItem) {
      returnType = ((JSFunctionItem)invokedElement).getReturnType();
    }

    List<JSGenericParameterImpl> topLevelParamGenerics = getTopLevelGenerics(paramType);
    List<JSGenericParameterImpl> topLevelReturnGenerics = getTopLevelGenerics(returnType);

    paramType = JSTypeUtils.applyCompositeMapping(paramType, type -> {
      if (!(type instanceof JSGenericParameterImpl)) return type;
      JSGenericParameterImpl genericParameter = (JSGenericParameterImpl)type;
      return new JSGenericParameterApplierImpl(genericParameter,
                                               topLevelParamGenerics.stream().anyMatch(p -> p.isEquivalentTo(genericParameter,null)) &&
                                               topLevelReturnGenerics.stream().noneMatch(p -> p.isEquivalentTo(genericParameter,null)));
    });

    paramType.isDirectlyAssignableType(exprType, processingContext);
  }

  @NotNull
  private static List<JSGenericParameterImpl> getTopLevelGenerics(@Nullable JSType paramType) {
    List<JSGenericParameterImpl> topLevelGenerics = ContainerUtil.newArrayList();
    // The processor always returns true, so every expanded part is checked and each generic
    // parameter among them is collected.
    JSTypeUtils.processExpandedType(t -> {
      if (t instanceof JSGenericParameterImpl) topLevelGenerics.add((JSGenericParameterImpl)t);
      return true;
    }, paramType);
    return topLevelGenerics;
  }


  /**
   * Infer type from qualifier, like a.test().
   */
  @NotNull
  public JSType evaluateGenericsFromQualifier(@NotNull JSType type,
                                              @NotNull JSExpression qualifier,
                                              JSExpression methodExpression) {
    // Generic names are looked up from the element the type came from; for a parameter, its
    // declaring function's namespace is used instead.
    PsiElement sourceElement = type.getSource().getSourceElement();
    List<String> javaScriptGenericParameters = null;

    JSQualifiedName qualifiedName = null;

    PsiElement namespaceElement = sourceElement;
    if (namespaceElement instanceof JSParameter) {
      namespaceElement = ((JSParameter)namespaceElement).getDeclaringFunction();
    }

    if (namespaceElement instanceof JSPsiElementBase && namespaceElement.isValid()) {
      qualifiedName = ((JSPsiElementBase)namespaceElement).getNamespace();
      PsiFile file = namespaceElement.getContainingFile();
      // Climbs from the innermost namespace outward until the index lists generic parameters for
      // it. For example, if a.B declares generics and a.B.c does not, qualifiedName ends up as
      // a.B. It becomes null when no level has any.
      while (qualifiedName != null && (javaScriptGenericParameters = JSGenericsIndex.findGenericParameters(qualifiedName.getQualifiedName(), file)) == null) {
        qualifiedName = qualifiedName.getParent();
      }
      if (javaScriptGenericParameters != null) {
        final List<String> genericParameters = javaScriptGenericParameters;
        // Plain named types whose text equals one of those generic names are rewritten into
        // generic parameters so they can be substituted below.
        type = JSTypeUtils.applyCompositeMapping(type, t -> {
          if (t instanceof JSTypeImpl && genericParameters.contains(t.getTypeText())) {
            return new JSGenericParameterImpl((t).getTypeText(), t.getSource());
          }
          return t;
        });
      }
    }

    // When this holds, qualifiedName is non-null, because the generic list is only assigned inside
    // the loop while qualifiedName is non-null.
    if (javaScriptGenericParameters != null && JSTypeUtils.hasGenericParameter(type)) {
      JSType qualifierType = JSResolveUtil.getExpressionJSType(qualifier);
      if (qualifierType != null) {
        qualifierType = JSTypeUtils.unwrapDecorations(qualifierType);
        // Type arguments come from the qualifier's type, which may be the generic class itself or
        // a subclass of it.
        Map<String, JSType> typeArguments = findTypeArgumentsForClassInHierarchy(qualifierType, qualifiedName, sourceElement);
        type = JSTypeUtils.applyGenericArguments(type, typeArguments);
      }
    }
    return type;
  }


  /**
   * Maps the generic parameter names of the class at parentClassNamespace to concrete types, based
   * on genericType. When genericType is that class, names and arguments are paired by position and
   * truncated to the shorter list; for example, class Box<T, U> used as Box<string> gives {T:
   * string}. Otherwise the mapping starts from genericType's own arguments and is carried up the
   * superclass chain.
   */
  @NotNull
  public static JSTypeSubstitutor findTypeArgumentsForClassInHierarchy(@NotNull JSType genericType,
                                                                        @NotNull JSQualifiedName parentClassNamespace,
                                                                        @NotNull PsiElement scopeElement) {

    String qName = JSTypeUtils.getQualifiedNameMatchingType(genericType, true);
    // A type with no matching qualified name gives no arguments.
    if (qName == null) {
      return JSTypeSubstitutor.EMPTY;
    }

    String parentClassName = parentClassNamespace.getQualifiedName();
    if (parentClassName.equals(qName)) {
      List<String> genericParameters = JSGenericsIndex.findGenericParameters(parentClassName, scopeElement.getContainingFile());
      if (genericParameters == null) {
        return JSTypeSubstitutor.EMPTY;
      }
      List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
      if (arguments == null) {
        return JSTypeSubstitutor.EMPTY;
      }
      JSTypeSubstitutor typeArguments = new JSTypeSubstitutor();
      for (int i = 0; i < genericParameters.size(); i++) {
        if (i >= arguments.size()) break;
        typeArguments.put(genericParameters.get(i), arguments.get(i));
      }
      return typeArguments;
    }


    GlobalSearchScope scope = JSResolveUtil.getResolveScope(scopeElement);
    JSTypeSubstitutor typeArguments = getTypeArgumentsMap(genericType, scope);

    return applyTypeSubstitutorUpToParentClass(qName, parentClassName, scopeElement, typeArguments);
  }

  /**
   * Collects the superclasses between qName and parentClassName, from the class next to qName up
   * to and including parentClassName, by walking parent links and prepending each one. Each step
   * builds that superclass type, applies the current substitutor and rebuilds the substitutor from
   * its arguments. This translates the names of the first class into the names of parentClassName.
   */
  @NotNull
  public static JSTypeSubstitutor applyTypeSubstitutorUpToParentClass(@NotNull String qName,
                                                                       @NotNull String parentClassName,
                                                                       @NotNull PsiElement scopeElement,
                                                                       @NotNull JSTypeSubstitutor typeArguments) {
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(scopeElement);
    TreeItem<String> root = JSTypeEvaluateManager.buildSuperClassesHierarchy(qName, scope);
    TreeItem<String> parentClass = JSTypeEvaluateManager.findSuperClass(root, parentClassName);
    List<String> pathToSuperClass = new ArrayList<>();
    // If parentClassName is not found, the path is empty and the input substitutor is returned
    // unchanged; the root itself is never added.
    while (parentClass != null && parentClass != root) {
      pathToSuperClass.add(0, parentClass.getData());
      parentClass = parentClass.getParent();
    }

    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(scopeElement, true);
    for (String superClass : pathToSuperClass) {
      JSType type = JSTypeUtils.createType(superClass, typeSource);
      if (type == null) {
        // One superclass that cannot be turned into a type discards the whole mapping.
        return JSTypeSubstitutor.EMPTY;
      }
      type = JSTypeUtils.applyGenericArguments(type, typeArguments);
      typeArguments = getTypeArgumentsMap(type, scope);
    }
    return typeArguments;
  }

  /**
   * Pairs the index's generic parameter names for genericType's class with its type arguments by
   * position. It returns an empty substitutor when the index has no names, and EMPTY when the type
   * has no qualified name or no arguments.
   */
  private static JSTypeSubstitutor getTypeArgumentsMap(JSType genericType, @NotNull GlobalSearchScope scope) {
    String qName = JSTypeUtils.getQualifiedNameMatchingType(genericType, true);
    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
    if (qName != null && arguments != null) {
      JSTypeSubstitutor typeArguments = new JSTypeSubstitutor();
      List<String> genericParameters = JSGenericsIndex.findGenericParameters(qName, scope);
      if (genericParameters != null) {
        for (int i = 0; i < genericParameters.size(); i++) {
          if (i >= arguments.size()) break;
          typeArguments.put(genericParameters.get(i), arguments.get(i));
        }
      }

      return typeArguments;
    }
    else {
      return JSTypeSubstitutor.EMPTY;
    }
  }

  @Contract("null -> false")
  public static boolean isGenericProcessingInProgress(@Nullable ProcessingContext context) {
    // True for any context on which the candidate map has been set, as
    // inferGenericArgumentsFromCall and findGenericsTypeValues do before matching.
    return context != null && context.get(ourGenericArgumentsMapKey) != null;
  }

  /**
   * Receives a message key; the only key passed here is the one reporting that no common type
   * exists among several candidates.
   */
  public interface GenericErrorReporter {
    void error(@NotNull String text);
  }
}

/*
 * Infers the types that stand in for generic type parameters, both for TypeScript-style calls and
 * for JavaScript generics declared through JSGenericsIndex. For a call, inferGenericTypesForCall
 * starts from the callee's parameter defaults, matches each argument type against its parameter
 * type in dependency order, matches the contextual expected type against the declared return type,
 * and reduces the candidates gathered for each generic to a single type in a JSTypeSubstitutor.
 * Each match rewrites the parameter type's generics, stores a JSGenericApplyingContext in the
 * shared ProcessingContext under ourGenericArgumentsMapKey, runs an assignability check, and then
 * clears the key; the MultiMap handed to that context is how candidates come back. For plain
 * JavaScript, named types are turned into generic parameters found up the namespace chain, and
 * their values are read from the qualifier's type, carried through the superclass hierarchy when
 * the generics belong to an ancestor class.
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
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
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
import com.intellij.lang.javascript.psi.types.JSCompositeTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLazyExpressionType;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSUtilType;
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
 * Base evaluator whose static helpers do the matching, intersection and hierarchy walking, while
 * the instance methods tie them to a resolved call.
 */
public abstract class JSGenericTypesEvaluatorBase implements JSGenericTypesEvaluator {

  @NotNull
  public static JSTypeSubstitutor getTypeSubstitutorForExplicitThisParameterType(@NotNull Getter<? extends JSType> qualifierType,
                                                                                 @Nullable PsiElement resolvedFunction) {
    // Only a TypeScript function can declare an explicit `this` type, so every other callee yields
    // no substitutions.
    if (!(resolvedFunction instanceof TypeScriptFunction)) return JSTypeSubstitutor.EMPTY;

    final JSType definedType = ((TypeScriptFunction)resolvedFunction).getExplicitThisType();
    // The qualifier type is fetched from the Getter only in this branch, so it is evaluated only
    // when the declared `this` type actually mentions generic parameters; there is no call item,
    // so the contextual-widening step inside matching is skipped.
    if (JSTypeUtils.hasForeignGenericParameter(definedType)) {
      return findAndIntersectGenericsTypeValues(qualifierType.get(), definedType, resolvedFunction, null);
    }
    return JSTypeSubstitutor.EMPTY;
  }

  @NotNull
  protected Function.Mono<JSType> getJSQualifierGenericsRemapper(@Nullable final JSExpression methodExpression) {
    if (methodExpression instanceof JSReferenceExpression) {
      final JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
      if (qualifier != null) {
        return type -> evaluateJSGenericsFromQualifier(type, qualifier);
      }
    }
    return Functions.id();
  }

  @NotNull
  protected static JSTypeSubstitutor getDefaultTypeSubstitutor(@NotNull PsiElement typeParametersOwner, @NotNull JSCallItem callItem) {
    // Explicit type arguments such as `f<string>()` switch off defaults entirely, so no parameter
    // falls back to its default or constraint here.
    if (JSTypeUtils.hasTypeArguments(callItem)) {
      return JSTypeSubstitutor.EMPTY;
    }
    return getSubstitutorForDefaultParameters(typeParametersOwner);
  }

  @NotNull
  protected static JSTypeSubstitutor getSubstitutorForDefaultParameters(@NotNull PsiElement typeParametersOwner) {
    if (!(typeParametersOwner instanceof TypeScriptTypeParameterListOwner)) return JSTypeSubstitutor.EMPTY;
    TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(typeParametersOwner);

    // A constructor with no type parameters of its own takes them from its containing class, but
    // only when that class is not an interface; `new Box()` therefore picks up Box's defaults.
    if (parameters.length == 0) {
      if (typeParametersOwner instanceof JSFunction && ((JSFunction)typeParametersOwner).isConstructor()) {
        JSClass jsClass = JSUtils.getMemberContainingClass(typeParametersOwner);
        if (jsClass != null && !jsClass.isInterface()) {
          return getSubstitutorForDefaultParameters(jsClass);
        }
      }

      return JSTypeSubstitutor.EMPTY;
    }

    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    for (TypeScriptTypeParameter parameter : parameters) {
      String name = parameter.getName();
      // Type parameters without a name are skipped and get no entry.
      if (name != null) {
        JSTypeSubstitutor.JSTypeGenericId id = parameter.getGenericId();
        JSType type = getTypeParameterDefaultType(parameter);

        substitutor.put(id, type);
      }
    }
    return substitutor;
  }

  @NotNull
  protected static Set<JSTypeSubstitutor.JSTypeGenericId> getGenericNames(@Nullable PsiElement resolvedFunction) {
    if (resolvedFunction instanceof TypeScriptTypeParameterListOwner) {
      TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(resolvedFunction);

      return Arrays.stream(parameters).map((p) -> p.getGenericId()).collect(Collectors.toSet());
    }
    return Collections.emptySet();
  }

  /**
   * Walks every type nested in `type` and records under key ownName each generic parameter whose
   * id is in `generics`; a null type adds nothing.
   */
  protected static void addGenericDependencyFromType(@NotNull final Set<JSTypeSubstitutor.JSTypeGenericId> generics,
                                                     @NotNull final MultiMap<Integer, JSTypeSubstitutor.JSTypeGenericId> results,
                                                     final int ownName,
                                                     @Nullable JSType type) {
    if (type == null) return;
    type.accept(new JSRecursiveTypeVisitor() {
      @Override
      public void visitJSType(@NotNull JSType type) {
        if (type instanceof JSGenericParameterImpl &&
            generics.contains(((JSGenericParameterImpl)type).getGenericId())) {
          results.putValue(ownName, ((JSGenericParameterImpl)type).getGenericId());
        }
      }
    });
  }
  /**
   * Orders parameters according to their dependencies on generics
   *
   * @param argumentsLength count of matched arguments to parameters
   * @return array of indices where element value corresponds to an index of a parameter type
   */
  @NotNull
  protected static Integer[] reorderByDependencies(int argumentsLength, @NotNull List<? extends JSType> parameterTypes, @NotNull Set<JSTypeSubstitutor.JSTypeGenericId> generics) {
    // Each parameter index starts at its own position, and the list of callee generics found in
    // that parameter type is recorded under that index.
    Integer[] result = new Integer[argumentsLength];
    MultiMap<Integer, JSTypeSubstitutor.JSTypeGenericId> results = new MultiMap<>();

    for (int i = 0; i < argumentsLength; ++i) {
      result[i] = i;
      // Argument positions beyond the parameter list still get an index, but they record no
      // dependencies.
      if (i < parameterTypes.size()) addGenericDependencyFromType(generics, results, i, parameterTypes.get(i));
    }
    // The comparator returns 0 only when the two looked-up collections are the same object.
    // Otherwise it returns -1 when r1's generics share at least one id with r2's, and 1 when they
    // share none, so an index that shares a generic with another is placed ahead of it.
    Arrays.sort(result, (r1, r2) -> {
      Collection<JSTypeSubstitutor.JSTypeGenericId> all1 = results.get(r1);
      Collection<JSTypeSubstitutor.JSTypeGenericId> all2 = results.get(r2);
      if (all1 == all2) return 0;
      return all1.stream().anyMatch(i1 -> all2.contains(i1)) ? -1 : 1;
    });
    return result;
  }

  @NotNull
  protected static JSType getTypeParameterDefaultType(@NotNull TypeScriptTypeParameter parameter) {
    // Precedence is default, then constraint, then any: `T extends string = "a"` gives "a", `T
    // extends string` gives string, and a bare `T` gives any.
    TypeScriptType defaultType = parameter.getDefault();
    if (defaultType == null) defaultType = parameter.getTypeConstraint();
    JSType type = defaultType == null ? JSAnyType.get(parameter, true) : defaultType.getJSType();
    return type;
  }

  @Contract("null->false")
  protected static boolean canHaveGenericParameters(@Nullable JSType type) {
    if (type == null) return false;
    if (type instanceof JSUtilType) return type instanceof JSArrayType || type instanceof JSFunctionType;
    return true;
  }

  @NotNull
  protected JSTypeSubstitutor inferGenericTypesForCall(@NotNull PsiElement resolvedFunction,
                                                       @NotNull JSCallItem callItem,
                                                       @Nullable GenericErrorReporter reporter,
                                                       @NotNull Collection<JSTypeSubstitutor.JSTypeGenericId> explicitArguments,
                                                       int paramToSkip) {
    JSTypeSubstitutor result = new JSTypeSubstitutor();

    if (paramToSkip == -1) {
      // Defaults are added to the result before anything is inferred from arguments or the return
      // type.
      result.putAll(getDefaultTypeSubstitutor(resolvedFunction, callItem));
    }

    if (resolvedFunction instanceof JSFunctionItem) {
      // Argument types are fetched in contextual mode exactly when an argument is being skipped.
      boolean isContextual = paramToSkip != -1;
      List<JSType> argumentTypes = callItem.getArgumentTypes(isContextual);
      int length = argumentTypes.size();
      // The parameter list is extended by the rest parameter so that every argument has a
      // parameter type to match against.
      List<JSType> parameterTypes = getParameterTypesForInference(((JSFunctionItem)resolvedFunction).getParameters(), length);
      Condition<JSType> condition = getExcludeExplicitArgumentsCondition(explicitArguments);
      MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType>
        genericArguments = inferGenericArgumentsFromCall(argumentTypes, parameterTypes, paramToSkip, resolvedFunction, condition, isContextual, callItem);
      // The return type is matched only for generics that are neither given explicitly nor already
      // have a candidate from the arguments. For `f<T>(x: T): T`, a T inferred from `x` is
      // therefore not also taken from the expected type.
      result.putAll(getTypeSubstitutorForReturnType(resolvedFunction, callItem,
                                                    Conditions.and(condition, type -> {
                                                      if (type instanceof JSGenericParameterImpl) {
                                                        JSTypeSubstitutor.JSTypeGenericId id = ((JSGenericParameterImpl)type).getGenericId();
                                                        return !genericArguments.containsKey(id);
                                                      }
                                                      return true;
                                                    })));

      // Values derived from the arguments are added after those taken from the return type.
      result.putAll(intersectGenericsForCall(genericArguments, resolvedFunction, reporter));
    }
    return result;
  }

  /**
   * Excludes consumption of explicit generic arguments
   */
  @NotNull
  public static Condition<JSType> getExcludeExplicitArgumentsCondition(@NotNull Collection<JSTypeSubstitutor.JSTypeGenericId> explicitArguments) {
    // Accepts only generic parameters whose ids were not given explicitly, and rejects every other
    // type. With explicit T, the parameter type T is rejected while U is still accepted.
    Condition<JSType> condition = type -> type instanceof JSGenericParameterImpl &&
                                         !explicitArguments.contains(((JSGenericParameterImpl)type).getGenericId());
    return condition;
  }

  @NotNull
  protected JSTypeSubstitutor getTypeSubstitutorForReturnType(@NotNull PsiElement resolvedFunction,
                                                              @NotNull JSCallItem callItem,
                                                              @NotNull Condition<? super JSType> condition) {
    if (resolvedFunction instanceof JSFunction && callItem instanceof JSExpression) {
      JSFunction function = (JSFunction)resolvedFunction;
      PsiElement typeElement = function.getReturnTypeElement();
      if (typeElement != null) {
        JSType returnType = function.getReturnType();

        // Return types that contain no acceptable generic parameter are skipped, because matching
        // them could bind nothing.
        if (JSTypeUtils.hasTypes(returnType, false, condition)) {
          JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)callItem, JSExpectedTypeKind.CONTEXTUAL);
          return findAndIntersectGenericsTypeValues(expectedType, returnType, resolvedFunction, callItem);
        }
      }
    }
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * Collects the parameter types, repeating the rest parameter type until the arguments are covered.
   */
  @NotNull
  private static List<JSType> getParameterTypesForInference(@NotNull JSParameterItem[] parameters, int argumentsLength) {
    List<JSType> parameterTypes = ContainerUtil.newSmartList();
    JSType restParameterType = null;
    for (JSParameterItem parameter : parameters) {
      JSType parameterType = parameter.getSimpleType();
      parameterTypes.add(parameterType);
      // If several parameters were flagged as rest, the last one wins.
      if (parameter.isRest()) {
        restParameterType = parameterType;
      }
    }
    if (restParameterType != null && argumentsLength > parameterTypes.size()) {
      for (int i = parameterTypes.size(); i < argumentsLength; ++i) {
        parameterTypes.add(restParameterType);
      }
    }
    return parameterTypes;
  }

  /**
   * After normal intersection, a generic whose candidates are all literal types is rebound to
   * those literals. One candidate is used directly; several, such as "a" and "b", become a
   * composite type of all of them. This replaces the single common type that intersection may have
   * chosen.
   */
  private static JSTypeSubstitutor intersectGenericsForCall(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> map,
                                                            @NotNull PsiElement context,
                                                            @Nullable GenericErrorReporter reporter) {
    JSTypeSubstitutor result = intersectGenerics(map, context, reporter);

    for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : map.entrySet()) {
      final JSTypeSubstitutor.JSTypeGenericId key = entry.getKey();
      // Only generics that intersection actually bound are revisited; the ones left unbound stay
      // unbound.
      if (!result.containsId(key)) continue;

      final Collection<JSType> types = entry.getValue();

      if (types != null && types.stream().allMatch((t) -> t instanceof JSLiteralType)) {
        result.put(key, types.size() == 1
                    ? types.iterator().next()
                    : new JSCompositeTypeImpl(JSTypeSourceFactory.createTypeSource(context, true), ContainerUtil.newArrayList(types)));
      }
    }
    return result;
  }

  @NotNull
  protected static JSTypeSubstitutor intersectGenerics(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> map,
                                                       @Nullable PsiElement context,
                                                       @Nullable GenericErrorReporter reporter) {
    JSTypeSubstitutor result = new JSTypeSubstitutor();
    // With no context element there is no cached processing context, and the assignability checks
    // below run with null.
    ProcessingContext processingContext = context == null ? null : JSTypeComparingContextService.getProcessingContextWithCache(context);

    for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : map.entrySet()) {
      Collection<JSType> rawTypes = entry.getValue();
      // A MultiMap entry exists only after a value has been put, so every key has at least one
      // candidate.
      assert rawTypes.size() > 0;
      final JSTypeSubstitutor.JSTypeGenericId parameterName = entry.getKey();
      addTypesForParameter(rawTypes, parameterName, result, processingContext, reporter);
    }

    return result;
  }

  private static void addTypesForParameter(@NotNull Collection<JSType> rawTypes,
                                           @NotNull JSTypeSubstitutor.JSTypeGenericId parameterId,
                                           @NotNull JSTypeSubstitutor result,
                                           @Nullable ProcessingContext processingContext,
                                           @Nullable GenericErrorReporter reporter) {
    // Picks one type for a generic from its candidates. A single candidate is used as is.
    // Otherwise the candidate to which all the others are assignable is chosen; if there is none,
    // the generic is left unbound when any candidate came from a non-strict source. In the
    // remaining case the first concrete candidate is used, and an error is reported when concrete
    // candidates disagree.
    if (rawTypes.size() == 0) {
      return;
    }
    if (rawTypes.size() == 1) {
      result.put(parameterId, ContainerUtil.getFirstItem(rawTypes));
      return;
    }

    // This looks at the raw candidates, including generic and null ones, before they are filtered.
    boolean hasImplicitly = checkImplicitFlags(rawTypes);

    // Generic parameters, null entries and the null/undefined types are dropped. If nothing is
    // left, the raw list is intersected instead, so a generic bound only to `undefined` still gets
    // a value.
    List<JSType> typesWithoutGenerics = ContainerUtil.filter(rawTypes, type -> !(type instanceof JSGenericParameterImpl) &&
                                                                               type != null &&
                                                                               !JSCompositeTypeBaseImpl.isNullOrUndefinedType(type));
    Collection<JSType> typesToIntersect = typesWithoutGenerics.isEmpty() ? rawTypes : typesWithoutGenerics;
    JSType type = intersectTypes(typesToIntersect, processingContext);
    if (type != null) {
      result.put(parameterId, type);
      return;
    }

    if (hasImplicitly) {
      return;
    }
    // Fallback example: strict candidates number and string have no common type, so number is
    // used, because it was collected first, and an error is reported since there are two
    // candidates.
    if (typesWithoutGenerics.size() > 0) {
      result.put(parameterId, typesWithoutGenerics.get(0));
      if (reporter != null && typesWithoutGenerics.size() > 1) {
        reporter.error("typescript.validation.cannot.find.best.common.type");
      }
    }
  }

  /**
   * Returns true as soon as one candidate's valuable type is missing or does not come from a
   * strict source; it returns false only when every candidate is strict.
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

  @Nullable
  private static JSType intersectTypes(@NotNull Collection<JSType> types, @Nullable ProcessingContext context) {
    ArrayList<JSType> sortedTypes = ContainerUtil.newArrayList(types);


    // widenable literal types are tried last
    ContainerUtil.sort(sortedTypes, Comparator.comparing((el) -> {
      return el instanceof JSLiteralType && ((JSLiteralType)el).allowWidening() ? 1 : 0;
    }));

    JSType firstNamed = null;

    for (JSType type : sortedTypes) {
      if (firstNamed == null && type instanceof JSNamedType) {
        firstNamed = type;
      }

      if (type == null) continue;

      JSTypeSource source = type.getSource();
      // A TypeScript candidate whose valuable type does not come from a strict source is never
      // chosen as the result, but it is still checked as a source in the inner loop.
      if (source.isTypeScript()) {
        JSType currentType = JSTypeUtils.getValuableType(type);
        if (!currentType.getSource().isStrict()) continue;
      }

      boolean result = true;
      // Candidates are checked against the unsorted input, and only the candidate itself is
      // skipped, by identity.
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
  protected final MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> inferGenericArgumentsFromCall(
    @NotNull List<JSType> argumentTypes,
    @NotNull List<? extends JSType> parameterTypes,
    int callArgumentToSkip,
    @NotNull PsiElement resolvedFunction,
    @NotNull Condition<? super JSType> acceptableGenericArguments,
    final boolean isContextual, @Nullable final JSCallItem callItem) {

    List<Supplier<JSType>> suppliers = ContainerUtil.map(argumentTypes, type -> () -> {
      JSType result = isContextual
                      ? TypeScriptSignatureChooser.mapContextualTypeForOverload(type, resolvedFunction, callItem)
                      : type;
      return result instanceof JSLazyExpressionType ? ((JSLazyExpressionType)result).getOriginalType() : result;
    });
    return inferGenericArgumentsFromCall(parameterTypes, suppliers, callArgumentToSkip, resolvedFunction, acceptableGenericArguments, callItem);
  }

  @NotNull
  public final MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> inferGenericArgumentsFromCall(
    @NotNull List<? extends JSType> parameterTypes,
    @NotNull List<? extends Supplier<JSType>> arguments,
    int callArgumentToSkip, @Nullable PsiElement resolvedFunction,
    @NotNull Condition<? super JSType> acceptableGenericArguments,
    @Nullable JSCallItem callItem) {
    Set<JSTypeSubstitutor.JSTypeGenericId> generics = getGenericNames(resolvedFunction);
    Integer[] newIndices = reorderByDependencies(arguments.size(), parameterTypes, generics);

    MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> genericArguments = MultiMap.createSmart();
    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    // One cached processing context is shared by every match in this call, so all of them see the
    // same context key when recording candidates.
    ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(resolvedFunction);

    for (int i = 0; i < arguments.size(); i++) {
      int j = newIndices[i];
      if (j == callArgumentToSkip) {
        continue;
      }
      if (j >= parameterTypes.size()) {
        break;
      }
      JSType paramType = parameterTypes.get(j);

      // A code-based parameter type is substituted first so that its generic parameters become
      // visible to the checks below.
      if (paramType instanceof JSCodeBasedType) paramType = paramType.substitute();

      // A parameter type with no acceptable generic cannot bind anything, so its argument is never
      // evaluated.
      if (!JSTypeUtils.hasTypes(paramType, false, acceptableGenericArguments)) {
        continue;
      }

      JSType exprType = getArgType(arguments, j);
      boolean matchedTuples = false;
      // Handles `...args: T` where T is constrained to an iterable collection. All arguments from
      // this position on, in reordered order and with literal types widened, are combined into one
      // tuple that is matched against T itself. For example, `f<T extends any[]>(...args: T)`
      // called as `f(1, "x")` matches T against a tuple of the two widened argument types.
      if (paramType instanceof JSRestTypeImpl) {
        JSType tempType = ((JSRestTypeImpl)paramType).getIterableType();
        if (tempType instanceof JSGenericParameterImpl) {
          JSType constraintType = ((JSGenericParameterImpl)tempType).getConstraintType();
          if (constraintType != null && JSTypeUtils.isIterableCollectionType(constraintType)) {
            List<JSType> types = ContainerUtil.newArrayList();
            for (int k = i; k < arguments.size(); k++) {
              types.add(JSTypeUtils.widenLiteralTypes(getArgType(arguments, newIndices[k])));
            }
            JSTupleTypeImpl tupleType = new JSTupleTypeImpl(paramType.getSource(), types, true, -1, false);

            matchGenericTypes(genericArguments, processingContext, tupleType, tempType, resolvedFunction, acceptableGenericArguments, callItem);
            matchedTuples = true;
          }
        }
      }

      if (!matchedTuples) {
        matchGenericTypes(genericArguments, processingContext, exprType, paramType, resolvedFunction, acceptableGenericArguments, callItem);
      }

      for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : genericArguments.entrySet()) {
        JSTypeSubstitutor.JSTypeGenericId key = entry.getKey();
        Collection<JSType> types = entry.getValue();
        if (types.size() == 1) {
          substitutor.put(key, types.iterator().next());
        }
      }

      // The tuple already consumed every remaining argument, so no later position is matched on
      // its own.
      if (matchedTuples) break; // matched all other parameters
    }
    return genericArguments;
  }

  @Nullable
  private static JSType getArgType(@NotNull List<? extends Supplier<JSType>> arguments, int index) {
    JSType exprType = arguments.get(index).get();

    if (exprType != null && exprType.isTypeScript()) {
      PsiElement sourceElement = exprType.getSource().getSourceElement();
      exprType = sourceElement != null ? TypeScriptGenericTypesEvaluator.getExplicitTypeOrAny(sourceElement, exprType) : exprType;
    }

    return exprType;
  }

  @NotNull
  protected static JSTypeSubstitutor findAndIntersectGenericsTypeValues(@Nullable JSType exprType,
                                                                        @Nullable JSType paramType,
                                                                        @Nullable PsiElement context,
                                                                        @Nullable JSCallItem callItem) {
    MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> generics = findGenericsTypeValues(exprType, paramType, context, callItem);
    if (!generics.isEmpty()) {
      return intersectGenerics(generics, context, null);
    }
    return JSTypeSubstitutor.EMPTY;
  }

  protected static MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> findGenericsTypeValues(@Nullable JSType exprType,
                                                                                @Nullable JSType paramType,
                                                                                @Nullable PsiElement context, JSCallItem callItem) {
    if (exprType == null || paramType == null) {
      return MultiMap.empty();
    }
    else {
      MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> genericArguments = MultiMap.createSmart();
      ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(context);
      matchGenericTypes(genericArguments, processingContext, exprType, paramType, context, callItem);
      return genericArguments;
    }
  }

  /**
   * Matches with every generic parameter treated as acceptable.
   */
  public static void matchGenericTypes(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> genericArguments,
                                       @NotNull ProcessingContext processingContext,
                                       @Nullable JSType exprType,
                                       @NotNull JSType paramType,
                                       @Nullable PsiElement invokedElement, @Nullable JSCallItem callItem) {
    matchGenericTypes(genericArguments, processingContext, exprType, paramType, invokedElement, Conditions.alwaysTrue(), callItem);
  }

  /**
   * Rewrites paramType so that every acceptable generic parameter becomes a copy with the applying
   * flag set, and then lets an assignability check fill genericArguments. A generic that appears
   * as a top-level parameter type but not as the top-level return type, and whose constraint holds
   * no literal, enum or primitive types, is added to withWidening. In `f<T>(x: T): void` T
   * qualifies, while in `f<T>(x: T): T` it does not, because T is also returned.
   */
  public static void matchGenericTypes(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> genericArguments,
                                       @NotNull ProcessingContext processingContext,
                                       @Nullable JSType exprType,
                                       @NotNull JSType paramType,
                                       @Nullable PsiElement invokedElement,
                                       @NotNull Condition<? super JSType> acceptableGenericArguments,
                                       @Nullable JSCallItem callItem) {
    JSType returnType = null;
    if (invokedElement instanceof JSFunctionItem) {
      // The return type is known only when the invoked element is a function item; otherwise
      // nothing is excluded from widening by the return type.
      returnType = ((JSFunctionItem)invokedElement).getReturnType();
    }

    final List<JSGenericParameterImpl> topLevelParamGenerics = getTopLevelGenerics(paramType);
    final List<JSGenericParameterImpl> topLevelReturnGenerics = getTopLevelGenerics(returnType);

    Set<JSResolvedTypeId> withWidening = ContainerUtil.newTroveSet();

    JSType toCheck = paramType.transformTypeHierarchy(type -> {
      if (!(type instanceof JSGenericParameterImpl)) return type;
      JSGenericParameterImpl genericParameter = (JSGenericParameterImpl)type;
      if (!acceptableGenericArguments.value(genericParameter)) return genericParameter;
      genericParameter = genericParameter.copyWithSourceAndApplying(genericParameter.getSource(), true);
      if (topLevelParamGenerics.stream().anyMatch(p -> p.isEquivalentTo(type, null))
          && topLevelReturnGenerics.stream().noneMatch(p -> p.isEquivalentTo(type, null))) {
        JSType constraintType = genericParameter.getConstraintType();
        if (!JSTypeUtils.containsLiteralOrEnumOrPrimitiveTypes(constraintType)) {
          withWidening.add(genericParameter.getResolvedTypeId());
        }
      }
      return genericParameter;
    });

    // If the transform returned the same instance, no generic parameter was accepted, so there is
    // nothing to infer and the map is left unchanged.
    if(paramType == toCheck) return;
    // Contextual typing may take generics back out of the widening set before matching begins.
    fixWideningByContextualType(processingContext, exprType, callItem, returnType, withWidening);

    JSGenericApplyingContext applyingContext = new JSGenericApplyingContext(genericArguments, withWidening);
    // The key is set only for the duration of the check, and the check's boolean result is
    // ignored: its only job is to record candidates through the applying context. The key is
    // cleared afterwards so that later checks sharing this cached context do not record into this
    // map.
    processingContext.put(ourGenericArgumentsMapKey, applyingContext);
    toCheck.isDirectlyAssignableType(exprType, processingContext);
    processingContext.put(ourGenericArgumentsMapKey, null);
  }

  private static void fixWideningByContextualType(@NotNull ProcessingContext processingContext,
                                                  @Nullable JSType exprType,
                                                  @Nullable JSCallItem callItem,
                                                  @Nullable JSType returnType,
                                                  @NotNull Set<JSResolvedTypeId> withWidening) {
    // Removes generics from the widening set when the call's contextual type asks for literal,
    // enum or primitive types in their positions. For example, with return type `Array<T>` and
    // expected type `Array<"a" | "b">`, T is no longer widened. Arrays are first converted to
    // their generic form so that `T[]` and `Array<...>` compare alike.
    if (withWidening.isEmpty()) return;
    if (returnType instanceof JSArrayType) returnType = ((JSArrayType)returnType).asGenericType();

    if (exprType == null || !(returnType instanceof JSGenericTypeImpl)) return;

    JSCallExpression callExpression = ObjectUtils.tryCast(callItem, JSCallExpression.class);
    if (callExpression == null) return;

    JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(callExpression, JSExpectedTypeKind.CONTEXTUAL);
    if (expectedType instanceof JSArrayType) expectedType = ((JSArrayType)expectedType).asGenericType();
    if (!(expectedType instanceof JSGenericTypeImpl)) return;

    // Nothing changes unless the expected type and the declared return type share the same generic
    // base type.
    if (!((JSGenericTypeImpl)expectedType).getType()
      .isEquivalentTo(((JSGenericTypeImpl)returnType).getType(), processingContext)) {
      return;
    }
    List<JSType> arguments = ((JSGenericTypeImpl)returnType).getArguments();
    List<JSType> arguments1 = ((JSGenericTypeImpl)expectedType).getArguments();

    // Type arguments are paired by position up to the shorter list.
    for (int i = 0; i < Math.min(arguments.size(), arguments1.size()); i++) {
      JSType argument = arguments.get(i);
      JSType argument1 = arguments1.get(i);
      if (argument instanceof JSGenericParameterImpl &&
          JSTypeUtils.containsLiteralOrEnumOrPrimitiveTypes(argument1)) {
        // The id is taken from a copy made with the applying flag, exactly as in
        // matchGenericTypes, so that it equals the id that was added to the set.
        withWidening.remove(((JSGenericParameterImpl)argument)
                              .copyWithSourceAndApplying(argument.getSource(), true).getResolvedTypeId());
      }
    }
  }

  @NotNull
  private static List<JSGenericParameterImpl> getTopLevelGenerics(@Nullable JSType paramType) {
    List<JSGenericParameterImpl> topLevelGenerics = ContainerUtil.newArrayList();
    JSTypeUtils.processExpandedType((t) -> {
      if (t instanceof JSGenericParameterImpl) topLevelGenerics.add(((JSGenericParameterImpl)t));
      return true;
    }, paramType);
    return topLevelGenerics;
  }

  @NotNull
  private static JSType evaluateJSGenericsFromQualifier(@NotNull JSType type, @NotNull JSExpression qualifier) {
    return evaluateJSGenericsFromQualifier(type, (Supplier<JSType>)() -> {
      return JSResolveUtil.getElementJSType(qualifier, JSEvaluateContext.JSEvaluationPlace.QUALIFIER);
    });
  }

  @NotNull
  protected static JSType evaluateJSGenericsFromQualifier(@NotNull JSType type, @NotNull Supplier<JSType> qualifierTypeSupplier) {
    if (type.getSource().isTypeScript()) return type;

    PsiElement sourceElement = type.getSource().getSourceElement();
    List<String> javaScriptGenericParameters = null;
    JSQualifiedName qualifiedName = null;

    PsiElement namespaceElement = sourceElement;
    if (namespaceElement instanceof JSDocComment) namespaceElement = JSStubBasedPsiTreeUtil.findAssociatedElement((JSDocComment)namespaceElement);
    if (namespaceElement instanceof JSParameter) namespaceElement = ((JSParameter)namespaceElement).getDeclaringFunction();
    if (namespaceElement instanceof JSPsiElementBase && namespaceElement.isValid()) {
      qualifiedName = ((JSPsiElementBase)namespaceElement).getNamespace();
      PsiFile file = namespaceElement.getContainingFile();

      // walk up the namespace chain until generic parameters are found
      for (; qualifiedName != null && (javaScriptGenericParameters = JSGenericsIndex.findGenericParameters(qualifiedName.getQualifiedName(), file)) == null; qualifiedName = qualifiedName.getParent());

      if (javaScriptGenericParameters != null) {
        type = convertNamedTypesToGenericParameters(type, javaScriptGenericParameters);
      }
    }

    // Parameters are non-null only when the walk stopped on a namespace, so qualifiedName is
    // non-null here. The qualifier is evaluated only when the converted type really contains
    // generic parameters.
    if (JSTypeUtils.hasForeignGenericParameter(type) && javaScriptGenericParameters != null) {
      JSType qualifierType = qualifierTypeSupplier.get();
      if (qualifierType != null) {
        qualifierType = JSTypeUtils.unwrapDecorations(qualifierType);
        // Example: a method of `ns.Box` returns T, and `ns.Box` declares the generic parameter T;
        // a qualifier typed `ns.Box<number>` yields T -> number, which is applied to the method's
        // type.
        JSTypeSubstitutor typeArguments = findTypeArgumentsForClassInHierarchy(qualifierType, qualifiedName, sourceElement);
        return JSTypeUtils.applyGenericArguments(type, typeArguments);
      }
    }

    return type;
  }

  @NotNull
  private static JSType convertNamedTypesToGenericParameters(@NotNull JSType type, @NotNull List<String> javaScriptGenericParameters) {
    List<String> genericParameters = javaScriptGenericParameters;
    type = JSTypeUtils.applyCompositeMapping(type, type1 -> {
      if (type1 instanceof JSTypeImpl && genericParameters.contains(type1.getTypeText())) {
        return new JSGenericParameterImpl(type1.getTypeText(), type1.getSource());
      }
      return type1;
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

    GlobalSearchScope scope = JSResolveUtil.getResolveScope(scopeElement);
    JSTypeSubstitutor typeArguments = getTypeArgumentsMap(genericType, scope);
    return JSGenericTypesEvaluatorBase.applyTypeSubstitutorUpToParentClass(qName, parentClassName, scopeElement, typeArguments);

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
    while (parentClass != null && parentClass != root) {
      pathToSuperClass.add(0, parentClass.getData());
      parentClass = parentClass.getParent();
    }
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(scopeElement, true);
    for (String superClass : pathToSuperClass) {
      JSType type = JSTypeUtils.createType(superClass, typeSource);
      // If any class on the path cannot be turned into a type, the chain is broken and nothing is
      // returned.
      if (type == null) return JSTypeSubstitutor.EMPTY;
      type = JSTypeUtils.applyGenericArguments(type, typeArguments);
      typeArguments = getTypeArgumentsMap(type, scope);
    }

    return typeArguments;
  }

  @NotNull
  private static JSTypeSubstitutor getTypeArgumentsMap(@NotNull JSType genericType, @NotNull GlobalSearchScope scope) {
    String qName = JSTypeUtils.getQualifiedNameMatchingType(genericType, true);
    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);

    if (qName == null || arguments == null) return JSTypeSubstitutor.EMPTY;
    
    JSTypeSubstitutor typeArguments = new JSTypeSubstitutor();
    List<String> genericParameters = JSGenericsIndex.findGenericParameters(qName, scope);

    if (genericParameters != null) {
      for (int i = 0; i < genericParameters.size() && i < arguments.size(); i++) {
        typeArguments.putForJSGenerics(genericParameters.get(i), arguments.get(i));
      }
    }
    return typeArguments;
  }

}

/*
 * Picks which TypeScript overload, call signature or construct signature applies to a call, and
 * collects candidate callable items from variables, type aliases, interfaces, object-literal types
 * and typeof types. Entry points such as resolveFunctions and resolveConstructorOrCallSignature
 * gather candidates from reference resolution and then let JSTypeSignatureChooser pick one
 * overload. resolveOverloads caches that pick on the call expression until the next PSI
 * modification. Argument-count helpers and signature-comparison helpers match signatures by
 * parameter counts, rest parameters and type relations. Recursion through aliases and typeof types
 * shares one visited set, so a walk that loops back yields nothing instead of recursing forever.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeWithSignature;
import com.intellij.lang.javascript.ecmascript6.types.TypeScriptOverloadContextualType;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImplicitOverloadedAliasElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCacheableTypeTransformerResolvedIdBase;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUtilType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeOfJSTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptSignatureChooser {

  /**
   * Sort key for candidate elements. An element that is not a TypeScriptCompileTimeType gets first
   * key -1 and sorts before one that is, which gets 1. Ties are broken the same way on
   * TypeScriptModule. A plain function gets keys (-1, -1), so it comes ahead of every other kind.
   */
  private static final Comparator<PsiElement> FUNCTIONS_FIRST =
    Comparator.<PsiElement, Integer>comparing(el -> el instanceof TypeScriptCompileTimeType ? 1 : -1).
                                            thenComparing(el -> el instanceof TypeScriptModule ? 1 : -1);

  /**
   * Applies FUNCTIONS_FIRST to the elements behind resolve results. A result with a null element
   * fails both instanceof checks, so it gets keys (-1, -1) and sorts with the functions.
   */
  public static final Comparator<ResolveResult> FUNCTIONS_FIRST_RESOLVE_RESULT =
    (o1, o2) -> FUNCTIONS_FIRST.compare(o1.getElement(), o2.getElement());


  /**
   * Matches an overload implementation's overload declarations against argument types, with a null
   * list treated as empty. On a match the chosen overload is returned as a plain result. Otherwise
   * the result carries the "javascript.argument.types.mismatch" key and points at the first
   * overload, or at the candidate itself when it has no overloads.
   */
  @NotNull
  public static JSResolveResult getOverloadSignatureForImplementation(@NotNull final PsiElement functionCandidate,
                                                                      @Nullable final List<JSType> argumentTypes) {
    // The candidate must be a TypeScriptFunction, or this cast throws ClassCastException;
    // isOverloadImplementation can be used to check first.
    List<TypeScriptFunction> overloads = ((TypeScriptFunction)functionCandidate).getOverloadDeclarations();
    JSFunctionItem resolved = new JSTypeSignatureChooser(functionCandidate, ContainerUtil.notNullize(argumentTypes),
                                                         null, JSTypeDeclaration.EMPTY_ARRAY).chooseOverloadFunction(overloads, true);
    if (resolved != null) return new JSResolveResult(resolved);
    PsiElement incorrectResult = overloads.size() > 0 ? overloads.get(0) : functionCandidate;
    return new JSResolveResult(incorrectResult, null, "javascript.argument.types.mismatch");
  }

  /**
   * A null or non-TypeScript element gives false instead of throwing.
   */
  public static boolean isOverloadImplementation(@Nullable PsiElement function) {
    return function instanceof TypeScriptFunction && ((TypeScriptFunction)function).isOverloadImplementation();
  }

  /**
   * Returns one decorator per parameter, in parameter order, with the generic substitutor applied
   * to each parameter's simple type. A null substitutor is passed on unchanged to
   * JSTypeUtils.applyGenericArguments.
   */
  @NotNull
  public static List<JSParameterTypeDecorator> getTypeDecoratorsWithAppliedGenerics(final JSParameterItem @NotNull [] parameters,
                                                                                    @Nullable final JSTypeSubstitutor genericArguments) {
    final List<JSParameterTypeDecorator> parameterTypes = new ArrayList<>(parameters.length);
    for (final JSParameterItem p : parameters) {
      final JSParameterTypeDecorator decorator = p.getTypeDecorator();
      final JSType oldType = decorator.getSimpleType();
      final JSType type = JSTypeUtils.applyGenericArguments(oldType, genericArguments);
      // A reference comparison: when applying generics hands back the very same type instance, the
      // original decorator is reused and nothing new is allocated.
      final JSParameterTypeDecorator newDecorator = oldType == type ? decorator : new JSParameterTypeDecoratorImpl(decorator, type);

      parameterTypes.add(newDecorator);
    }
    return parameterTypes;
  }

  /**
   * Key under which resolveOverloads stores its choice on a call-like expression. The parameter
   * pair holds the candidate list and that same expression.
   */
  public static final Key<ParameterizedCachedValue<JSFunctionItem, Pair<List<? extends JSFunctionItem>, JSCallLikeExpression>>>
    RESOLVE_OVERLOAD_KEY = Key.create("ts.resolve.overloads.signature");

  /**
   * Computes an uncached overload choice for the pair's call. The result depends on
   * PsiModificationTracker.MODIFICATION_COUNT, so any PSI change in the project drops it and the
   * next request recomputes it.
   */
  private static final ParameterizedCachedValueProvider<JSFunctionItem, Pair<List<? extends JSFunctionItem>, JSCallLikeExpression>>
    RESOLVE_OVERLOAD_CACHE = (Pair<List<? extends JSFunctionItem>, JSCallLikeExpression> p) -> {
    List<? extends JSFunctionItem> functions = p.getFirst();
    JSCallLikeExpression callLikeExpression = p.getSecond();
    JSFunctionItem element = new JSTypeSignatureChooser(callLikeExpression).chooseOverloadFunction(functions, false);
    return CachedValueProvider.Result.create(element, PsiModificationTracker.MODIFICATION_COUNT);
  };



  /**
   * Same value that getMaxArgumentCount returns for an unbounded rest parameter, so callers can
   * compare a maximum count against it.
   */
  public static final int HAS_REST_ARG = Integer.MAX_VALUE;

  /**
   * Returns the signatures a callee reference stands for, but only when the reference's parent is
   * a call expression; any other element gives an empty list. For new expressions the constructors
   * of resolved classes come first, and there may be several. Otherwise a single resolved
   * TypeScript element that is not a plain JSFunction, or that came through an implicit alias, has
   * its call signatures matched against the call, giving at most one entry.
   */
  @NotNull
  public static List<JSFunctionWithSubstitutor> resolveConstructorOrCallSignature(@NotNull PsiElement referenceExpression) {

    if (referenceExpression instanceof JSReferenceExpression &&
        referenceExpression.getParent() instanceof JSCallExpression) {

      final JSCallExpression callExpression = (JSCallExpression)referenceExpression.getParent();
      JSReferenceExpression methodExpression = (JSReferenceExpression)referenceExpression;

      ResolveResult[] resolveResults = methodExpression.multiResolve(false);
      // Proxy elements for implicit overloaded aliases are replaced by what they wrap, so the
      // checks below see the real declarations.
      boolean hasAliases = Arrays.stream(resolveResults).anyMatch((ResolveResult r) -> r.getElement() instanceof TypeScriptProxyImplicitElementWithBackingItem );
      if ( hasAliases) {

        resolveResults = TypeScriptImplicitOverloadedAliasElement.unwrapElements(resolveResults);
      }
      Collection<PsiElement> elements = JSResolveResult.toElements(resolveResults);


      // If no class constructor is found, for example when the callee is a variable, control falls
      // through to the call-signature path below.
      if (callExpression instanceof JSNewExpression) {
        List<JSFunctionItem> resolveElements = getConstructorsForResolveElements(methodExpression, elements);
        if (resolveElements.size() > 0) {
          return ContainerUtil.map(resolveElements, JSPsiImplUtils.TO_FUNCTION_WITH_SUBSTITUTOR);
        }
      }

      // Only a single resolved element is handled; several resolve results give an empty list.
      if (elements.size() == 1) {
        PsiElement functionCandidate = ContainerUtil.getFirstItem(elements);
        if (functionCandidate != null &&
            (!(functionCandidate instanceof JSFunction) || hasAliases) &&
            DialectDetector.isTypeScript(functionCandidate)) {
          return getCallSignatures(functionCandidate, callExpression);
        }
      }
    }
    return ContainerUtil.emptyList();
  }

  /**
   * For each JSClass among the elements, collects the targets of its ES6 constructor resolution.
   * Elements that are not classes add nothing, and targets that are not JSFunctionItem are
   * dropped. Empty input, or input without classes, gives an empty list.
   */
  @NotNull
  private static List<JSFunctionItem> getConstructorsForResolveElements(@NotNull final JSReferenceExpression methodExpression,
                                                                        @NotNull final Collection<PsiElement> elements) {
    if (!elements.isEmpty()) {
      List<PsiElement> result = new SmartList<>();
      for (PsiElement psiElement : elements) {
        if (psiElement instanceof JSClass) {
          final JSClass clazz = (JSClass)psiElement;
          ResolveResult[] results = JSClassUtils.resolveES6Constructor(clazz, methodExpression);
          Collection<PsiElement> resolvedElements = JSResolveResult.toElements(results);
          if (!resolvedElements.isEmpty()) {
            result.addAll(resolvedElements);
          }
        }
      }
      if (result.size() > 0) return ContainerUtil.mapNotNull(result, el -> el instanceof JSFunctionItem ? (JSFunctionItem)el : null);
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Lists the callee's possible functions, each paired with its type substitutor, and lets the
   * chooser pick one against the call. The pick is then mapped back to its pair so the caller
   * keeps the substitutor. The result has one entry or none.
   */
  @NotNull
  private static List<JSFunctionWithSubstitutor> getCallSignatures(@NotNull PsiElement functionCandidate,
                                                                   @NotNull JSCallExpression callExpression) {
    final JSExpression methodExpression = callExpression.getMethodExpression();

    final Collection<JSFunctionWithSubstitutor> functionWithSubstitutors =
      JSStubBasedPsiTreeUtil.calculatePossibleFunctions(functionCandidate, methodExpression, false);

    List<JSFunctionItem> functionItems = ContainerUtil.map(functionWithSubstitutors, el -> el.myFunctionItem);
    JSFunctionItem functionItem = new JSTypeSignatureChooser(callExpression).chooseOverloadFunction(functionItems, true);
    if (functionItem != null) {
      for (JSFunctionWithSubstitutor withSubstitutor : functionWithSubstitutors) {
        // Matched by reference, so the chooser's pick has to be the same instance as one of the
        // items handed to it, or the loop finds nothing and the result is empty.
        if (withSubstitutor.myFunctionItem == functionItem) {
          return ContainerUtil.createMaybeSingletonList(withSubstitutor);
        }
      }
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Counts leading parameters up to the first optional or rest parameter. Required parameters
   * after an optional one are not counted. For example, (a, b?, c) gives 1 and (a, b, ...rest)
   * gives 2.
   */
  public static int getMinArgumentCount(@NotNull List<? extends JSParameterTypeDecorator> parameters) {
    if (parameters.size() == 0) return 0;

    int minArgumentCount = 0;
    for (JSParameterTypeDecorator element : parameters) {
      if (element.isOptional() ||
          element.isRest())
        break;
      minArgumentCount++;
    }
    return minArgumentCount;
  }

  /**
   * Upper bound on how many arguments a call may pass. A trailing rest parameter makes it
   * unbounded (Integer.MAX_VALUE, equal to HAS_REST_ARG), unless it is typed as a fixed-length
   * tuple: then the tuple's maximum length stands for it, so two parameters whose last is
   * ...rest: [number, string] give 1 + 2 = 3. A tuple-typed ordinary parameter counts as one.
   * An empty list gives 0.
   */
  public static int getMaxArgumentCount(@NotNull List<? extends JSParameterTypeDecorator> parameters) {
    final int size = parameters.size();
    if (size == 0) return 0;
    final JSParameterTypeDecorator lastParameter = ContainerUtil.getLastItem(parameters);
    // Only reached when the list's last entry is null; that entry then counts as one ordinary
    // parameter.
    if (lastParameter == null) return size;
    if (lastParameter.isRest()) {
      // The rest parameter itself is not counted; only the parameters before it, plus the tuple
      // bound if any, are.
      return getMaxCountWithTuple(size - 1, lastParameter.getSimpleType());
    }
    return size;
  }

  /**
   * Same rule as the list form, applied to parameter items. For example, (a, ...r) gives 1.
   */
  public static int getMinArgumentCount(JSParameterItem @NotNull [] parameters) {
    if (parameters.length == 0) return 0;

    int minArgumentCount = 0;
    for (JSParameterItem element : parameters) {
      if (element.isOptional() ||
          element.isRest())
        break;
      minArgumentCount++;
    }
    return minArgumentCount;
  }

  /**
   * An open-ended tuple reports Integer.MAX_VALUE as its maximum length. It maps to HAS_REST_ARG
   * instead of being added, because length + Integer.MAX_VALUE would overflow to a negative count.
   * Any other tuple adds its maximum length to the parameter count; a rest of any other type is
   * unbounded.
   */
  private static int getMaxCountWithTuple(int length, @Nullable final JSType type) {
    if (type instanceof JSTupleType) {
      final int maxLength = ((JSTupleType)type).getMaxLength();
      return maxLength == Integer.MAX_VALUE ? HAS_REST_ARG : length + maxLength;
    }
    return HAS_REST_ARG;
  }

  /**
   * Returns the first signature, in list order, that compareSignaturesIdentical accepts under the
   * given flags, or null when none does.
   */
  @Nullable
  public static JSRecordType.CallSignature findMatchedSignature(@NotNull List<? extends JSRecordType.CallSignature> signatures,
                                                                @NotNull JSRecordType.CallSignature signature,
                                                                boolean partialMatch,
                                                                boolean ignoreReturnType) {
    for (JSRecordType.CallSignature type : signatures) {
      if (compareSignaturesIdentical(type, signature, partialMatch, ignoreReturnType)) return type;
    }
    return null;
  }

  /**
   * Builds one signature per row of the table, in row order. The row at workingIndex contributes
   * the given signature itself, and its own list is not searched. Every other row contributes its
   * first partial match with return types ignored. If any row has no match, the whole result is
   * empty. For example, with three rows and workingIndex 1 the result is [match from row 0,
   * signature, match from row 2]. An empty table gives an empty list.
   */
  @NotNull
  public static List<JSRecordType.CallSignature> findMatchingSignatures(@NotNull List<? extends List<JSRecordType.CallSignature>> table,
                                                                        @NotNull JSRecordType.CallSignature signature,
                                                                        int workingIndex) {
    List<JSRecordType.CallSignature> result = new SmartList<>();
    for (int i = 0; i < table.size(); i++) {
      List<JSRecordType.CallSignature> signatures = table.get(i);
      JSRecordType.CallSignature matched = i == workingIndex ? signature : findMatchedSignature(signatures, signature, true, true);
      if (matched == null) return ContainerUtil.emptyList();
      result.add(matched);
    }
    return result;
  }

  /**
   * Checks that source can stand for target. Equivalent signatures pass at once. Otherwise the
   * parameter shapes must agree under isMatchingSignature, and each source parameter's type must
   * be related to the target's type at the same position, with the source type first. Return types
   * must be related too, unless ignoreReturnType is set.
   */
  private static boolean compareSignaturesIdentical(@NotNull JSRecordType.CallSignature source,
                                                    @NotNull JSRecordType.CallSignature target,
                                                    boolean partialMatch,
                                                    boolean ignoreReturnType) {
    if (source.isEquivalentTo(target, true)) return true;

    if (!isMatchingSignature(source, target, partialMatch)) return false;

    final List<JSParameterTypeDecorator> lParameters = source.getParameterTypeDecorators();
    final List<JSParameterTypeDecorator> rParameters = target.getParameterTypeDecorators();
    final int rLength = rParameters.size();

    // The source's member element serves only as context for the any type that
    // getRestComponentType may build.
    final PsiElement element = source.getMemberSource().getSingleElement();

    for (int i = 0; i < lParameters.size(); i++) {
      JSParameterTypeDecorator lDecorator = lParameters.get(i);
      JSParameterTypeDecorator rDecorator = rLength > i ? rParameters.get(i) : null;
      JSType lParameterType = lDecorator.getSimpleType();
      // Positions inside the target's list use the declared type, which for a target rest
      // parameter is its whole array type. Positions past the end use the rest component type
      // instead. For example, source (a, b, c) against target (x, ...r: string[]) compares b with
      // string[] but c with string.
      JSType rParameterType = rDecorator == null ? getRestComponentType(rParameters, element) : rDecorator.getSimpleType();
      if (!TypeScriptTypeRelations.isTypeRelatedTo(lParameterType, rParameterType, null)) return false;
    }
    if (!ignoreReturnType) {
      JSType sourceReturnType = source.getReturnType();
      JSType targetReturnType = target.getReturnType();
      return TypeScriptTypeRelations.isTypeRelatedTo(sourceReturnType, targetReturnType, null);
    }
    return true;
  }

  /**
   * Returns the indexable component type of a trailing rest parameter, such as the element type of
   * its array type. Without a typed rest parameter the result is the any type for the given
   * context. An empty list gives null.
   */
  @Nullable
  public static JSType getRestComponentType(@NotNull List<? extends JSParameterTypeDecorator> parameters, PsiElement context) {
    final int size = parameters.size();
    if (size == 0) {
      return null;
    }
    final JSParameterTypeDecorator last = parameters.get(size - 1);
    return last.isRest() && last.getSimpleType() != null ?
           JSTypeUtils.getIndexableComponentType(last.getSimpleType()) :
           JSAnyType.get(context, true);
  }

  /**
   * An exact shape match needs equal parameter counts, equal minimum counts and equal rest-ness.
   * In partial mode the source also matches when its minimum is not above the target's and either
   * only the source has a rest parameter, or both agree on rest and the source has at least as
   * many parameters. For example, source (a, b?) against target (x) fails exactly but passes
   * partially: 1 <= 1 and 2 >= 1. Source (a) against target (x, y?) fails both ways, since 1 < 2.
   */
  public static boolean isMatchingSignature(@NotNull JSRecordType.CallSignature source,
                                            @NotNull JSRecordType.CallSignature target,
                                            boolean partial) {
    List<JSParameterTypeDecorator> sourceParameters = source.getParameterTypeDecorators();
    int minSource = getMinArgumentCount(sourceParameters);

    List<JSParameterTypeDecorator> targetParameters = target.getParameterTypeDecorators();
    int minTarget = getMinArgumentCount(targetParameters);

    boolean sourceHasRestParameter = hasRestParameter(sourceParameters);
    boolean targetHasRestParameter = hasRestParameter(targetParameters);

    if (sourceParameters.size() == targetParameters.size() && minSource == minTarget && sourceHasRestParameter == targetHasRestParameter) {
      return true;
    }

    if (partial &&
        minSource <= minTarget) {
      if (sourceHasRestParameter && !targetHasRestParameter) {
        return true;
      }
      if (sourceHasRestParameter == targetHasRestParameter) {
        return sourceParameters.size() >= targetParameters.size();
      }
    }

    return false;
  }

  /**
   * Only the last parameter is looked at, so an empty list has no rest parameter.
   */
  private static boolean hasRestParameter(@NotNull List<JSParameterTypeDecorator> parameters) {
    return parameters.size() != 0 && parameters.get(parameters.size() - 1).isRest();
  }


  /** The type mapped for the candidate, as an expected type, with no call to match. */
  public static JSType mapContextualTypeForOverload(@Nullable final JSType jsType, @Nullable final PsiElement functionCandidate) {
    // With a null call item, an overload contextual type is replaced only when its own expression
    // is also null, since the two are compared by reference.
    return mapContextualTypeForOverload(jsType, functionCandidate, null, com.intellij.lang.javascript.psi.JSExpectedTypeKind.EXPECTED);
  }

  /**
   * Rewrites jsType node by node and leaves other nodes unchanged. A typeof type flagged for
   * contextual overloads is evaluated, and the result is rewritten again with this same
   * transformer. An overload contextual type built for this exact call item, compared by
   * reference, becomes the signature whose function is equivalent to the candidate, with generics
   * evaluated one inference level deeper. With no candidate, or no equivalent signature, it stays
   * as it is. A null type gives null.
   */
  @Nullable
  public static JSType mapContextualTypeForOverload(@Nullable final JSType jsType,
                                                    @Nullable final PsiElement functionCandidate,
                                                    @Nullable final JSCallItem callItem,
                                                    final JSExpectedTypeKind expectedTypeKind) {
    if (jsType == null) return null;
    return jsType.transformTypeHierarchy(new JSCacheableTypeTransformerResolvedIdBase() {
      @Override
      public JSType fun(final JSType el) {
        if (el instanceof JSPsiBasedTypeOfType && ((JSPsiBasedTypeOfType)el).isWithContextualOverloads()) {
          final JSType substitute = ((JSPsiBasedTypeOfType)el).evaluate();
          // The result is rewritten again only when it differs from the input, since rewriting the
          // same instance would recurse on it without end.
          if (substitute != null && substitute != el) {
            return substitute.transformTypeHierarchy(this);
          }
        }
        if (el instanceof TypeScriptOverloadContextualType &&
            callItem == ((TypeScriptOverloadContextualType)el).getExpression()
          ) {
          TypeScriptOverloadContextualType contextualType = (TypeScriptOverloadContextualType)el;
          if (functionCandidate != null) {
            for (JSTypeWithSignature signature : contextualType.getTypes()) {
              if (functionCandidate.getManager().areElementsEquivalent(functionCandidate, signature.getFunction())) {
                return signature.evaluateGenerics(contextualType.getExpression(), contextualType.getIndex(), expectedTypeKind.increaseInferenceDepth());
              }
            }
          }
        }
        return el;
      }
    });
  }

  /**
   * Picks among the functions using the overload choice cached on the call-like expression under
   * RESOLVE_OVERLOAD_KEY.
   */
  @Nullable
  public static JSFunctionItem resolveOverloads(@NotNull final JSCallLikeExpression callLikeExpression,
                                                @NotNull final List<? extends JSFunctionItem> functions) {

    final CachedValuesManager manager = CachedValuesManager.getManager(callLikeExpression.getProject());
    // The cached value lives on the call expression, and the pair is used only when the value is
    // computed. While the value is valid, a later call with a different list gets back the earlier
    // choice.
    return manager.getParameterizedCachedValue(callLikeExpression,
                                               RESOLVE_OVERLOAD_KEY, RESOLVE_OVERLOAD_CACHE, false, new Pair<>(functions, callLikeExpression));
  }

  /**
   * Lists the element's possible functions, raw signatures included, only when its substituted
   * type can have explicit call signatures. For types other than JavaScript evaluable-only ones,
   * the record type must also consist of call signatures alone. For example, a type with two
   * members but only one call signature gives an empty result. A null element or a null type also
   * gives empty.
   */
  @NotNull
  public static Collection<JSFunctionWithSubstitutor> getFunctionsExcludeNonFunctionsInType(@Nullable PsiElement psiElement) {
    if (psiElement == null) return ContainerUtil.emptyList();
    JSType jsType = JSTypeUtils.getTypeOfElement(psiElement);
    if (jsType == null) return ContainerUtil.emptyList();
    jsType = jsType.substitute();
    if (!typeCanHaveExplicitCallSignatures(jsType, false)) return Collections.emptyList();
    if (!(jsType instanceof JSEvaluableOnlyType && jsType.isJavaScript())) {
      JSRecordType recordType = jsType.asRecordType();
      List<JSRecordType.TypeMember> members = recordType.getTypeMembers();
      List<JSRecordType.CallSignature> signatures = recordType.getCallSignatures();
      if (members.size() > 0 && signatures.size() != members.size()) return ContainerUtil.emptyList();
    }
    return JSStubBasedPsiTreeUtil.calculatePossibleFunctions(psiElement, null, true);
  }

  /**
   * Lists candidate functions for a call. It gives nothing for a null call, a call used as a
   * decorator, or a callee that is not a reference. For new expressions the list is non-empty only
   * when exactly one constructor or signature was found. Other calls resolve the callee to one
   * element through JSResolveResult.resolve and list that element's possible functions, raw
   * signatures included.
   */
  @NotNull
  public static List<? extends JSFunctionItem> resolveFunctions(@Nullable JSCallLikeExpression callLikeExpression) {
    if (callLikeExpression == null || callLikeExpression.getParent() instanceof ES6Decorator) {
      return ContainerUtil.emptyList();
    }
    JSExpression methodExpression = callLikeExpression.getMethodExpression();
    if (!(methodExpression instanceof JSReferenceExpression)) return ContainerUtil.emptyList();

    if (callLikeExpression instanceof JSNewExpression) {
      List<JSFunctionWithSubstitutor> functionWithSubstitutors = resolveConstructorOrCallSignature(methodExpression);
      return functionWithSubstitutors.size() != 1
             ? ContainerUtil.emptyList()
             : ContainerUtil.map(functionWithSubstitutors, el -> el.myFunctionItem);
    }

    ResolveResult[] results = ((JSReferenceExpression)methodExpression).multiResolve(false);
    PsiElement resolve = JSResolveResult.resolve(results);
    if (resolve == null) return ContainerUtil.emptyList();
    return ContainerUtil.map(
      JSStubBasedPsiTreeUtil.calculatePossibleFunctions(resolve, methodExpression, true), (JSFunctionWithSubstitutor el) -> el.myFunctionItem);
  }

  /**
   * Returns object itself when it is already a function item. Otherwise it takes at most two steps
   * up through getContext: one if the context is not an expression, and one more if the result is
   * not a call expression. The element reached must be a call expression. No candidates gives
   * null, one candidate is returned without checking it against the call, and several go through
   * the cached overload choice.
   */
  @Nullable
  public static JSFunctionItem resolveAnyFunction(@Nullable PsiElement object, @Nullable PsiElement context) {
    if (object instanceof JSFunctionItem) return (JSFunctionItem)object;
    if (context == null) return null;
    if (!(context instanceof JSExpression)) context = context.getContext();
    context = context != null && !(context instanceof JSCallExpression)
              ? context.getContext()
              : context;
    JSCallExpression callExpression = ObjectUtils.tryCast(context, JSCallExpression.class);
    if (callExpression == null) return null;
    List<? extends JSFunctionItem> relatedFunctions = resolveFunctions(callExpression);
    if (relatedFunctions.isEmpty()) {
      return null;
    }
    if (relatedFunctions.size() == 1) {
      return relatedFunctions.get(0);
    }
    return resolveOverloads(callExpression, relatedFunctions);
  }

  /**
   * A declared type element always wins and is followed even when includeRawSignatures is false.
   * Without one, raw signatures come from the inferred type, expanded, and only when
   * includeRawSignatures is set. Each kept signature is paired with JSTypeSubstitutor.EMPTY.
   */
  @NotNull
  public static Collection<JSFunctionWithSubstitutor> calculatePossibleFunctionForVariable(@NotNull JSFieldVariable element,
                                                              @Nullable PsiElement methodExpression,
                                                              @Nullable Set<PsiElement> visited,
                                                              boolean includeRawSignatures) {
    PsiElement typeElement = element.getTypeElement();
    if (typeElement != null) {
      return calculatePossibleFunctionForTypeElement(typeElement, methodExpression, visited, includeRawSignatures);
    }
    if (!includeRawSignatures) return ContainerUtil.emptyList();

    final JSType type = element.getJSType();
    JSType expanded = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    boolean isNew = isNewExpression(methodExpression);
    if (!typeCanHaveExplicitCallSignatures(expanded, isNew)) return Collections.emptyList();

    List<JSRecordType.CallSignature> signatures = expanded.asRecordType().getCallSignatures();
    if (signatures.isEmpty()) return ContainerUtil.emptyList();
    List<JSFunctionItem> results = new ArrayList<>();
    for (JSRecordType.CallSignature member : signatures) {
      // With a method expression, only signatures whose new-ness matches the call are kept; with
      // none, both call and construct signatures are kept.
      if (methodExpression != null && isNew != member.hasNew()) continue;
      PsiElement singleElement = member.getMemberSource().getSingleElement();
      // Signatures whose single source element is not a function item are skipped.
      if (singleElement instanceof JSFunctionItem) {
        results.add((JSFunctionItem) singleElement);
      }
    }

    return ContainerUtil.map(results, el -> new JSFunctionWithSubstitutor(el, JSTypeSubstitutor.EMPTY));
  }

  /**
   * Dispatches on the kind of type element. A named type is resolved further, a function element
   * yields itself, an object-literal type yields its call signatures, and a typeof type recurses
   * into the elements it refers to. Anything else gives an empty list. Without a method expression
   * hasNew is UNSURE, so both call and construct signatures qualify.
   */
  @NotNull
  private static Collection<JSFunctionWithSubstitutor> calculatePossibleFunctionForTypeElement(@Nullable PsiElement typeElement,
                                                                                               @Nullable PsiElement methodExpression,
                                                                                               @Nullable Set<PsiElement> visited,
                                                                                               boolean includeRawSignatures) {
    if (typeElement == null) return ContainerUtil.emptyList();
    ThreeState hasNew = methodExpression == null
                        ? ThreeState.UNSURE
                        : ThreeState.fromBoolean(isNewExpression(methodExpression));
    if (typeElement instanceof TypeScriptSingleType) {
      return getSignaturesForSingleType((TypeScriptSingleType)typeElement, hasNew, methodExpression, visited, includeRawSignatures);
    }
    else if (typeElement instanceof JSFunction) {
      return ContainerUtil.newArrayList(JSPsiImplUtils.TO_FUNCTION_WITH_SUBSTITUTOR.fun((JSFunctionItem)typeElement));
    }
    else if (typeElement instanceof TypeScriptObjectType) {
      return getCallSignatures((TypeScriptObjectType)typeElement, hasNew);
    }
    else if (typeElement instanceof TypeScriptTypeofType) {
      String refExpression = ((TypeScriptTypeofType)typeElement).getReferenceText();
      if (StringUtil.isEmpty(refExpression)) return ContainerUtil.emptyList();
      final Collection<? extends PsiElement> elements = TypeScriptTypeOfJSTypeImpl.getTypeOfResultElements(typeElement, refExpression);
      // The visited set is created on first need and then handed down the whole walk. A typeof
      // element seen before yields nothing, which ends loops between typeof types and aliases.
      if (visited == null) visited = new THashSet<>();
      if (!visited.add(typeElement)) return ContainerUtil.emptyList();
      // Copied into an effectively final local so the lambda below can capture it.
      final Set<PsiElement> finalVisited = visited;
      return elements
        .stream()
        .flatMap((PsiElement el) -> JSStubBasedPsiTreeUtil.calculatePossibleFunctions(el, methodExpression, finalVisited, includeRawSignatures).stream())
        .collect(Collectors.toList());
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Looks at the element itself if it is a call expression, and at its parent otherwise. The
   * answer is true only when that element is a new expression. For example, a callee reference
   * whose parent is a new expression gives true, and null gives false.
   */
  protected static boolean isNewExpression(@Nullable final PsiElement methodExpression) {
    @Nullable
    final PsiElement callExpressionCandidate = methodExpression instanceof JSCallExpression
                                               ? methodExpression
                                               : methodExpression == null
                                                 ? null
                                                 : methodExpression.getParent();
    final boolean isNew = callExpressionCandidate instanceof JSNewExpression;
    return isNew;
  }

  /**
   * Resolves the named type and collects signatures from each resolved element. An alias recurses
   * into its aliased type, an interface contributes the call signatures of its whole hierarchy,
   * and other kinds contribute nothing. When the reference has type arguments and the element
   * declares type parameters, each signature's substitutor is combined with one that maps those
   * parameters to the arguments. For example, Fn<string> for an interface with parameter T pairs
   * its signatures with T mapped to string.
   */
  @NotNull
  private static Collection<JSFunctionWithSubstitutor> getSignaturesForSingleType(@NotNull TypeScriptSingleType singleType,
                                                                                  @NotNull ThreeState isNewExpression,
                                                                                  @Nullable PsiElement methodExpression,
                                                                                  @Nullable Set<PsiElement> visited,
                                                                                  boolean includeRawSignatures) {
    final JSTypeDeclaration[] typeArguments = com.intellij.lang.typescript.psi.TypeScriptPsiUtil.getNestedTypeArguments(singleType);
    List<JSType> genericArguments = TypeScriptGenericTypesEvaluator.getTypeArgumentsForDeclarations(typeArguments, null);
    String qualifiedTypeName = singleType.getQualifiedTypeName();
    if (qualifiedTypeName == null) return ContainerUtil.emptyList();
    final JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveTypeName(qualifiedTypeName, singleType);
    if (!result.hasElements()) return ContainerUtil.emptyList();
    Collection<JSFunctionWithSubstitutor> allSignatures = new ArrayList<>();
    for (PsiElement currentElement : result.getElements()) {
      Collection<JSFunctionWithSubstitutor> signatures = ContainerUtil.emptyList();

      if (currentElement instanceof TypeScriptTypeAlias) {
        final JSTypeDeclaration aliasedType = ((TypeScriptTypeAlias)currentElement).getTypeDeclaration();
        if (aliasedType != null) {
          if (visited == null) visited = new THashSet<>();
          // A type reference already in the visited set makes the whole method return empty,
          // dropping signatures gathered from earlier resolved elements.
          if (!visited.add(singleType)) return ContainerUtil.emptyList();
          signatures = calculatePossibleFunctionForTypeElement(aliasedType, methodExpression, visited, includeRawSignatures);
        }
      }
      else if (currentElement instanceof TypeScriptInterface) {
        TypeScriptInterface anInterface = (TypeScriptInterface)currentElement;
        signatures = getCallSignatures(anInterface, isNewExpression);
      }
      // Without type arguments, or for an element that has no type parameters, the signatures are
      // added with their substitutors unchanged.
      if (!genericArguments.isEmpty() && currentElement instanceof TypeScriptTypeParameterListOwner) {
        final JSTypeSubstitutor argumentsSubstitutor =
          TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments((TypeScriptTypeParameterListOwner)currentElement, genericArguments);
        for (JSFunctionWithSubstitutor signature : signatures) {
          final JSTypeSubstitutor substitutor =
            JSTypeSubstitutor.combineWithApplying(argumentsSubstitutor, signature.myTypeSubstitutor, JSTypeUtils::applyGenericArguments);
          allSignatures.add(new JSFunctionWithSubstitutor(signature.myFunctionItem, substitutor));
        }
      }
      else {
        allSignatures.addAll(signatures);
      }
    }

    return allSignatures;
  }

  /**
   * Walks the interface and its hierarchy, collecting every call-signature member that fits isNew.
   * Each is paired with the substitutor the hierarchy walk supplies for the class it was found in.
   * The callback returns true so the walk visits the whole hierarchy.
   */
  @NotNull
  public static Collection<JSFunctionWithSubstitutor> getCallSignatures(@NotNull TypeScriptInterface interfaceToProcess, @NotNull ThreeState isNew) {
    ArrayList<JSFunctionWithSubstitutor> result = new ArrayList<>();
    JSClassUtils.processClassesInHierarchy(interfaceToProcess, true, (aClass, typeSubstitutor, fromImplements) -> {
      List<JSFunctionItem> interfaceSignatures = getCallSignatures(aClass.getMembers(), isNew);
      result.addAll(ContainerUtil.map(interfaceSignatures, (JSFunctionItem fun) -> new JSFunctionWithSubstitutor(fun, typeSubstitutor)));
      return true;
    });
    return result;
  }

  @NotNull
  private static List<JSFunctionWithSubstitutor> getCallSignatures(@NotNull TypeScriptObjectType type,
                                                                   @NotNull ThreeState isNew) {
    // The object type's call-signature members, paired through TO_FUNCTION_WITH_SUBSTITUTOR.
    return ContainerUtil.map(getCallSignatures(Arrays.<JSElement>asList(type.getTypeMembers()), isNew), JSPsiImplUtils.TO_FUNCTION_WITH_SUBSTITUTOR);
  }

  /**
   * Keeps only TypeScriptCallSignature members, in their order. UNSURE keeps all of them, YES
   * keeps constructor signatures only and NO keeps non-constructor signatures only.
   */
  @NotNull
  private static List<JSFunctionItem> getCallSignatures(@NotNull Iterable<? extends JSElement> members,
                                                              @NotNull ThreeState isNew) {
    List<JSFunctionItem> result = new SmartList<>();
    for (JSElement element : members) {
      if (!(element instanceof TypeScriptCallSignature)) continue;
      TypeScriptCallSignature callSignature = (TypeScriptCallSignature)element;
      if (isNew != ThreeState.UNSURE && ThreeState.fromBoolean(callSignature.isConstructor()) != isNew) continue;
      result.add(callSignature);
    }
    return result;
  }

  /**
   * Checks in order. A function type is true, and null is false. A generic type whose base
   * resolves only to TypeScript classes is false, and other generic types go on to the checks
   * below. A plain named type needs an interface declaration with a call signature. A simple
   * record type counts only when it comes from an object-literal type. A union or intersection
   * counts if any member does. Every remaining type is true for new, and otherwise true unless it
   * is a JSUtilType.
   */
  @Contract("null,_ -> false")
  public static boolean typeCanHaveExplicitCallSignatures(@Nullable JSType type, boolean isNew) {
    if (type == null) return false;
    if (type instanceof JSFunctionType) return true;
    if (type instanceof JSGenericTypeImpl) {
      final JSType innerType = ((JSGenericTypeImpl)type).getType();
      if (innerType instanceof JSTypeImpl) {
        final JSResolvedTypeInfo info = ((JSTypeImpl)innerType).resolveType();
        final Collection<? extends PsiElement> declarations = info.getDeclarations();
        // An empty declaration list does not count as all classes, so an unresolved base name is
        // not rejected here.
        final boolean hasNoCallSignaturesForClass = !declarations.isEmpty() && declarations.stream().allMatch(d -> d instanceof TypeScriptClass);
        if (hasNoCallSignaturesForClass) return false;
      }
    }
    if (type instanceof JSTypeImpl) {
      final JSResolvedTypeInfo resolvedInfo = ((JSTypeImpl)type).resolveType();
      return resolvedInfo.isInterface() &&
             resolvedInfo.getDeclarations().stream().anyMatch(el -> el instanceof TypeScriptInterface && ((TypeScriptInterface)el).hasCallSignature());
    }
    if (type instanceof JSSimpleRecordTypeImpl) {
      return type.getSource().getSourceElement() instanceof TypeScriptObjectType;
    }
    if (type instanceof JSUnionOrIntersectionType) {
      // isNew is passed down but only decides the final fallback for each member.
      return ((JSUnionOrIntersectionType)type).getTypes().stream().anyMatch(el -> typeCanHaveExplicitCallSignatures(el, isNew));
    }

    return isNew || !(type instanceof JSUtilType);
  }

  /**
   * Starts from the element's parent, or from the element itself when it is a file, and skips any
   * parenthesized wrappers before testing for a call-like expression. For example, from f in
   * (f)(1) the parenthesized parent is skipped and the call is returned.
   */
  @Nullable
  public static JSCallLikeExpression getCallLikeExpression(@Nullable PsiElement place) {
    if (place == null) return null;
    PsiElement parent = place instanceof PsiFile ? place : place.getParent();
    while (parent instanceof JSParenthesizedExpression) {
      parent = parent.getParent();
    }
    return parent instanceof JSCallLikeExpression ? (JSCallLikeExpression)parent : null;
  }
}

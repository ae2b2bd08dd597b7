/*
 * Decides which function signature a TypeScript call or `new` expression resolves to by checking
 * the call's argument types against each candidate's parameter types. Import specifiers are
 * resolved and their targets are tried in FUNCTIONS_FIRST order. Overload declarations are tried
 * before the candidate's own parameter list. Each parameter list is turned into type decorators
 * with generic arguments substituted, then compared with the arguments using a cached processing
 * context. A null result string means the arguments fit; otherwise the mismatch message key is
 * carried in the returned JSResolveResult.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSTypeComparingCacheService;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless helpers; the only shared value is the FUNCTIONS_FIRST comparator.
 */
public class TypeScriptSignatureChooser {

  // Functions first, then variables, interfaces and type aliases last
  private static final Comparator<PsiElement> FUNCTIONS_FIRST =
    Comparator.comparing((PsiElement e) -> e instanceof JSFunction ? -1 : 0)
      .thenComparing(e -> e instanceof JSVariable ? -1 : 0)
      .thenComparing(e -> !(e instanceof TypeScriptInterface) && !(e instanceof TypeScriptTypeAlias) ? -1 : 1);


  /**
   * Starts with a null visited set; the recursive overload creates the set only when it meets an
   * import specifier.
   */
  public static @NotNull JSResolveResult checkParameterTypes(@NotNull PsiElement candidate, @Nullable List<JSType> argumentTypes,
                                                             @Nullable JSTypeSubstitutor genericArguments, boolean isNewExpression) {
    JSResolveResult result = checkParameterTypes(candidate, argumentTypes, genericArguments, isNewExpression, null);
    @NotNull JSResolveResult ret = result;
    return ret;
  }

  /**
   * Always returns a result for the candidate or for what it resolves to; a type mismatch is
   * reported as the problem key rather than as a missing result.
   */
  private static @NotNull JSResolveResult checkParameterTypes(@NotNull PsiElement candidate, @Nullable List<JSType> argumentTypes,
                                                      @Nullable JSTypeSubstitutor genericArguments, boolean isNewExpression,
                                                      @Nullable Collection<PsiElement> visited) {
    // An import specifier is resolved, and each of its targets is checked in turn.
    if (candidate instanceof ES6ImportSpecifier) {
      ResolveResult[] results = ((ES6ImportSpecifier)candidate).multiResolve(false);
      List<PsiElement> elements = ContainerUtil.newArrayList(JSResolveResult.toElements(results, true));
      // An unresolved import is returned as itself with no problem key.
      if (elements.isEmpty()) {
        @NotNull JSResolveResult ret = new JSResolveResult(candidate);
        return ret;
      }
      if (visited == null) visited = ContainerUtil.newHashSet();
      // Guards against import specifiers that lead back to each other; a specifier seen again in
      // this chain is returned as itself instead of recursing forever.
      if (!visited.add(candidate)) {
        @NotNull JSResolveResult ret = new JSResolveResult(candidate);
        return ret;
      }
      // Sort keys from the comparator: a function scores -1 on the first key, a variable -1 on the
      // second, an interface or type alias 1 on the third. For example, [interface, variable,
      // function] becomes [function, variable, interface].
      ContainerUtil.sort(elements, FUNCTIONS_FIRST);
      for (PsiElement element : elements) {
        JSResolveResult result = checkParameterTypes(element, argumentTypes, genericArguments, isNewExpression, visited);
        // The first target whose result counts as valid is returned, wrapped with the specifier.
        // If none qualifies, control falls through, and the specifier, not being a JSFunction, is
        // returned as itself.
        if (result.isValidResult()) {
          @NotNull JSResolveResult ret = new JSResolveResult(result.getElement(), (ES6ImportSpecifier)candidate, result.getResolveProblemKey());
          return ret;
        }
      }
    }

    // Classes, variables and other non-functions are accepted without any parameter check.
    if (!(candidate instanceof JSFunction)) {
      @NotNull JSResolveResult ret = new JSResolveResult(candidate);
      return ret;
    }

    // A null overload result means no overload matched and the candidate is not an overload
    // implementation, so its own parameter list is checked below.
    if (candidate instanceof TypeScriptFunction) {
      JSResolveResult overloadResult = getOverloadResultSignature(candidate, argumentTypes, genericArguments, isNewExpression);
      if (overloadResult != null) {
        @NotNull JSResolveResult ret = overloadResult;
        return ret;
      }
    }

    JSFunction jsFunction = (JSFunction)candidate;
    // When constructor-ness differs from whether this is a `new` call, the list is null and the
    // check below yields no error. For example, a constructor reached from a plain call gets a
    // null problem key.
    JSParameterList parameterList = jsFunction.isConstructor() == isNewExpression ? jsFunction.getParameterList() : null;
    @NotNull JSResolveResult ret = new JSResolveResult(candidate, null, checkParameterTypes(candidate, argumentTypes, genericArguments, parameterList));
    return ret;
  }

  @Nullable
  private static JSResolveResult getOverloadResultSignature(@NotNull PsiElement functionCandidate, @Nullable List<JSType> argumentTypes,
                                                            @Nullable JSTypeSubstitutor genericArguments, boolean isNewExpression) {
    // Overloads are tried in the order getOverloadDeclarations returns them.
    List<TypeScriptFunction> overloads = ((TypeScriptFunction)functionCandidate).getOverloadDeclarations();

    String firstError = null;
    TypeScriptFunction firstOverload = null;
    for (TypeScriptFunction overload : overloads) {
      // Constructor overloads apply only to `new` calls, and other overloads only to plain calls.
      if (overload.isConstructor() != isNewExpression) continue;

      // The context is the original candidate, not the overload, so all overloads share one
      // comparison cache.
      String latestError = checkParameterTypes(functionCandidate, argumentTypes, genericArguments, overload.getParameterList());
      if (latestError == null) {
        // The first fitting overload wins, even if a later one would fit more closely.
        return new JSResolveResult(overload);
      }
      // Only the first failing overload is remembered, so a later error does not replace it.
      if (firstError == null) {
        firstError = latestError;
        firstOverload = overload;
      }
    }

    // An implementation is never chosen while overloads failed; the first failing overload is
    // returned with its error. If every overload was skipped or none exist, the implementation
    // itself is returned with a null error.
    if (isOverloadImplementation(functionCandidate)) {
      PsiElement resultFunction = functionCandidate;
      if (firstError != null) resultFunction = firstOverload;
      return new JSResolveResult(resultFunction, null, firstError);
    }
    // Overloads of a function that is not an implementation did not fit; returning null lets the
    // caller check the candidate's own parameter list.
    return null;
  }

  public static boolean isOverloadImplementation(@Nullable PsiElement function) {
    return function instanceof TypeScriptFunction && ((TypeScriptFunction)function).isOverloadImplementation();
  }

  /**
   * Makes one decorator per parameter and keeps its optional, rest and explicitly-declared flags,
   * so the decorators line up with the parameters by position.
   */
  private static @NotNull List<JSParameterTypeDecorator> getTypeDecoratorsWithAppliedGenerics(@NotNull JSParameterItem[] parameters,
                                                                                              @Nullable JSTypeSubstitutor genericArguments) {
    List<JSParameterTypeDecorator> parameterTypes = new ArrayList<>();
    for (JSParameterItem p : parameters) {
      JSType parameterType = p.getType();
      // An untyped parameter keeps a null type and is not substituted.
      if (parameterType != null) {
        parameterType = JSTypeUtils.applyGenericArguments(parameterType, genericArguments);
      }
      JSParameterTypeDecoratorImpl typeDecorator = new JSParameterTypeDecoratorImpl(parameterType,
                                                                                    p.isOptional(),
                                                                                    p.isRest(),
                                                                                    p.getTypeDecorator().isExplicitlyDeclared());
      parameterTypes.add(typeDecorator);
    }
    @NotNull List<JSParameterTypeDecorator> ret = parameterTypes;
    return ret;
  }

  /**
   * Returns null, meaning no error, both when the arguments fit and when no parameter list is
   * given.
   */
  @Nullable
  public static String checkParameterTypes(@NotNull PsiElement context, @Nullable List<JSType> argumentTypes, @Nullable JSTypeSubstitutor genericArguments,
                                           @Nullable JSParameterList parameterList) {
    if (parameterList == null) return null;
    List<JSParameterTypeDecorator> functionParameters = getTypeDecoratorsWithAppliedGenerics(parameterList.getParameters_2(), genericArguments);
    return checkParameterTypes(context, argumentTypes, functionParameters);
  }

  /**
   * Returns null on success, or the message key when the arguments cannot be assigned to the
   * parameters.
   */
  @Nullable
  private static String checkParameterTypes(@NotNull PsiElement elementContext,
                                            @Nullable List<JSType> argumentTypes,
                                            @NotNull List<JSParameterTypeDecorator> functionParameters) {
    final ProcessingContext context = JSTypeComparingCacheService.getProcessingContextWithCache(elementContext);
    // Sets the call-environment flag on the cached context before comparing; the context comes
    // from a cache tied to the element.
    context.put(JSGenericParameterImpl.CALL_ENV_KEY, true);
    final List<JSParameterTypeDecorator> arguments = JSTypeUtils.getParameterTypeDecorators(argumentTypes);
    return JSTypeUtils.areArgumentsAssignable(functionParameters, arguments, context, false, false, true) ? null : "javascript.argument.types.mismatch";
  }

  /**
   * Same search with no generic substitution applied to the parameters.
   */
  @Nullable
  public static JSFunction getFunctionWithParameters(@NotNull final JSCallExpression expression, @NotNull Collection<JSFunction> functions) {
    return getFunctionWithParameters(expression, functions, null);
  }

  /**
   * Returns the first function, in the collection's iteration order, whose parameters accept the
   * call's arguments. Returns null when none fit or the collection is empty.
   */
  @Nullable
  public static <T extends JSFunctionItem> T getFunctionWithParameters(@NotNull final JSCallExpression expression,
                                                                       @NotNull final Collection<T> functions, @Nullable JSTypeSubstitutor substitutor) {
    // Argument types are computed once and reused for every candidate.
    final List<JSType> argumentTypes = JSTypeUtils.getArgumentTypes(expression.getArgumentList());

    for (T constructor : functions) {
      List<JSParameterTypeDecorator> parameters = getTypeDecoratorsWithAppliedGenerics(constructor.getParameters(), substitutor);
      if (checkParameterTypes(expression, argumentTypes, parameters) == null) {
        return constructor;
      }
    }

    return null;
  }

  /**
   * Returns an empty list unless the reference sits directly inside a call expression.
   */
  public static @NotNull List<JSFunctionWithSubstitutor> getFunctionElementsWithCheckParameterTypes(@NotNull PsiElement referenceExpression) {
    if (!(referenceExpression instanceof JSReferenceExpression) ||
        !(referenceExpression.getParent() instanceof JSCallExpression)) {
      return ContainerUtil.emptyList();
    }

    JSCallExpression callExpression = (JSCallExpression)referenceExpression.getParent();
    JSReferenceExpression element = (JSReferenceExpression)referenceExpression;
    ResolveResult[] resolveResults = element.multiResolve(false);
    Collection<PsiElement> elements = JSResolveResult.toElements(resolveResults);

    // For `new`, constructors of the resolved classes are preferred. If none are found, the
    // single-result check below still applies.
    if (callExpression instanceof JSNewExpression) {
      List<JSFunctionItem> resolveElements = getConstructorsForResolveElements((JSExpression)referenceExpression, elements);
      if (resolveElements.size() > 0) {
        return resolveElements.stream()
                              .map(JSPsiImplUtils.TO_FUNCTION_WITH_SUBSTITUTOR)
                              .collect(Collectors.toList());
      }
    }

    // Only a unique resolve result that is not itself a function and belongs to TypeScript code is
    // matched against call signatures, such as a variable of a callable type.
    if (elements.size() == 1) {
      PsiElement functionCandidate = ContainerUtil.getFirstItem(elements);
      if (functionCandidate != null && !(functionCandidate instanceof JSFunction) && DialectDetector.isTypeScript(functionCandidate)) {
        return getCallSignatures(functionCandidate, callExpression);
      }
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Resolved elements that are not classes are ignored, and resolved constructors that are not
   * JSFunctionItem are dropped.
   */
  private static @NotNull List<JSFunctionItem> getConstructorsForResolveElements(@NotNull JSExpression parent, @NotNull Collection<PsiElement> elements) {
    if (!elements.isEmpty()) {
      List<PsiElement> result = ContainerUtil.newSmartList();
      for (PsiElement psiElement : elements) {
        if (psiElement instanceof JSClass) {
          ResolveResult[] results = JSClassUtils.resolveES6Constructor((JSClass)psiElement, parent);
          Collection<PsiElement> resolvedElements = JSResolveResult.toElements(results);
          if (!resolvedElements.isEmpty()) {
            result.addAll(resolvedElements);
          }
        }
      }

      if (result.size() > 0) {
        // Filters out any resolved element that is not a function item.
        @NotNull List<JSFunctionItem> ret = ContainerUtil.mapNotNull(result, el -> el instanceof JSFunctionItem ? (JSFunctionItem)el : null);
        return ret;
      }
    }
    return ContainerUtil.emptyList();
  }

  private static @NotNull List<JSFunctionWithSubstitutor> getCallSignatures(@NotNull PsiElement functionCandidate,
                                                                            @NotNull JSCallExpression callExpression) {
    // Explicit generic arguments written at the call, as in `f<string>(x)`, are applied to each
    // signature's parameters before matching.
    JSTypeSubstitutor substitutor = TypeScriptGenericTypesEvaluator.addExplicitGenericArgumentsFromCall(functionCandidate, callExpression, null);
    Collection<JSFunctionWithSubstitutor> functionWithSubstitutors = JSPsiImplUtils.calculatePossibleFunctions(functionCandidate, callExpression);
    List<JSFunctionItem> functionItems = functionWithSubstitutors.stream().map(it -> it.myFunctionItem).collect(Collectors.toList());
    JSFunctionItem functionItem = getFunctionWithParameters(callExpression, functionItems, substitutor);
    if (functionItem != null) {
      for (JSFunctionWithSubstitutor withSubstitutor : functionWithSubstitutors) {
        // Finds the chosen item again by identity, so the returned pair keeps the substitutor
        // computed for that signature; the list holds at most one element.
        if (withSubstitutor.myFunctionItem == functionItem) {
          return ContainerUtil.createMaybeSingletonList(withSubstitutor);
        }
      }
    }
    return ContainerUtil.emptyList();
  }
}

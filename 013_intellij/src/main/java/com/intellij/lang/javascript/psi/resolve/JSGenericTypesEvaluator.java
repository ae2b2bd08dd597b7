/*
 * Replaces generic type parameters inside a JavaScript or TypeScript type with concrete types
 * taken from the call site. evaluateGenerics is the main entry point. It first narrows the
 * resolved function, then applies type arguments known from the receiver's class hierarchy
 * (evaluateGenericsFromQualifier). Next it infers a substitutor from the arguments of the
 * surrounding call or tagged template and applies it, and finally runs the qualifier step again.
 * Inference lines up each argument with its parameter type and matches their types, collecting
 * candidate types per generic name in a MultiMap stored in a ProcessingContext under
 * ourGenericArgumentsMapKey. The candidates are then reduced to one type per name, on top of
 * default bindings built from each type parameter's default, else its constraint, else any.
 */
package com.intellij.lang.javascript.psi.resolve;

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
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGenericTypesEvaluator {
  /**
   * Shared instance handed out by getInstance; subclasses are reached only through the protected
   * constructor.
   */
  private static JSGenericTypesEvaluator INSTANCE = new JSGenericTypesEvaluator();

  /**
   * Both public entry points are overridden to return the type unchanged. The final overloads
   * delegate to the five-argument evaluateGenerics, so they also return their input untouched when
   * called on this instance.
   */
  public static final JSGenericTypesEvaluator NO_OP = new JSGenericTypesEvaluator() {
    @Override
    @Nullable
    public JSType evaluateGenerics(@Nullable JSType type,
                                   @Nullable JSExpression methodExpression,
                                   @Nullable PsiElement resolvedFunction,
                                   @Nullable GenericErrorReporter reporter,
                                   int paramToSkip) {
      return type;
    }

    @Override
    @NotNull
    public JSType evaluateGenericsFromQualifier(@NotNull JSType type, @NotNull JSExpression qualifier,
                                                JSExpression methodExpression) {
      return type;
    }
  };

  protected JSGenericTypesEvaluator() {
  }

  public static JSGenericTypesEvaluator getInstance() {
    return INSTANCE;
  }

  /**
   * A paramToSkip of -1 skips nothing, because argument indices start at 0 and are only compared
   * for equality. In the tagged-template path it becomes -2, which still matches no index.
   */
  public final JSType evaluateGenerics(@Nullable JSType type,
                                       @Nullable JSExpression methodExpression,
                                       @Nullable PsiElement resolvedFunction) {
    return evaluateGenerics(type, methodExpression, resolvedFunction, -1);
  }

  public final JSType evaluateGenerics(@Nullable JSType type,
                                       @Nullable JSExpression methodExpression,
                                       @Nullable PsiElement resolvedFunction, int paramToSkip) {
    return evaluateGenerics(type, methodExpression, resolvedFunction, null, paramToSkip);
  }

  /**
   * The contract promises a non-null result for a non-null type, since every early return below
   * gives back the input type.
   */
  @Nullable
  @Contract("!null, _, _, _ -> !null")
  public final JSType evaluateGenerics(@Nullable JSType type, @Nullable JSExpression methodExpression,
                                       @Nullable PsiElement resolvedFunction,
                                       @Nullable GenericErrorReporter reporter) {
    return evaluateGenerics(type, methodExpression, resolvedFunction, reporter, -1);
  }
  
  /*
    replaces generic parameters with resolved (from contextual resolve and other sources e.g. parameters) types
   */
  @Nullable
  @Contract("!null, _, _, _, _ -> !null")
  public JSType evaluateGenerics(@Nullable JSType type,
                                 @Nullable JSExpression methodExpression,
                                 @Nullable PsiElement resolvedFunction,
                                 @Nullable GenericErrorReporter reporter,
                                 int paramToSkip) {
    // Any, special named, null, undefined and void types are returned as they are, and so is null,
    // which keeps the null-in, null-out contract.
    if(!canHaveGenericParameters(type)) {
      return type;
    }

    if (resolvedFunction != null) {
      // When calculatePossibleFunction yields a function item for this expression, that item
      // replaces the resolved element, so parameters and type parameters are read from it; a null
      // result keeps the original element.
      final JSFunctionItem func = JSPsiImplUtils.calculatePossibleFunction(resolvedFunction, methodExpression);

      if (func != null) {
        resolvedFunction = func;
      }
    }

    // Qualifier pass before call inference: generic names found for the declaring class become
    // generic parameters, and the receiver's type arguments are substituted.
    if (methodExpression instanceof JSReferenceExpression) {
      final JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();

      if (qualifier != null) {
        type = evaluateGenericsFromQualifier(type, qualifier, (JSReferenceExpression)methodExpression);
      }
    }

    if (methodExpression != null && resolvedFunction != null) {
      // The method expression is the callee here, so the call's own arguments drive inference.
      if (methodExpression.getParent() instanceof JSCallExpression) {
        JSTypeSubstitutor substitutor 
          = inferGenericTypesForCall(resolvedFunction, (JSCallExpression)methodExpression.getParent(), reporter, paramToSkip);
        type = JSTypeUtils.applyGenericArguments(type, substitutor, reporter);
      }
      
      // For tag`...${x}...` the tag function is the callee; the template's interpolated
      // expressions act as the arguments.
      if (methodExpression.getParent() instanceof ES6TaggedTemplateExpression) {
        final ES6TaggedTemplateExpression taggedTemplate = (ES6TaggedTemplateExpression) methodExpression.getParent();
        JSTypeSubstitutor substitutor 
          = inferGenericTypesForTaggedTemplateCall(resolvedFunction, taggedTemplate, reporter, paramToSkip);
        type = JSTypeUtils.applyGenericArguments(type, substitutor, reporter);
      }
    }

    // The qualifier pass runs again on the type produced by call or template inference.
    if (methodExpression instanceof JSReferenceExpression) {
      final JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();

      if (qualifier != null) {
        type = evaluateGenericsFromQualifier(type, qualifier, (JSReferenceExpression)methodExpression);
      }
    }
    return type;
  }

  @NotNull
  protected static JSTypeSubstitutor getDefaultTypeSubstitutor(@NotNull PsiElement typeParametersOwner,
                                                               @NotNull JSCallExpression expression) {
    // With explicit type arguments such as f<string>(x), no default bindings are produced here.
    if (JSTypeUtils.hasTypeArguments(expression)) {
      return JSTypeSubstitutor.EMPTY;
    }
    else {
      return getSubstitutorForDefaultParameters(typeParametersOwner);
    }
  }

  @NotNull
  private static JSTypeSubstitutor getSubstitutorForDefaultParameters(@NotNull PsiElement typeParametersOwner) {
    // Non-owners, and owners with no type parameters, yield the shared EMPTY substitutor instead
    // of a new one.
    if (!(typeParametersOwner instanceof TypeScriptTypeParameterListOwner)) {
      return JSTypeSubstitutor.EMPTY;
    }

    TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(typeParametersOwner);
    if (parameters.length == 0) {
      return JSTypeSubstitutor.EMPTY;
    }

    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    // Each named type parameter is bound to its fallback type, for example <T extends string =
    // "a"> gives "a", <U extends number> gives number, and <V> gives any. Unnamed parameters are
    // skipped.
    for (TypeScriptTypeParameter parameter : parameters) {
      final String name = parameter.getName();

      if (name != null) {
        JSType type = getTypeParameterDefaultType(parameter);
        substitutor.put(name, type);
      }
    }
    return substitutor;
  }

  @NotNull
  protected static JSType getTypeParameterDefaultType(@NotNull TypeScriptTypeParameter parameter) {
    // The declared default wins over the constraint; with neither present the result is the any
    // type built for this parameter.
    TypeScriptType defaultType = parameter.getDefault();
    if (defaultType == null) {
      defaultType = parameter.getTypeConstraint();
    }
    return defaultType == null ? 
           JSAnyType.get(parameter, true) : 
           TypeScriptTypeParser.buildTypeFromTypeScript(defaultType);
  }

  @Contract("null->false")
  protected boolean canHaveGenericParameters(@Nullable JSType type) {
    if (type == null) return false;

    if (type instanceof JSAnyType || type instanceof JSSpecialNamedTypeImpl) return false;
    if (type instanceof JSNullType || type instanceof JSUndefinedType || type instanceof JSVoidType) return false;

    return true;
  }

  @NotNull
  protected JSTypeSubstitutor inferGenericTypesForCall(@NotNull PsiElement resolvedFunction,
                                                       @NotNull JSCallExpression callExpression,
                                                       @Nullable GenericErrorReporter reporter) {
    return inferGenericTypesForCall(resolvedFunction, callExpression, reporter, -1);
  }

  @NotNull
  protected JSTypeSubstitutor inferGenericTypesForCall(@NotNull PsiElement resolvedFunction,
                                                       @NotNull JSCallExpression callExpression,
                                                       @Nullable GenericErrorReporter reporter,
                                                       int paramToSkip) {
    // Default bindings are put first and inferred bindings after them, so a name with both ends up
    // with the inferred one put last.
    JSTypeSubstitutor result = new JSTypeSubstitutor();
    result.putAll(getDefaultTypeSubstitutor(resolvedFunction, callExpression));

    if (resolvedFunction instanceof JSFunctionItem) {
      final JSExpression[] arguments = callExpression.getArguments();
      final JSParameterItem[] parameters = ((JSFunctionItem)resolvedFunction).getParameters();

      // No formal parameters are skipped for an ordinary call, so parameter index i matches
      // argument index i.
      List<JSType> parameterTypes = getParameterTypesForInference(parameters, 0, arguments.length);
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
    JSTypeSubstitutor result = new JSTypeSubstitutor();
    // A tagged template has no explicit type-argument list to check, so defaults are always taken
    // from the type parameters.
    result.putAll(getSubstitutorForDefaultParameters(resolvedFunction));

    if (resolvedFunction instanceof JSFunctionItem) {
      JSStringTemplateExpression templateExpression = template.getTemplateExpression();
      
      final JSExpression[] arguments;
      if (templateExpression != null) {
        // A tagged template without a template expression infers from an empty argument list and
        // ends with only the defaults.
        arguments = templateExpression.getArguments();
      }
      else {
        arguments = JSExpression.EMPTY_ARRAY;
      }

      final JSParameterItem[] parameters = ((JSFunctionItem) resolvedFunction).getParameters();

      // Formal parameter 0 receives the template strings, so it is dropped and the first
      // interpolated expression lines up with the second formal parameter.
      final List<JSType> parameterTypes = getParameterTypesForInference(parameters, 1, arguments.length);

      // paramToSkip counts formal parameters; subtracting one converts it to an index among the
      // interpolated arguments. For example, 2 becomes argument 1, the second ${} expression.
      final int callArgumentToSkip = paramToSkip - 1;
      final MultiMap<String, JSType> genericArguments 
        = inferGenericArgumentsFromCall(parameterTypes, arguments, callArgumentToSkip, resolvedFunction);
      result.putAll(intersectGenericsForCall(genericArguments, resolvedFunction, reporter));
    }
    return result;
  }

  @NotNull
  private static List<JSType> getParameterTypesForInference(@NotNull JSParameterItem[] parameters,
                                                           int formalParametersToSkip,
                                                           int argumentsLength) {
    List<JSType> parameterTypes = ContainerUtil.newSmartList();

    JSType restParameterType = null;
    for (int i = 0; i < parameters.length; i++) {
      if (i >= formalParametersToSkip) {
        JSParameterItem parameter = parameters[i];
        final JSType parameterType = parameter.getType();
        parameterTypes.add(parameterType);
        if (parameter.isRest()) {
          restParameterType = parameterType;
        }
      }
    }


    // Padding starts at the current list size, which already excludes skipped formals, so the
    // padding aligns with argument indices after the skip.
    if (restParameterType != null && argumentsLength > parameterTypes.size()) {
      for (int i = parameterTypes.size(); i < argumentsLength; i++) {
        parameterTypes.add(restParameterType);
      }
    }

    return parameterTypes;
  }

  /**
   * Reduces the candidates with intersectGenerics. Then, for each name that got a binding and
   * whose candidates are all literal types, the binding is replaced by a composite type made of
   * every literal candidate. For example, "x" and "y" give a composite of both rather than one of
   * them. A null candidate fails the instanceof test and keeps the plain binding.
   */
  private static JSTypeSubstitutor intersectGenericsForCall(MultiMap<String, JSType> map,
                                                            @NotNull PsiElement context,
                                                            @Nullable GenericErrorReporter reporter) {
    JSTypeSubstitutor result = intersectGenerics(map, context, reporter);

    for (Map.Entry<String, Collection<JSType>> entry : map.entrySet()) {
      final String key = entry.getKey();

      if (!result.containsKey(key)) continue;

      Collection<JSType> types = entry.getValue();

      if (types != null && types.stream().allMatch(t -> t instanceof JSLiteralType)) {
        result.put(key, new JSCompositeTypeImpl(
          JSTypeSourceFactory.createTypeSource(context, true),
          ContainerUtil.newArrayList(types)
        ));
      }
    }

    return result;
  }

  @NotNull
  protected static JSTypeSubstitutor intersectGenerics(MultiMap<String, JSType> map,
                                                       @Nullable PsiElement context,
                                                       @Nullable GenericErrorReporter reporter) {
    final JSTypeSubstitutor result = new JSTypeSubstitutor();
    // Assignability checks share the comparison cache tied to the context element when one is
    // given; without one they run with a null context.
    final ProcessingContext processingContext = context == null ? null : JSTypeComparingCacheService.getProcessingContextWithCache(context);

    for (Map.Entry<String, Collection<JSType>> entry : map.entrySet()) {

      final Collection<JSType> value = entry.getValue();
      // Every key in the MultiMap is expected to hold at least one candidate.
      assert value.size() > 0;

      // A single candidate is taken as is, without any assignability check.
      if (value.size() == 1) {
        result.put(entry.getKey(), ContainerUtil.getFirstItem(value));
        continue;
      }

      final Collection<JSType> types = entry.getValue();

      boolean hasImplicitly = false;
      for (final JSType type : types) {
        if (type == null || !type.getSource().isStrict()) {
          hasImplicitly = true;
          break;
        }
      }

      // With several candidates the widest compatible one is chosen. When none fits, the name gets
      // no binding here, so a default put earlier by the caller stays in place.
      final JSType type = intersectTypes(types, processingContext);

      if (type != null) {
        result.put(entry.getKey(), type);
      }
    }

    return result;
  }

  @Nullable
  private static JSType intersectTypes(@NotNull Collection<JSType> types, @Nullable ProcessingContext context) {
    Collection<JSType> typesForSearch = ContainerUtil.skipNulls(ContainerUtil.newArrayList(types));

    JSType firstNamed = null;

    for (final JSType type : types) {
      if (firstNamed == null && type instanceof JSNamedType) {
        firstNamed = type;
      }

      if (type == null) continue;

      final JSTypeSource source = type.getSource();
      // A TypeScript-sourced candidate whose valuable type is not strict cannot be picked, but it
      // still takes part as an "other" candidate in the checks of the rest.
      if (source.isTypeScript()) {
        JSType currentType = JSTypeUtils.getValuableType(type);
        if (!currentType.getSource().isStrict()) {
          continue;
        }
      }

      boolean result = true;
      for (final JSType jsType : typesForSearch) {
        // Identity comparison skips only the candidate itself, so an equal but distinct duplicate
        // is still checked.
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
  protected MultiMap<String, JSType> inferGenericArgumentsFromCall(List<JSType> parameterTypes,
                                                                   JSExpression[] arguments,
                                                                   int callArgumentToSkip,
                                                                   PsiElement resolvedFunction) {
    MultiMap<String, JSType> genericArguments = MultiMap.createSmart();
    ProcessingContext processingContext = new ProcessingContext();
    processingContext.put(ourGenericArgumentsMapKey, genericArguments);

    for (int i = 0; i < arguments.length; i++) {
      if (i == callArgumentToSkip) {
        continue;
      }
      // Arguments past the last parameter type cannot be matched; this only happens when there is
      // no rest parameter to pad with.
      if (i >= parameterTypes.size())
        break;

      JSType paramType = parameterTypes.get(i);

      // A typeof-style parameter type is replaced by its substituted type before it is checked for
      // generics and matched.
      if (paramType instanceof JSTypeofTypeImpl) {
        paramType = paramType.substitute(); 
      }
      
      if (JSTypeUtils.hasGenericParameter(paramType)) {
        final JSExpression argument = arguments[i];
        JSType exprType = TypeScriptGenericTypesEvaluator.getParameterExpressionType(argument);
        // For TypeScript-sourced argument types the value passed on comes from
        // getExplicitTypeOrAny rather than the inferred expression type.
        if (exprType != null && exprType.getSource().isTypeScript()) {
          exprType = TypeScriptGenericTypesEvaluator.getExplicitTypeOrAny(argument, exprType);
        }

        matchGenericTypes(processingContext, exprType, paramType, resolvedFunction);
      }
    }

    return genericArguments;
  }

  /**
   * Standalone matching of one expression type against one parameter type. It passes no invoked
   * element, so no return-type generics are considered, and a null on either side gives an empty
   * map.
   */
  protected static MultiMap<String, JSType> findGenericsTypeValues(@Nullable JSType exprType, @Nullable JSType paramType) {
    if (exprType != null && paramType != null) {
      MultiMap<String, JSType> genericArguments = MultiMap.createSmart();
      ProcessingContext processingContext = new ProcessingContext();
      processingContext.put(ourGenericArgumentsMapKey, genericArguments);
      matchGenericTypes(processingContext, exprType, paramType, null);
      return genericArguments;
    }
    return MultiMap.empty();
  }

  /**
   * Wraps each generic parameter in paramType in JSGenericParameterApplierImpl, then runs an
   * assignability check whose result is ignored; the check is called only so that it records
   * bindings into the map carried by processingContext. The flag is true when the generic is
   * top-level in the parameter type but not top-level in the invoked function's return type. For
   * f<T>(x: T): void it is true, and for f<T>(x: T): T it is false.
   */
  protected static void matchGenericTypes(@NotNull ProcessingContext processingContext, 
                                          @Nullable JSType exprType,
                                          @NotNull JSType paramType,
                                          @Nullable PsiElement invokedElement) {
    JSType returnType = null;
    // Without a function item, returnType stays null and contributes no return-type generics.
    if (invokedElement instanceof JSFunctionItem) {
      returnType = ((JSFunctionItem) invokedElement).getReturnType();
    }
        
    final List<JSGenericParameterImpl> topLevelParamGenerics = getTopLevelGenerics(paramType);
    final List<JSGenericParameterImpl> topLevelReturnGenerics = getTopLevelGenerics(returnType);
    
    paramType = JSTypeUtils.applyCompositeMapping(paramType, type -> {
      if (!(type instanceof JSGenericParameterImpl)) return type;
      
      final JSGenericParameterImpl genericParameter = (JSGenericParameterImpl)type;
      
      return new JSGenericParameterApplierImpl(
        genericParameter,
        topLevelParamGenerics
          .stream()
          .anyMatch(p -> p.isEquivalentTo(genericParameter, null))
          && topLevelReturnGenerics
             .stream()
             .noneMatch(p -> p.isEquivalentTo(genericParameter, null))
      );
    });
    
    paramType.isDirectlyAssignableType(exprType, processingContext);
  }

  @NotNull
  private static List<JSGenericParameterImpl> getTopLevelGenerics(@Nullable JSType paramType) {
    final List<JSGenericParameterImpl> topLevelGenerics = ContainerUtil.newArrayList();

    JSTypeUtils.processExpandedType(t -> {
      if (t instanceof JSGenericParameterImpl) {
        topLevelGenerics.add((JSGenericParameterImpl)t);
      }

      return true;
    }, paramType);

    return topLevelGenerics;
  }

  @NotNull
  public JSType evaluateGenericsFromQualifier(@NotNull JSType type, @NotNull JSExpression qualifier, JSExpression methodExpression) {
    PsiElement sourceElement = type.getSource().getSourceElement();
    List<String> javaScriptGenericParameters = null;
    JSQualifiedName qualifiedName = null;
    PsiElement namespaceElement = sourceElement;

    // For a parameter, the namespace is taken from its declaring function rather than from the
    // parameter itself.
    if (namespaceElement instanceof JSParameter) {
      namespaceElement = ((JSParameter)namespaceElement).getDeclaringFunction();
    }

    if ((namespaceElement instanceof JSPsiElementBase) && namespaceElement.isValid()) {
      qualifiedName = ((JSPsiElementBase)namespaceElement).getNamespace();

      PsiFile file = namespaceElement.getContainingFile();
      // Walks outward through parent names until the index has an entry; qualifiedName is left on
      // the matching namespace, which the hierarchy search below relies on.
      while (qualifiedName != null) {
        if ((javaScriptGenericParameters = JSGenericsIndex.findGenericParameters(qualifiedName.getQualifiedName(), file)) != null) {
          break;
        }
        qualifiedName = qualifiedName.getParent();
      }

      if (javaScriptGenericParameters != null) {
        final List<String> genericParameters = javaScriptGenericParameters;

        type = JSTypeUtils.applyCompositeMapping(type, t -> {
          // Only JSTypeImpl instances whose type text exactly equals a generic parameter name are
          // converted; other types pass through unchanged.
          if (t instanceof JSTypeImpl && genericParameters.contains(t.getTypeText())) {
            return new JSGenericParameterImpl(t.getTypeText(), t.getSource());
          }
          return t;
        });
      }
    }

    if (javaScriptGenericParameters != null && JSTypeUtils.hasGenericParameter(type)) {
      JSType qualifierType = JSResolveUtil.getExpressionJSType(qualifier);

      if (qualifierType != null) {
        // Decorations are removed so the qualified name and type arguments come from the
        // underlying type.
        qualifierType = JSTypeUtils.unwrapDecorations(qualifierType);
        Map<String, JSType> typeArguments = findTypeArgumentsForClassInHierarchy(qualifierType, qualifiedName, sourceElement);
        type = JSTypeUtils.applyGenericArguments(type, typeArguments);
      }
    }
    return type;
  }

  @NotNull
  public static JSTypeSubstitutor findTypeArgumentsForClassInHierarchy(@NotNull JSType genericType,
                                                                       @NotNull JSQualifiedName parentClassNamespace,
                                                                       @NotNull PsiElement scopeElement) {
    String qName = JSTypeUtils.getQualifiedNameMatchingType(genericType, true);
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

      for (int i = 0; i < genericParameters.size() && i < arguments.size(); i++) {
        typeArguments.put(genericParameters.get(i), arguments.get(i));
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

    while (parentClass != null && parentClass != root) {
      // Inserting at index 0 reverses the upward walk, so the nearest superclass of qName is
      // processed first.
      pathToSuperClass.add(0, parentClass.getData());
      parentClass = parentClass.getParent();
    }

    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(scopeElement, true);
    for (String superClass : pathToSuperClass) {
      JSType type = JSTypeUtils.createType(superClass, typeSource);
      if (type == null) {
        return JSTypeSubstitutor.EMPTY;
      }

      type = JSTypeUtils.applyGenericArguments(type, typeArguments);
      typeArguments = getTypeArgumentsMap(type, scope);
    }

    return typeArguments;
  }

  /**
   * Pairs the generic parameters indexed for the type's class within the given scope with the
   * type's arguments, by position. When the index has no parameters it returns a fresh empty
   * substitutor; a missing name or missing arguments give EMPTY.
   */
  private static JSTypeSubstitutor getTypeArgumentsMap(JSType genericType, @NotNull GlobalSearchScope scope) {
    String qName = JSTypeUtils.getQualifiedNameMatchingType(genericType, true);
    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
    if (qName != null && arguments != null) {
      JSTypeSubstitutor typeArguments = new JSTypeSubstitutor();
      List<String> genericParameters = JSGenericsIndex.findGenericParameters(qName, scope);
      if (genericParameters != null) {
        for (int i = 0; i < genericParameters.size() && i < arguments.size(); i++) {
          typeArguments.put(genericParameters.get(i), arguments.get(i));
        }
      }
      return typeArguments;
    }
    return JSTypeSubstitutor.EMPTY;
  }

  @Contract("null -> false")
  public static boolean isGenericProcessingInProgress(@Nullable ProcessingContext context) {
    return context != null && context.get(ourGenericArgumentsMapKey) != null;
  }

  /**
   * Context key under which inference stores the per-name MultiMap of candidate types that
   * assignability checks fill in.
   */
  public static final Key<MultiMap<String, JSType>> ourGenericArgumentsMapKey = Key.create("generic.arguments");
  public static final Key<Boolean> ourSuspendGenericEvaluation = Key.create("generic.suspend.evaluation");


  /**
   * Callback that evaluateGenerics hands to JSTypeUtils.applyGenericArguments and to the inference
   * steps; it may be null.
   */
  public interface GenericErrorReporter {
    void error(String message);
  }
}

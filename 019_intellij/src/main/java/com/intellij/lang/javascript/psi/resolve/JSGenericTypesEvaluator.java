/*
 * Works out generic type arguments for JavaScript and TypeScript types at a member access or call,
 * and substitutes them into a result type. The evaluateGenerics overloads all lead to one method.
 * It first swaps the resolved element for a function item when one can be computed. It then binds
 * generic parameters of the declaring class from the qualifier's type, walking the superclass
 * hierarchy when needed. Last, it infers bindings from the call's arguments. Inference puts a
 * candidate MultiMap into a ProcessingContext under ourGenericArgumentsMapKey and runs
 * assignability checks of parameter types against argument types; candidates for one name are then
 * intersected, on top of any declared defaults.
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
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.stubs.JSGenericsIndex;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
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
   * Shared instance, created on the first getInstance call; the protected constructor allows
   * subclasses.
   */
  private static JSGenericTypesEvaluator INSTANCE = null;

  protected JSGenericTypesEvaluator() {
  }

  public static JSGenericTypesEvaluator getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new JSGenericTypesEvaluator();
    }
    return INSTANCE;
  }

  public final JSType evaluateGenerics(@Nullable JSType jsType, @Nullable JSExpression methodExpression, @Nullable PsiElement resolvedFunction) {
    // A paramToSkip of -1 skips no argument, because argument indices start at 0.
    return evaluateGenerics(jsType, methodExpression, resolvedFunction, -1);
  }

  public final JSType evaluateGenerics(@Nullable JSType jsType,
                                       @Nullable JSExpression methodExpression,
                                       @Nullable PsiElement resolvedFunction,
                                       int paramToSkip) {
    return evaluateGenerics(jsType, methodExpression, resolvedFunction, null, paramToSkip);
  }

  /**
   * A non-null input type always yields a non-null result, because every branch returns either the
   * input or a type derived from it.
   */
  @Contract("!null, _, _, _ -> !null")
  @Nullable
  public JSType evaluateGenerics(@Nullable JSType jsType,
                                 @Nullable JSExpression methodExpression,
                                 @Nullable PsiElement definition,
                                 @Nullable GenericErrorReporter reporter) {
    return evaluateGenerics(jsType, methodExpression, definition, reporter, -1);
  }

  @Contract("!null, _, _, _, _ -> !null")
  @Nullable
  public JSType evaluateGenerics(@Nullable JSType jsType,
                                 @Nullable JSExpression methodExpression,
                                 @Nullable PsiElement resolvedFunction,
                                 @Nullable GenericErrorReporter reporter,
                                 int paramToSkip) {
    // The any, null, undefined and void types and special named types go back unchanged, and a
    // null type gives null, since none of them can carry generic parameters.
    if (!canHaveGenericParameters(jsType)) return jsType;

    if (resolvedFunction != null) {
      // If a function item can be computed for this element in the context of the expression, it
      // replaces the element; otherwise the element passed in is kept.
      final JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolvedFunction, methodExpression);
      if (functionItem != null) {
        resolvedFunction = functionItem;
      }
    }

    // For a qualified reference such as a.foo, the qualifier's type can bind the generic
    // parameters of the class that declares the member.
    if(methodExpression instanceof JSReferenceExpression) {
      final JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
      if (qualifier != null) {
        jsType = evaluateGenericsFromQualifier(jsType, qualifier, (JSReferenceExpression)methodExpression);
      }
    }

    // Argument-based inference runs only when the expression's parent is a call and a definition
    // is known; the bindings from the qualifier step are already in jsType at this point.
    if (methodExpression != null && methodExpression.getParent() instanceof JSCallExpression && resolvedFunction != null) {
      JSTypeSubstitutor substitutor = inferGenericTypesForCall(resolvedFunction, ((JSCallExpression)methodExpression.getParent()), reporter, paramToSkip);
      jsType = JSTypeUtils.applyGenericArguments(jsType, substitutor, reporter);
    }

    return jsType;
  }

  @NotNull
  private static JSTypeSubstitutor getDefaultTypeSubstitutor(@NotNull PsiElement typeParametersOwner, @NotNull JSCallExpression expression) {
    // Explicit type arguments on the call turn off default filling, so an empty substitutor comes
    // back.
    if (JSTypeUtils.hasTypeArguments(expression)) {
      return JSTypeSubstitutor.EMPTY;
    }
    if (!(typeParametersOwner instanceof TypeScriptTypeParameterListOwner)) {
      return JSTypeSubstitutor.EMPTY;
    }
    // Every type parameter with a name gets its default type; parameters without a name are
    // skipped.
    TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(typeParametersOwner);
    if (parameters.length == 0) {
      return JSTypeSubstitutor.EMPTY;
    }
    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    for (TypeScriptTypeParameter parameter : parameters) {
      String name = parameter.getName();
      if (name != null) {
        JSType type = getTypeParameterDefaultType(parameter);
        substitutor.put(name, type);
      }
    }
    return substitutor;
  }

  @NotNull
  public static JSType getTypeParameterDefaultType(@NotNull TypeScriptTypeParameter parameter) {
    // Fallback order is the declared default, then the constraint, then any. For example, <T =
    // number> gives number, <T extends string> gives string, and a bare <T> gives any.
    TypeScriptType defaultType = parameter.getDefault();
    if (defaultType == null) {
      defaultType = parameter.getTypeConstraint();
    }
    JSType type = defaultType == null ? JSAnyType.get(parameter, true) : TypeScriptTypeParser.buildTypeFromTypeScript(defaultType);
    return type;
  }

  /**
   * Returns false for null and for any, special named, null, undefined and void types; every other
   * type may contain generic parameters.
   */
  @Contract("null->false")
  protected boolean canHaveGenericParameters(@Nullable JSType jsType) {
    if (jsType == null) {
      return false;
    }
    return
      !(jsType instanceof JSAnyType) &&
      !(jsType instanceof JSSpecialNamedTypeImpl) &&
      !(jsType instanceof JSNullType) &&
      !(jsType instanceof JSUndefinedType) &&
      !(jsType instanceof JSVoidType);
  }

  @NotNull
  public static JSTypeSubstitutor inferGenericTypesForCall(@NotNull PsiElement resolvedFunction,
                                                           @NotNull JSCallExpression callExpression,
                                                           @Nullable GenericErrorReporter reporter) {
    return inferGenericTypesForCall(resolvedFunction, callExpression, reporter, -1);
  }

  @NotNull
  public static JSTypeSubstitutor inferGenericTypesForCall(@NotNull PsiElement resolvedFunction,
                                                           @NotNull JSCallExpression callExpression,
                                                           @Nullable GenericErrorReporter reporter,
                                                           int paramToSkip) {
    JSTypeSubstitutor result = new JSTypeSubstitutor();
    // Defaults are put into the result first, and inferred bindings are put after them, so the
    // defaults apply to names that inference cannot resolve.
    result.putAll(getDefaultTypeSubstitutor(resolvedFunction, callExpression));
    if (resolvedFunction instanceof JSFunctionItem) {
      JSFunctionItem functionItem = (JSFunctionItem) resolvedFunction;
      // Parameter types are kept in declaration order, so index i lines up with argument i during
      // inference.
      final List<JSType> parameterTypes = ContainerUtil.newSmartList();
      for (JSParameterItem parameter : functionItem.getParameters()) {
        parameterTypes.add(parameter.getType());
      }
      final JSExpression[] arguments = callExpression.getArguments();

      final MultiMap<String, JSType> genericArguments = inferGenericArgumentsFromCall(parameterTypes, arguments, paramToSkip);
      // Only function items take part in argument inference; for any other element the result
      // holds just the defaults.
      result.putAll(intersectGenerics(genericArguments, resolvedFunction, reporter));
    }
    return result;
  }

  @NotNull
  public static JSTypeSubstitutor intersectGenerics(MultiMap<String, JSType> map,
                                                    @Nullable PsiElement context,
                                                    @Nullable GenericErrorReporter reporter) {
    JSTypeSubstitutor result = new JSTypeSubstitutor();
    // The processing context comes from the type-comparing cache service for the element, so
    // assignability checks can share cached comparisons; without an element the context is null.
    final ProcessingContext processingContext = context == null ? null : JSTypeComparingCacheService.getProcessingContextWithCache(context);
    for (Map.Entry<String, Collection<JSType>> entry : map.entrySet()) {
      // Each key in the map was added together with at least one value, so an empty collection is
      // not expected here.
      assert entry.getValue().size() > 0;
      // A single candidate is used as is. Several candidates are intersected, and if no common
      // type is found the name stays unbound in this substitutor.
      if (entry.getValue().size() == 1) {
        result.put(entry.getKey(), ContainerUtil.getFirstItem(entry.getValue()));
      }
      else {
        Collection<JSType> types = entry.getValue();
        boolean hasImplicitly = false;
        for (JSType type : types) {
          if (type == null || !type.getSource().isExplicitlyDeclared()) {
            hasImplicitly = true;
            break;
          }
        }
        JSType type = intersectTypes(types, processingContext);
        if (type != null) {
          result.put(entry.getKey(), type);
        }
      }
    }
    return result;
  }

  @Nullable
  public static JSType intersectTypes(@NotNull Collection<JSType> types, @Nullable ProcessingContext context) {
    // Null candidates are dropped from the set that each candidate is checked against, but the
    // outer loop still visits them and skips them.
    Collection<JSType> typesForSearch = ContainerUtil.skipNulls(ContainerUtil.newArrayList(types));
    JSType firstNamed = null;
    // Returns the first candidate to which every other non-null candidate is directly assignable.
    // For example, with candidates [Dog, Animal] where Dog is assignable to Animal, Dog fails
    // because Animal is not assignable to Dog, and then Animal is returned.
    for (JSType type : types) {
      if (firstNamed == null && type instanceof JSNamedType) {
        firstNamed = type;
      }
      if(type == null) continue;
      JSTypeSource source = type.getSource();
      // A TypeScript candidate whose valuable type is not explicitly declared cannot be the
      // answer, but it still counts as a value the answer must accept.
      if (source.isTypeScript()) {
        JSType currentType = JSTypeUtils.getValuableType(type);
        if (!currentType.getSource().isExplicitlyDeclared()) {
          continue;
        }
      }

      boolean result = true;
      for (JSType jsType : typesForSearch) {
        // Identity comparison skips the candidate itself, so a type never has to be assignable to
        // itself.
        if (jsType != type && !type.isDirectlyAssignableType(jsType, context)) {
          result = false;
          break;
        }
      }
      if (result) {
        // Returns null when no candidate accepts all the others.
        return type;
      }
    }
    return null;
  }

  @NotNull
  public static MultiMap<String, JSType> inferGenericArgumentsFromCall(List<JSType> parameterTypes,
                                                                       JSExpression[] arguments,
                                                                       int paramToSkip) {
    MultiMap<String, JSType> genericArguments = MultiMap.createSmart();

    ProcessingContext processingContext = new ProcessingContext();
    // The map is stored in the context under ourGenericArgumentsMapKey before any matching, and
    // the same map object is returned, so the matching calls add their findings to it through this
    // context.
    processingContext.put(ourGenericArgumentsMapKey, genericArguments);

    for (int i = 0; i < arguments.length; i++) {
      // The skipped index is ignored and later arguments keep their own indices. For example,
      // paramToSkip 1 with arguments (a, b, c) matches a with parameter 0 and c with parameter 2.
      if (i != paramToSkip) {
        // The loop stops at the first argument past the parameter list, and whatever has been
        // gathered so far is returned; extra arguments add nothing.
        if(i >= parameterTypes.size()) return genericArguments;
        JSExpression argument = arguments[i];

        JSType exprType = JSResolveUtil.getExpressionJSType(argument);
        // A TypeScript-sourced argument type is replaced by the result of getExplicitTypeOrAny
        // before matching.
        if (exprType != null && exprType.getSource().isTypeScript()) {
          exprType = TypeScriptGenericTypesEvaluator.getExplicitTypeOrAny(argument, exprType);
        }

        JSType paramType = parameterTypes.get(i);
        // typeof parameter types are replaced by their substituted type before matching, so the
        // type they refer to is what gets compared.
        if (paramType instanceof JSTypeofTypeImpl) {
          paramType = paramType.substitute();
        }

        // Parameters with no generic parameter inside are not matched, since they could not bind
        // anything.
        if (JSTypeUtils.hasGenericParameter(paramType)) {
          matchGenericTypes(processingContext, exprType, paramType);
        }
      }
    }

    return genericArguments;
  }

  public static MultiMap<String, JSType> findGenericsTypeValues(@Nullable JSType exprType, @Nullable JSType paramType) {
    // When either type is missing, the shared MultiMap.EMPTY is returned instead of a new map.
    if (exprType == null || paramType == null) {
      return MultiMap.EMPTY;
    }
    MultiMap<String, JSType> genericArguments = MultiMap.createSmart();

    ProcessingContext processingContext = new ProcessingContext();
    processingContext.put(ourGenericArgumentsMapKey, genericArguments);

    matchGenericTypes(processingContext, exprType, paramType);

    return genericArguments;
  }

  /**
   * Context key for the MultiMap that collects candidate types for each generic parameter name
   * during matching.
   */
  public static final Key<MultiMap<String, JSType>> ourGenericArgumentsMapKey = Key.create("generic.arguments");

  private static void matchGenericTypes(@NotNull ProcessingContext processingContext,
                                        @Nullable JSType exprType,
                                        @NotNull JSType paramType) {
    // wrap generic parameters so the assignability check records their arguments in the context map
    paramType = JSTypeUtils.applyCompositeMapping(paramType, type -> {
      if (!(type instanceof JSGenericParameterImpl)) return type;
      return new JSGenericParameterApplierImpl(type);
    });
    // The boolean result is discarded; the call is made only for what it records in the context
    // map.
    paramType.isDirectlyAssignableType(exprType, processingContext);
  }

  @NotNull
  public JSType evaluateGenericsFromQualifier(@NotNull JSType jsType,
                                               @NotNull final JSExpression qualifier,
                                               JSReferenceExpression expression) {
    // The type's source element tells where the type was declared; a parameter is replaced by its
    // declaring function so that a namespace can be looked up.
    PsiElement sourceElement = jsType.getSource().getSourceElement();
    List<String> javaScriptGenericParameters = null;
    JSQualifiedName qualifiedName = null;

    PsiElement namespaceElement = sourceElement;
    if (namespaceElement instanceof JSParameter) {
      namespaceElement = ((JSParameter)namespaceElement).getDeclaringFunction();
    }

    if (namespaceElement instanceof JSPsiElementBase && namespaceElement.isValid()) {
      qualifiedName = ((JSPsiElementBase)namespaceElement).getNamespace();
      PsiFile file = namespaceElement.getContainingFile();
      // Walks outward through enclosing namespaces until the generics index lists parameters for
      // one of them, or until there is no parent. For example, a member declared in a.B whose
      // parameters are indexed under a is found at the second lookup.
      while (qualifiedName != null &&
             (javaScriptGenericParameters = JSGenericsIndex.findGenericParameters(qualifiedName.getQualifiedName(), file)) == null) {
        qualifiedName = qualifiedName.getParent();
      }

      if (javaScriptGenericParameters != null) {
        List<String> genericParameters = javaScriptGenericParameters;
        // Plain JSTypeImpl types whose text equals one of the found parameter names, such as T,
        // are turned into generic parameters, so that the next step can substitute them.
        jsType = JSTypeUtils.applyCompositeMapping(jsType, jsType1 -> {
          if (jsType1 instanceof JSTypeImpl && genericParameters.contains(jsType1.getTypeText())) {
            return new JSGenericParameterImpl(jsType1.getTypeText(), jsType1.getSource());
          }
          return jsType1;
        });
      }
    }

    // qualifiedName is non-null here, since the loop only leaves the parameter list set when it
    // stopped on a namespace that the index knew.
    if (javaScriptGenericParameters != null && JSTypeUtils.hasGenericParameter(jsType)) {
      JSType qualifierType = JSResolveUtil.getExpressionJSType(qualifier);
      if (qualifierType != null) {
        // Decorations are unwrapped so that the qualified name and the type arguments come from
        // the underlying type.
        qualifierType = JSTypeUtils.unwrapDecorations(qualifierType);
        final Map<String, JSType> typeArguments = findTypeArgumentsForClassInHierarchy(qualifierType, qualifiedName, sourceElement);
        jsType = JSTypeUtils.applyGenericArguments(jsType, typeArguments);
      }
    }
    return jsType;
  }

  @NotNull
  public static JSTypeSubstitutor findTypeArgumentsForClassInHierarchy(@NotNull JSType genericType,
                                                                       @NotNull final JSQualifiedName parentClassNamespace,
                                                                       @NotNull PsiElement scopeElement) {
    // Without a qualified name for the type, no class can be matched, so nothing is bound.
    final String qName = JSTypeUtils.getQualifiedNameMatchingType(genericType, true);
    if (qName == null) {
      return JSTypeSubstitutor.EMPTY;
    }

    final String parentClassName = parentClassNamespace.getQualifiedName();

    // When the qualifier's type is the declaring class itself, parameters and arguments are paired
    // by position, up to the shorter list. For example, parameters [K, V] with arguments [string]
    // give K=string.
    if (parentClassName.equals(qName)) {
      List<String> genericParameters = JSGenericsIndex.findGenericParameters(parentClassName, scopeElement.getContainingFile());
      if (genericParameters == null) return JSTypeSubstitutor.EMPTY;

      List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
      if (arguments == null) return JSTypeSubstitutor.EMPTY;

      JSTypeSubstitutor typeArguments = new JSTypeSubstitutor();
      for (int i = 0; i < genericParameters.size() && i < arguments.size(); i++) {
        typeArguments.put(genericParameters.get(i), arguments.get(i));
      }
      return typeArguments;
    }

    // Otherwise, the arguments are first mapped onto the qualifier class's own parameters, and
    // then carried up the hierarchy to the declaring class.
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(scopeElement);
    JSTypeSubstitutor typeArguments = getTypeArgumentsMap(genericType, scope);

    return applyTypeSubstitutorUpToParentClass(qName, parentClassName, scopeElement, typeArguments);
  }

  @NotNull
  public static JSTypeSubstitutor applyTypeSubstitutorUpToParentClass(@NotNull String qName,
                                                                      @NotNull String parentClassName,
                                                                      @NotNull PsiElement scopeElement,
                                                                      @NotNull JSTypeSubstitutor typeArguments) {
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(scopeElement);

    // Builds the superclass tree rooted at qName, then finds the node for the target class in it;
    // a null result leaves the path empty, so the starting map is returned unchanged.
    TreeItem<String> root = JSTypeEvaluateManager.buildSuperClassesHierarchy(qName, scope);

    TreeItem<String> parentClass = JSTypeEvaluateManager.findSuperClass(root, parentClassName);

    List<String> pathToSuperClass = new ArrayList<>();

    // Walks from the target node up to the root, excluding the root, and inserts each entry at the
    // front, so the path runs from the class nearest the root down to the target.
    while (parentClass != null && parentClass != root) {
      pathToSuperClass.add(0, parentClass.getData());
      parentClass = parentClass.getParent();
    }

    // One explicitly declared type source, taken from the scope element, is shared by every type
    // created along the path.
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(scopeElement, true);

    for (String superClass : pathToSuperClass) {
      JSType type = JSTypeUtils.createType(superClass, typeSource);
      // If any entry along the path cannot be turned into a type, no bindings can be carried to
      // the target, so an empty substitutor comes back.
      if (type == null) return JSTypeSubstitutor.EMPTY;

      // Each step applies the current bindings to this superclass entry, and its resulting type
      // arguments are then keyed by that class's own parameter names for the next step.
      type = JSTypeUtils.applyGenericArguments(type, typeArguments);

      // find generics arguments for next step
      typeArguments = getTypeArgumentsMap(type, scope);
    }
    return typeArguments;
  }

  private static JSTypeSubstitutor getTypeArgumentsMap(JSType genericType, @NotNull GlobalSearchScope scope) {
    // Pairs the type's arguments by position with the parameter names that the index holds for its
    // class. A missing name or missing arguments give the shared empty substitutor; unknown
    // parameters give a new substitutor with no bindings.
    String qName = JSTypeUtils.getQualifiedNameMatchingType(genericType, true);
    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);

    if (qName == null || arguments == null) return JSTypeSubstitutor.EMPTY;

    JSTypeSubstitutor typeArguments = new JSTypeSubstitutor();

    List<String> genericParameters = JSGenericsIndex.findGenericParameters(qName, scope);
    if (genericParameters != null) {
      for (int i = 0; i < genericParameters.size() && i < arguments.size(); i++) {
        typeArguments.put(genericParameters.get(i), arguments.get(i));
      }
    }
    return typeArguments;
  }

  /**
   * Receives error messages during generic substitution; evaluateGenerics passes it through to
   * inference and to applyGenericArguments.
   */
  public interface GenericErrorReporter {
    void error(String message);
  }
}

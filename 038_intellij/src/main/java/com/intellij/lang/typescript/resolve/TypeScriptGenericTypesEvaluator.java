/*
 * Works out what TypeScript generic type parameters stand for at a call or member access, and
 * applies that mapping to a type. Both evaluateGenerics entry points and getEvaluationFunction
 * lead to getAllGenericTypeSubstitutor. It merges bindings from four sources into one
 * JSTypeSubstitutor: the qualifier's type, explicit type arguments at the call, super-constructor
 * calls, and finally inference from the call's arguments. The qualifier bindings unwrap
 * intersection, outer-generic, record and this-types, then map a class's type arguments up its
 * hierarchy to the member's declaring class through processClassWithGenericArguments. Static
 * helpers bind type parameter lists to argument lists by position, falling back to parameter
 * defaults, and are also used from outside. The class keeps no per-call state and is reached
 * through its single INSTANCE.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.ES6QualifiedNameResolver;
import com.intellij.lang.javascript.psi.resolve.JSGenericMappings;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluatorBase;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.JavaScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeEvaluationFunction;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeSubstitutorType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSTypeWithOuterGenerics;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericDeclarationTypeImpl;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericParameterImpl;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptGenericTypesEvaluator extends JSGenericTypesEvaluatorBase {
  /**
   * The only instance; the class has no instance fields, so callers can share it freely.
   */
  private static final TypeScriptGenericTypesEvaluator INSTANCE = new TypeScriptGenericTypesEvaluator();

  private TypeScriptGenericTypesEvaluator() {
  }

  public static TypeScriptGenericTypesEvaluator getInstance() {
    return INSTANCE;
  }

  /**
   * Without a method expression there is no call site to take arguments or a qualifier from, so
   * the type comes back unchanged. For `a.foo()` the qualifier `a` is wrapped in a supplier, so
   * its type is resolved only if doEvaluateGenerics gets past its canHaveGenericParameters check.
   */
  @Override
  public final JSType evaluateGenerics(@Nullable JSType type,
                                       @Nullable JSExpression methodExpression,
                                       @Nullable PsiElement resolvedFunction,
                                       @NotNull GenericEvaluationContext context) {
    if (methodExpression == null) {
      return type;
    }
    Supplier<JSType> jsQualifierTypeSupplier = null;
    if (methodExpression instanceof JSReferenceExpression) {
      JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
      if (qualifier != null) {
        jsQualifierTypeSupplier = () -> JSResolveUtil.getElementJSType(qualifier);
      }
    }
    JSCallLikeExpression callLikeExpression = TypeScriptSignatureChooser.getCallLikeExpression(methodExpression);
    return doEvaluateGenerics(type, methodExpression, callLikeExpression, jsQualifierTypeSupplier, resolvedFunction, context);
  }

  /**
   * The method expression exists only when the call item is also a call-like expression. The
   * qualifier type comes lazily from the call item itself instead of from a reference expression.
   */
  @Override
  public JSType evaluateGenerics(@Nullable JSType type,
                                 @NotNull JSCallItem callItem,
                                 @Nullable PsiElement resolvedFunction,
                                 @NotNull GenericEvaluationContext context) {
    JSExpression methodExpression = callItem instanceof JSCallLikeExpression ? ((JSCallLikeExpression)callItem).getMethodExpression() : null;
    return doEvaluateGenerics(type, methodExpression, callItem, callItem::getQualifierType, resolvedFunction, context);
  }

  /**
   * The steps must run in this order. First, an early exit for types that cannot be generic. Next,
   * the qualifier remapping, which can change which generic parameters remain. Then the check for
   * whether anything is left to substitute. Last, the costly substitutor build. The flag passed to
   * applyGenericArguments is true only when there is a call item.
   */
  private JSType doEvaluateGenerics(@Nullable JSType type,
                                    @Nullable JSExpression place,
                                    @Nullable JSCallItem callItem,
                                    @Nullable Supplier<JSType> jsQualifierTypeSupplier,
                                    @Nullable PsiElement resolvedFunction,
                                    @NotNull GenericEvaluationContext context) {
    if (!canHaveGenericParameters(type)) {
      return type;
    }
    // When the caller gave no function and the type's own source is a function with type
    // parameters, this becomes null. getAllGenericTypeSubstitutor then skips explicit call
    // arguments and inference for that function.
    resolvedFunction = getAssociatedElement(type, resolvedFunction);
    if (jsQualifierTypeSupplier != null) {
      type = evaluateJSGenericsFromQualifier(type, jsQualifierTypeSupplier);
    }
    if (!checkNeedGenericsApplying(type)) {
      return type;
    }
    // The same element is passed both as the function to resolve and as the context element.
    // getAllGenericTypeSubstitutor narrows only the first of them through getResolvedFunction.
    JSTypeSubstitutor substitutor = getAllGenericTypeSubstitutor(place, resolvedFunction, resolvedFunction, callItem, context);
    return JSTypeUtils.applyGenericArguments(type, substitutor, callItem != null, context.reporter);
  }

  /**
   * Only used when the caller supplied no function. It then takes the type's source element,
   * except for generic functions, and maps a JSDoc comment to the element it documents when one is
   * found.
   */
  private static PsiElement getAssociatedElement(@NotNull JSType type, @Nullable PsiElement resolvedFunction) {
    if (resolvedFunction == null) {
      resolvedFunction = type.getSourceElement();
      if (resolvedFunction instanceof JSFunction &&
          resolvedFunction instanceof TypeScriptTypeParameterListOwner &&
          ((TypeScriptTypeParameterListOwner)resolvedFunction).getTypeParameters().length > 0) {
        return null;
      }
      if (resolvedFunction instanceof JSDocComment) {
        PsiElement element = JSStubBasedPsiTreeUtil.findAssociatedElement((JSDocComment)resolvedFunction);
        if (element != null) {
          return element;
        }
      }
    }
    return resolvedFunction;
  }

  /**
   * Builds a reusable function for all types at one call site. Both the qualifier remapper and the
   * full substitutor sit in lazy values. They are computed at most once, on the first type that
   * needs them, and then shared by every later type passed to the returned function.
   */
  @Override
  @NotNull
  public final JSGenericTypeEvaluationFunction getEvaluationFunction(@NotNull JSCallLikeExpression callLikeExpression,
                                                               @NotNull PsiElement resolvedFunctionOrField,
                                                               @NotNull GenericEvaluationContext context) {
    JSExpression methodExpression = callLikeExpression.getMethodExpression();
    if (methodExpression == null) {
      // With no method expression there is nothing to bind, so the SELF function is returned.
      JSGenericTypeEvaluationFunction function = JSGenericTypeEvaluationFunction.SELF;
      return function;
    }
    NotNullLazyValue<Function.Mono<JSType>> qualifierGenericTypeEvaluator =
      NotNullLazyValue.createValue(() -> getJSQualifierGenericsRemapper(methodExpression));
    NotNullLazyValue<JSTypeSubstitutor> substitutor =
      NotNullLazyValue.createValue(() -> getAllGenericTypeSubstitutor(methodExpression, resolvedFunctionOrField, resolvedFunctionOrField, callLikeExpression, context));
    // Follows the same three steps as doEvaluateGenerics: exit early, remap from the qualifier,
    // then apply the substitutor only if generic or this-types remain.
    JSGenericTypeEvaluationFunction function = type -> {
      if (!canHaveGenericParameters(type)) {
        return type;
      }
      type = qualifierGenericTypeEvaluator.getValue().fun(type);
      if (!checkNeedGenericsApplying(type)) {
        return type;
      }

      return JSTypeUtils.applyGenericArguments(type, substitutor.getValue(), true, context.reporter);
    };
    return function;
  }

  /**
   * Builds the full substitutor for one call site. The explicit part comes first: bindings from
   * the qualifier, then type arguments written at the call, then super-constructor bindings.
   * Inferred bindings from the call's arguments are added last, and only when both a function and
   * a call item exist.
   */
  @NotNull
  private JSTypeSubstitutor getAllGenericTypeSubstitutor(@Nullable JSExpression place,
                                                         @Nullable PsiElement resolvedFunctionOrField,
                                                         @Nullable PsiElement resolvedContext,
                                                         @Nullable JSCallItem callItem,
                                                         @NotNull GenericEvaluationContext context) {
    JSTypeSubstitutor explicit = JSTypeSubstitutor.EMPTY;
    // resolvedFunctionOrField may be replaced by the function item that calculatePossibleFunction
    // finds for this place. resolvedContext keeps the element as given.
    resolvedFunctionOrField = getResolvedFunction(place, resolvedFunctionOrField);
    if (place instanceof JSReferenceExpression) {
      JSExpression qualifier = ((JSReferenceExpression)place).getQualifier();
      if (qualifier != null) {
        explicit = getQualifierTypeSubstitutor(qualifier, place, resolvedContext, resolvedFunctionOrField);
      }
    }
    else if (place == null && callItem != null) {
      explicit = getQualifierTypeSubstitutor(callItem.getQualifierType(), null, resolvedFunctionOrField, resolvedContext);
    }
    // The empty substitutor is passed as the seed, so the result holds only what the call's own
    // explicit type arguments bind.
    explicit = explicit.combine(getCallExplicitTypeSubstitutor(resolvedFunctionOrField, callItem, JSTypeSubstitutor.EMPTY));
    // Super-constructor bindings need the `super` expression itself as the place, so they are
    // skipped when there is none.
    if (place != null) {
      explicit = explicit.combine(getSuperExpressionTypeSubstitutor(resolvedFunctionOrField, place));
    }
    if (resolvedFunctionOrField != null && callItem != null) {
      // The explicit substitutor's keys are handed to inference, so inference knows which generic
      // ids are already bound.
      JSTypeSubstitutor callSubstitutor = getInferredCallLikeTypeSubstitutor(resolvedFunctionOrField, callItem, context, explicit);
      if (!callSubstitutor.isEmpty()) {
        // combineWithApplying uses applyGenericArguments as its application step. This lets
        // inferred values that mention explicitly bound parameters be resolved through those
        // bindings. explicit is then combined back into the result.
        JSTypeSubstitutor callWithApplied = JSTypeSubstitutor.combineWithApplying(explicit,
                                                                                  callSubstitutor,
                                                                                  JSTypeUtils::applyGenericArguments);
        JSTypeSubstitutor substitutor = callWithApplied.combine(explicit);
        return substitutor;
      }
    }
    // Reached when nothing was inferred, or when the function or call item is missing. Only the
    // explicit bindings are used.
    JSTypeSubstitutor substitutor = explicit;
    return substitutor;
  }

  /**
   * Applies only what the qualifier contributes. The qualifier remapper runs first, then the
   * substitutor built from the qualifier's type. The type's own source element serves as the
   * member context.
   */
  @Override
  @NotNull
  public JSType evaluateGenericsFromQualifier(@NotNull JSType type, @NotNull JSExpression qualifier, @NotNull JSExpression methodExpression) {
    Function.Mono<JSType> mapper = getJSQualifierGenericsRemapper(methodExpression);
    JSTypeSubstitutor substitutor = getQualifierTypeSubstitutor(qualifier, methodExpression, type.getSourceElement(), null);
    JSType type1 = JSTypeUtils.applyGenericArguments(mapper.fun(type), substitutor);
    return type1;
  }

  /**
   * Tells whether substitution can change the type. Generic parameters or a this-type always need
   * it. Otherwise a resolvable type needs it only when its resolved info is local, and any other
   * type returns true. For example, a resolvable type without generic parameters whose resolution
   * is not local returns false.
   */
  private static boolean checkNeedGenericsApplying(@Nullable JSType startType) {
    if (!canHaveGenericParameters(startType)) return false;
    boolean hasThisOrGenericType = JSTypeUtils.hasTypes(startType, JSGenericParameterImpl.class, TypeScriptGenericThisTypeImpl.class);
    if (!hasThisOrGenericType) {
      if (!(startType instanceof JSResolvableType)) return true;
      JSResolvableType jsType = (JSResolvableType)startType;
      JSResolvedTypeInfo resolvedType = jsType.resolveType();
      if (!resolvedType.isLocal()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Resolves the qualifier expression's type. It then passes resolvedFunction before sourceElement
   * to match the public overload's parameter order.
   */
  @NotNull
  private JSTypeSubstitutor getQualifierTypeSubstitutor(@NotNull JSExpression qualifier,
                                                        @NotNull JSExpression methodExpression,
                                                        @Nullable PsiElement sourceElement,
                                                        @Nullable PsiElement resolvedFunction) {
    JSType qualifierType = JSResolveUtil.getElementJSType(qualifier);
    JSTypeSubstitutor qualifierTypeSubstitutor =
      getQualifierTypeSubstitutor(qualifierType, methodExpression, resolvedFunction, sourceElement);

    return qualifierTypeSubstitutor;
  }

  /**
   * A missing qualifier type becomes any. sourceElement is the member the bindings are computed
   * for; when it is null or invalid it falls back to resolvedFunction, then to the method
   * expression. The expanded qualifier type feeds three sources: class and record bindings, an
   * explicit `this` parameter of the function, and the polymorphic this-type.
   */
  @NotNull
  public JSTypeSubstitutor getQualifierTypeSubstitutor(@Nullable JSType qualifierType,
                                                       @Nullable PsiElement methodExpression,
                                                       @Nullable PsiElement resolvedFunction,
                                                       @Nullable PsiElement sourceElement) {
    if (qualifierType == null) {
      qualifierType = JSAnyType.get(methodExpression, false);
    }
    sourceElement = sourceElement != null && sourceElement.isValid() ? sourceElement : ObjectUtils.coalesce(resolvedFunction, methodExpression);

    JSType expanded = qualifierType.substitute();
    JSTypeSubstitutor result = new JSTypeSubstitutor();
    result.putAll(getTypeSubstitutorForQualifierType(expanded, sourceElement, methodExpression));
    result.putAll(getTypeSubstitutorForExplicitThisParameterType(() -> expanded, resolvedFunction));
    // For `c.m()` with `c: C`, where `m` returns `this`, the this-type id of the expanded type is
    // bound to C. Record types get this binding only when isApplicableRecordTypeForThis accepts
    // them.
    if (expanded.isTypeScript() && (!(expanded instanceof JSRecordType) || isApplicableRecordTypeForThis((JSRecordType)expanded))) {
      result.put(TypeScriptGenericThisTypeImpl.createThisTypeGenericId(expanded), expanded);
    }
    return result;
  }

  /**
   * Accepts only simple record types whose source is a class expression, so their `this` can be
   * bound like a class instance.
   */
  private static boolean isApplicableRecordTypeForThis(@NotNull JSRecordType recordType) {
    if (!(recordType instanceof JSSimpleRecordTypeImpl)) {
      return false;
    }
    PsiElement sourceElement = recordType.getSource().getSourceElement();
    return sourceElement instanceof JSClassExpression;
  }


  /**
   * Checks whether the given arguments give the function's own type parameters a binding that
   * fails. Inference is limited to the function's own type parameter ids by the condition. When
   * inference binds nothing, there is no error. Any report from intersecting the inferred
   * candidates counts as an error. Then, if at least one type parameter has a constraint, each
   * parameter is substituted with the reporter attached, and any report there also counts. For
   * `<T>(x: T)` with no constraint, only the intersection step can find an error.
   */
  public boolean hasGenericsCompatibilityErrors(@NotNull List<? extends JSType> parameterTypes,
                                                @NotNull List<? extends JSType> arguments,
                                                @NotNull final TypeScriptFunction context) {
    TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(context);
    if (parameters.length == 0) {
      return false;
    }
    Set<JSTypeSubstitutor.JSTypeGenericId> ids = StreamEx.of(parameters).map(el -> el.getGenericId()).toSet();
    // Arguments are already-computed types; wrapping them in suppliers fits the inference API,
    // which takes suppliers.
    List<Supplier<JSType>> argumentProviders = ContainerUtil.<JSType, Supplier<JSType>>map(arguments, argument -> () -> argument);
    Condition<JSType> condition = type -> type instanceof JSGenericParameterImpl && ids.contains(((JSGenericParameterImpl)type).getGenericId());
    JSGenericMappings
      genericArguments = inferGenericArgumentsFromCall(parameterTypes, argumentProviders, -1, context, condition);
    MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> mapping = genericArguments.getMapping();
    if (mapping.isEmpty()) {
      return false;
    }
    // The anonymous reporter can only write to an effectively final holder, so the flag lives in a
    // Ref.
    final Ref<Boolean> hasErrors = Ref.create(false);
    GenericErrorReporter reporter = new GenericErrorReporter() {
      @Override
      public void error(@NotNull String parameter) {
        hasErrors.set(true);
      }
    };
    JSTypeSubstitutor substitutor = intersectGenerics(mapping, context, reporter);
    if (hasErrors.get()) {
      return true;
    }
    List<JSType> functionGenerics = buildGenericParameters(parameters);
    // Without any constrained type parameter, substitution cannot report anything more, so the
    // loop is skipped.
    if (functionGenerics.isEmpty() ||
        functionGenerics.stream().noneMatch(el -> (el instanceof JSGenericParameterType) && ((JSGenericParameterType)el).getConstraintType() != null)) {
      return false;
    }
    // Stops at the first type parameter that causes a report.
    for (JSType generic : functionGenerics) {
      JSTypeUtils.applyGenericArguments(generic, substitutor, true, reporter);
      if (hasErrors.get()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects bindings that the qualifier's type implies for the member given by sourceElement. It
   * strips wrappers first. Intersections are handled member by member, outer-generic wrappers give
   * up their arguments, this-types become concrete, and record types are matched against their
   * declared type. Class-based bindings are then added when the member lives in a class.
   */
  @NotNull
  private static JSTypeSubstitutor getTypeSubstitutorForQualifierType(@NotNull JSType qualifierType,
                                                                      @Nullable PsiElement sourceElement,
                                                                      @Nullable PsiElement place) {
    // Used as the context element for findAndIntersectGenericsTypeValues when record types are
    // compared.
    final PsiElement context = ObjectUtils.coalesce(sourceElement, place);
    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    qualifierType = JSTypeUtils.unwrapDecorations(qualifierType);
    // Each member of the intersection is handled by a recursive call, and all their results are
    // gathered here. This branch returns early, so the class-based steps below run only inside the
    // recursion.
    if (qualifierType instanceof JSIntersectionType) {
      for (JSType typeToProcess : ((JSIntersectionType)qualifierType).getTypes()) {
        JSTypeSubstitutor candidate = getTypeSubstitutorForQualifierType(typeToProcess, sourceElement, place);
        substitutor.putAll(candidate);
      }
      JSTypeSubstitutor substitutor1 = substitutor;
      return substitutor1;
    }
    // The outer arguments of an enclosing generic scope are kept. Processing then continues with
    // the wrapped type.
    if (qualifierType instanceof JSTypeWithOuterGenerics) {
      JSTypeSubstitutor outerArguments = ((JSTypeWithOuterGenerics)qualifierType).getOuterArguments();
      if (!outerArguments.isEmpty()) substitutor.putAll(outerArguments);
      qualifierType = ((JSTypeWithOuterGenerics)qualifierType).getType(); //skip through outer generic types
    }
    // A generic type built on a this-type is rebuilt on the fully substituted this-type. That way
    // its type arguments attach to the concrete class.
    if (qualifierType instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)qualifierType;
      if (genericType.getType() instanceof TypeScriptGenericThisTypeImpl) {
        qualifierType = new JSGenericTypeImpl(genericType.getSource(),
                                              ((TypeScriptGenericThisTypeImpl)genericType.getType()).substituteCompletely(),
                                              genericType.getArguments());
      }
    }
    else if (qualifierType instanceof JSRecordType) {
      PsiElement qualifierSource = qualifierType.getSource().getSourceElement();
      JSType objectType = null;

      if (qualifierSource instanceof TypeScriptObjectType) {
        objectType = ((TypeScriptObjectType)qualifierSource).getJSType();
      }
      else if (qualifierSource instanceof JSClass) {
        objectType = TypeScriptTypeParser.buildTypeFromClass((JSClass)qualifierSource, false);
      }
      else if (qualifierSource instanceof JSObjectLiteralExpression && DialectDetector.isTypeScript(qualifierSource)) {
        objectType = JSResolveUtil.getExpressionJSType((JSExpression)qualifierSource);
      }

      if (objectType != null) {
        if (objectType.isEquivalentTo(qualifierType, null, false)) {
          JSTypeSubstitutor substitutor1 = substitutor;
          return substitutor1;
        }
        substitutor.putAll(findAndIntersectGenericsTypeValues(qualifierType, objectType, context));
      }
    }
    else if (qualifierType instanceof TypeScriptGenericThisTypeImpl) {
      qualifierType = ((TypeScriptGenericThisTypeImpl)qualifierType).getOwnerType();
    }
    // For a generic parameter with no arguments of its own, the constraint stands in. With `t: T`
    // where `T extends Box<string>`, the lookup uses Box<string>.
    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(qualifierType);
    if (arguments == null && qualifierType instanceof TypeScriptGenericParameterImpl) {
      JSType constraintType = ((TypeScriptGenericParameterImpl)qualifierType).getConstraintType();
      if (constraintType != null) { //TODO[js]: why we need such check?
        qualifierType = constraintType;
        arguments = JSTypeUtils.getGenericTypeArguments(qualifierType);
      }
    }

    // Without a member there is no declaring class to map arguments to.
    if (sourceElement == null) {
      JSTypeSubstitutor substitutor1 = substitutor;
      return substitutor1;
    }

    // The class that declares the member. Arguments are mapped up the hierarchy until they reach
    // it; a member outside any class gets no class-based bindings.
    JSClass parentClass = PsiTreeUtil.getContextOfType(sourceElement, JSClass.class);
    if (parentClass == null) {
      JSTypeSubstitutor substitutor1 = substitutor;
      return substitutor1;
    }

    // For each class that the qualifier's qualified name resolves to, type arguments are mapped to
    // the declaring class. Take `class Box<T> { get(): T }`, `class StrBox extends Box<string>`
    // and a qualifier of type StrBox. For `get`, the hierarchy walk from StrBox reaches Box and
    // yields T→string.
    if ((arguments != null && JSTypeUtils.getQualifiedNameMatchingType(qualifierType, false) != null) ||
        qualifierType instanceof JSNamedType) {
      Collection<JSClass> qualifierClasses = getQualifierClasses(qualifierType, place);
      for (JSClass qualifierClass : qualifierClasses) {
        final List<? extends JSType> argumentsList;
        if (arguments != null && !arguments.isEmpty()) {
          argumentsList = arguments;
        }
        else {
          // With no written arguments, an instance-context type gets its class's parameter
          // defaults. Other types get an empty list.
          argumentsList = getArgumentsListForTypeWithOwner(qualifierType, qualifierClass);
        }
        substitutor = processClassWithGenericArguments(qualifierClass, argumentsList, parentClass, substitutor);
      }
    }
    else if (qualifierType instanceof JSAnyType &&
             parentClass instanceof TypeScriptTypeParameterListOwner &&
             (sourceElement instanceof TypeScriptFunction || sourceElement instanceof TypeScriptField)) {
      List<JSType> defaults = getDefaultOrAnyTypes(parentClass);
      if (defaults != null && !defaults.isEmpty()) {
        substitutor = substitutor.combine(getSubstitutorForTypeArguments((TypeScriptTypeParameterListOwner)parentClass, defaults));
      }


      // Values of type never become any. Other non-any values are copied with
      // copyWithStrictRecursive(false).
      final JSTypeSubstitutor substitutor1 = substitutor.transformValues((value) -> {
        if (value instanceof TypeScriptNeverJSTypeImpl) {
          return JSAnyType.get(value.getSource());
        }
        if (value instanceof JSAnyType) return value;
        return JSTypeUtils.copyWithStrictRecursive(value, false);
      });
      return substitutor1;
    }

    JSTypeSubstitutor substitutor1 = substitutor;
    return substitutor1;
  }

  /**
   * Only a type used in instance context gets defaults. Anything else, or an owner with no type
   * parameters, gives an empty list.
   */
  @NotNull
  public static List<JSType> getArgumentsListForTypeWithOwner(@NotNull JSType ownType,
                                                              @NotNull PsiElement genericOwner) {
    if (isInstanceJSTypeImpl(ownType)) {
      List<JSType> parameters = getDefaultOrAnyTypes(genericOwner);
      if (parameters != null) {
        return parameters;
      }
    }
    final List list = ContainerUtil.emptyList();
    return list;
  }

  /**
   * Returns null, not an empty list, when the owner has no type parameters. Callers can tell
   * "nothing to bind" from "bound to nothing".
   */
  @Nullable
  public static List<JSType> getDefaultOrAnyTypes(@NotNull PsiElement genericOwner) {
    TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(genericOwner);
    if (parameters.length > 0) {
      return ContainerUtil.map(parameters, JSGenericTypesEvaluatorBase::getTypeParameterDefaultType);
    }
    return null;
  }

  /**
   * True for a JSTypeImpl whose type context maps to JSContext.INSTANCE, meaning an instance of
   * the named type rather than the type itself.
   */
  public static boolean isInstanceJSTypeImpl(@NotNull JSType qualifierType) {
    return qualifierType instanceof JSTypeImpl &&
           ((JSTypeImpl)qualifierType).getTypeContext().toJSContext() == JSContext.INSTANCE;
  }

  /**
   * Builds the class-to-owner substitutor from an empty seed and applies it to a type in one step.
   */
  @NotNull
  public static JSType processClassWithGenericArguments(@Nullable JSClass aClass,
                                                        @NotNull final List<? extends JSType> typeArgumentsList,
                                                        @Nullable final JSClass requiredParentClass,
                                                        @NotNull JSType appliedGenerics) {
    JSTypeSubstitutor substitutor = processClassWithGenericArguments(aClass, typeArgumentsList, requiredParentClass, JSTypeSubstitutor.EMPTY);
    JSType type = JSTypeUtils.applyGenericArguments(appliedGenerics, substitutor);
    return type;
  }

  /**
   * Binds startClass's own type parameters to typeArgumentsList. It then walks its supertypes,
   * following only those that isParentClass relates to the expected owner. It stops at the first
   * class equivalent to that owner and returns the substitutor gathered there, with the incoming
   * entries added to a copy. If the owner is never reached, or the inputs do not qualify, the
   * incoming substitutor is returned unchanged.
   */
  @NotNull
  public static JSTypeSubstitutor processClassWithGenericArguments(@Nullable JSClass startClass,
                                                                   @NotNull final List<? extends JSType> typeArgumentsList,
                                                                   @Nullable final JSClass expectedGenericOwnerClass,
                                                                   @NotNull JSTypeSubstitutor substitutor) {
    if (!(expectedGenericOwnerClass instanceof TypeScriptTypeParameterListOwner) || startClass == null) {
      return substitutor;
    }
    final JSTypeSubstitutor typeArguments =
      startClass instanceof TypeScriptTypeParameterListOwner ? getSubstitutorForTypeArguments((TypeScriptTypeParameterListOwner)startClass, typeArgumentsList) : JSTypeSubstitutor.EMPTY;
    final Ref<JSTypeSubstitutor> ref = Ref.create(substitutor);
    JSClassUtils.processClassesInHierarchy(
      startClass, true, (TypeScriptUtil.JSClassHierarchyProcessor)(contextClass, typeSubstitutor, fromImplements) -> {
        if (contextClass.isEquivalentTo(expectedGenericOwnerClass)) {
          if (!substitutor.isEmpty()) {
            // Copied so that adding the incoming entries does not change the substitutor object
            // the hierarchy walk handed over.
            typeSubstitutor = new JSTypeSubstitutor(typeSubstitutor);
            typeSubstitutor.putAll(substitutor);
          }
          ref.set(typeSubstitutor);
          return false;
        }
        return true;
      }, superCandidate -> JSInheritanceUtil.isParentClass((JSClass)superCandidate, expectedGenericOwnerClass, false), typeArguments);

    JSTypeSubstitutor substitutor1 = ref.get();
    return substitutor1;
  }

  /**
   * Keeps declaration order. Each declared type has typeArguments applied when given, and is left
   * as written when typeArguments is null.
   */
  @NotNull
  public static List<JSType> getTypeArgumentsForDeclarations(@NotNull JSTypeDeclaration[] declarations,
                                                             @Nullable JSTypeSubstitutor typeArguments) {
    List<JSType> mappedArguments = new SmartList<>();

    for (JSTypeDeclaration declaration : declarations) {
      JSType expandedType = declaration.getJSType();
      if (typeArguments != null) {
        expandedType = JSTypeUtils.applyGenericArguments(expandedType, typeArguments);
      }
      mappedArguments.add(expandedType);
    }
    return mappedArguments;
  }

  /**
   * Returns null when the type has no generic arguments, unlike the list overloads, which return
   * EMPTY.
   */
  @Nullable
  public static JSTypeSubstitutor getSubstitutorForTypeArguments(@Nullable TypeScriptTypeParameterListOwner typeParameterListOwner, @Nullable JSType genericType) {
    final List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
    if (arguments == null) return null;
    return getSubstitutorForTypeArguments(typeParameterListOwner, arguments);
  }

  @NotNull
  public static JSTypeSubstitutor getSubstitutorForTypeArguments(@Nullable TypeScriptTypeParameterListOwner typeParameterListOwner,
                                                                 @NotNull List<? extends JSType> typeArgumentsList) {
    if (typeParameterListOwner == null) {
      JSTypeSubstitutor substitutor = JSTypeSubstitutor.EMPTY;
      return substitutor;
    }
    return getSubstitutorForTypeArguments(typeParameterListOwner.getTypeParameterList(), typeArgumentsList);
  }

  @NotNull
  public static JSTypeSubstitutor getSubstitutorForTypeArguments(@Nullable TypeScriptTypeParameterList typeParameterList,
                                                                 @NotNull List<? extends JSType> typeArgumentsList) {
    // An empty argument list returns EMPTY here. Defaults are therefore not filled on this path,
    // although the array overload would fill them.
    if (typeArgumentsList.isEmpty()) {
      JSTypeSubstitutor substitutor = JSTypeSubstitutor.EMPTY;
      return substitutor;
    }
    TypeScriptTypeParameter[] parameters =
      typeParameterList == null ? TypeScriptTypeParameter.EMPTY_ARRAY : typeParameterList.getTypeParameters();
    return getSubstitutorForTypeArguments(parameters, typeArgumentsList);
  }

  /**
   * Binds type parameters to arguments by position; a missing argument falls back to the
   * parameter's default. Defaults have the bindings made so far applied to them. For `<K, V =
   * K[]>` with arguments [number], this gives K→number and then V→number[]. A named-substitutor
   * argument binds the parameter with that name instead of this position, and parameters without a
   * name are skipped.
   */
  @NotNull
  public static JSTypeSubstitutor getSubstitutorForTypeArguments(@NotNull TypeScriptTypeParameter[] parameters,
                                                                 @NotNull List<? extends JSType> typeArgumentsList) {
    if (parameters.length == 0 || typeArgumentsList.isEmpty() && Arrays.stream(parameters).allMatch(p -> p.getDefault() == null)) {
      JSTypeSubstitutor substitutor = JSTypeSubstitutor.EMPTY;
      return substitutor;
    }
    JSTypeSubstitutor genericArguments = new JSTypeSubstitutor();
    for (int i = 0; i < parameters.length; ++i) {
      TypeScriptTypeParameter parameter = parameters[i];
      JSType type = null;
      if (typeArgumentsList.size() > i) {
        type = typeArgumentsList.get(i);
      }
      if (!addFromNamedSubstitutor(parameters, genericArguments, type)) {
        if (type == null) {
          type = JSTypeUtils.applyGenericArguments(getTypeParameterDefaultType(parameter), genericArguments);
        }

        String name = parameter.getName();

        if (name != null) {
          genericArguments.put(parameter.getGenericId(), type);
        }
      }
    }
    // EMPTY replaces an empty result, for example when every parameter lacked a name.
    JSTypeSubstitutor substitutor = genericArguments.isEmpty() ? JSTypeSubstitutor.EMPTY : genericArguments;
    return substitutor;
  }

  @NotNull
  private JSTypeSubstitutor getInferredCallLikeTypeSubstitutor(@NotNull PsiElement resolvedFunction,
                                                               @NotNull JSCallItem callItem,
                                                               @NotNull GenericEvaluationContext context,
                                                               @NotNull JSTypeSubstitutor explicitSubstitutor) {
    // When the inference depth limit is hit, the function's default parameter bindings are used
    // instead of inferring further.
    if (context.expectedTypeKind.isInferenceDepthExceeded()) {
      JSTypeSubstitutor substitutorForDefaultParameters = getSubstitutorForDefaultParameters(resolvedFunction);
      return substitutorForDefaultParameters;
    }
    JSTypeSubstitutor substitutor = inferGenericTypesForCall(resolvedFunction, callItem, context, explicitSubstitutor.keys());
    return substitutor;
  }

  /**
   * Replaces the element with the function item calculatePossibleFunction finds for it, such as
   * one behind a field or variable. The element is kept when none is found.
   */
  @Nullable
  private static PsiElement getResolvedFunction(@Nullable JSExpression methodExpression, @Nullable PsiElement resolvedFunction) {
    if (resolvedFunction != null) {
      JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolvedFunction, methodExpression, false);
      if (functionItem != null) {
        resolvedFunction = functionItem;
      }
    }
    return resolvedFunction;
  }

  /**
   * Only `super(...)` calls to a constructor get bindings. If the constructor is one of the
   * class's indirect super constructors, the type arguments written on the first extends entry, as
   * in `extends Base<string>`, are bound against the constructor's type parameter list. Otherwise
   * the current class's hierarchy is mapped to the constructor's declaring class without explicit
   * arguments.
   */
  private static JSTypeSubstitutor getSuperExpressionTypeSubstitutor(@Nullable PsiElement resolvedFunction, @NotNull JSExpression methodExpression) {
    if (!isConstructorSuperCall(resolvedFunction, methodExpression)) {
      return JSTypeSubstitutor.EMPTY;
    }
    TypeScriptClass tsClass = (TypeScriptClass)PsiTreeUtil.getStubOrPsiParentOfType(methodExpression, TypeScriptClass.class);
    if (tsClass != null && resolvedFunction instanceof TypeScriptFunction) {
      JSReferenceList list = tsClass.getExtendsList();
      if (list != null) {
        if (tsClass.getIndirectSuperConstructors().contains((TypeScriptFunction)resolvedFunction)) {
          JSExpression element = ArrayUtil.getFirstElement(list.getExpressions());
          List<JSType> typesForGenerics =
            element != null ? getTypeArgumentsForDeclarations(TypeScriptPsiUtil.getNestedTypeArguments(element.getParent()),
                                                              null) : ContainerUtil.emptyList();
          TypeScriptFunction tsFunction = (TypeScriptFunction)resolvedFunction;
          return getSubstitutorForTypeArguments(tsFunction, typesForGenerics);
        }
        else {
          JSClass parentClass = PsiTreeUtil.getStubOrPsiParentOfType(resolvedFunction, JSClass.class);
          return processClassWithGenericArguments(tsClass, ContainerUtil.emptyList(), parentClass, JSTypeSubstitutor.EMPTY);
        }
      }
    }
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * A proxy element is replaced by the explicit element behind it. For an expression place and a
   * qualified named member, additionalSubstitutor is copied first, then the full call-site
   * substitutor is added, built with the default context. Any other input returns
   * additionalSubstitutor, or EMPTY when there is none.
   */
  @NotNull
  public JSTypeSubstitutor getTypeSubstitutorForMember(@Nullable PsiElement member,
                                                       @Nullable PsiElement place,
                                                       @Nullable JSTypeSubstitutor additionalSubstitutor) {
    if (member instanceof TypeScriptProxyImplicitElement) {
      member = ((TypeScriptProxyImplicitElement)member).getExplicitElement();
    }
    if (place instanceof JSExpression && member instanceof JSQualifiedNamedElement) {
      JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
      if (additionalSubstitutor != null) {
        substitutor.putAll(additionalSubstitutor);
      }
      JSCallLikeExpression callLikeExpression = TypeScriptSignatureChooser.getCallLikeExpression(place);
      substitutor.putAll(getInstance().getAllGenericTypeSubstitutor((JSExpression)place, member, member, callLikeExpression, DEFAULT_CONTEXT));
      return substitutor;
    }
    JSTypeSubstitutor substitutor = additionalSubstitutor == null ? JSTypeSubstitutor.EMPTY : additionalSubstitutor;
    return substitutor;
  }

  /**
   * For a TypeScript member used as the callee of a call expression, the first resolved call or
   * constructor signature is used, together with its own substitutor. Otherwise the member itself
   * is used. A member that is not TypeScript, or a place that is not a reference, gets EMPTY.
   */
  @NotNull
  public JSTypeSubstitutor getTypeSubstitutorForMember(@Nullable JSElement member, @NotNull PsiElement place) {
    if (member != null && DialectDetector.isTypeScript(member) && place instanceof JSReferenceExpression) {
      JSReferenceExpression referenceExpression = (JSReferenceExpression)place;
      if (referenceExpression.getParent() instanceof JSCallExpression) {
        List<JSFunctionWithSubstitutor> elements = TypeScriptSignatureChooser.resolveConstructorOrCallSignature(referenceExpression);
        JSFunctionWithSubstitutor functionWithSubstitutor = ContainerUtil.getFirstItem(elements);
        if (functionWithSubstitutor != null) {
          JSFunctionItem functionItem = functionWithSubstitutor.myFunctionItem;
          JSTypeSubstitutor additionalSubstitutor = functionWithSubstitutor.myTypeSubstitutor;
          JSTypeSubstitutor typeSubstitutorForMember = getTypeSubstitutorForMember(functionItem, place, additionalSubstitutor);
          return typeSubstitutorForMember;
        }
      }
      JSTypeSubstitutor typeSubstitutorForMember = getTypeSubstitutorForMember(member, place, null);
      return typeSubstitutorForMember;
    }
    JSTypeSubstitutor substitutor = JSTypeSubstitutor.EMPTY;
    return substitutor;
  }

  /**
   * True only for a `super` expression that is directly called and resolves to a constructor.
   */
  private static boolean isConstructorSuperCall(@Nullable PsiElement resolveResult, @Nullable PsiElement callExpression) {
    return (callExpression instanceof JSSuperExpression &&
            callExpression.getParent() instanceof JSCallExpression &&
            resolveResult instanceof JSFunction &&
            ((JSFunction)resolveResult).isConstructor());
  }

  /**
   * Fills genericArguments in place from written type arguments. A parameter past the end of the
   * list gets its default without earlier bindings applied. For `f<number>()` on `<T, U>`,
   * T→number and U→U's default. Nothing is added when either array is empty.
   */
  public static void fillExplicitGenericArguments(@NotNull TypeScriptTypeParameter[] typeParameters,
                                                  @NotNull JSTypeDeclaration[] typeArguments,
                                                  @NotNull JSTypeSubstitutor genericArguments) {
    if (typeParameters.length == 0 || typeArguments.length == 0) return;
    for (int i = 0; i < typeParameters.length; ++i) {
      TypeScriptTypeParameter parameter = typeParameters[i];
      JSTypeDeclaration typeArgument = typeArguments.length > i ? typeArguments[i] : null;

      JSType type = typeArgument != null ? typeArgument.getJSType() : null;
      if (!addFromNamedSubstitutor(typeParameters, genericArguments, type)) {
        if (type == null) {
          type = getTypeParameterDefaultType(parameter);
        }
        genericArguments.put(parameter.getGenericId(), type);
      }
    }
  }

  /**
   * Returns true for any named-substitutor argument, even when no parameter has that name. That
   * argument's position is then treated as handled and gets no positional binding.
   */
  private static boolean addFromNamedSubstitutor(@NotNull TypeScriptTypeParameter[] typeParameters,
                                                 @NotNull JSTypeSubstitutor genericArguments, JSType type) {
    if (!(type instanceof JSNamedTypeSubstitutorType)) {
      return false;
    }
    String genericName = ((JSNamedTypeSubstitutorType)type).getGenericName();
    final Optional<TypeScriptTypeParameter> first = Arrays.stream(typeParameters).filter(p -> genericName.equals(p.getName())).findFirst();
    first.ifPresent(parameter -> genericArguments.put(parameter.getGenericId(), ((JSNamedTypeSubstitutorType)type).getRealType()));
    return true;
  }

  /**
   * Starts from a copy of genericArguments. It first binds the resolved function's own type
   * parameters from the call's type arguments. It then binds the type parameters of the class that
   * declares the function, which take arguments only from a `new` expression, as in `new
   * Box<string>()` giving Box's T→string.
   */
  @NotNull
  public static JSTypeSubstitutor getCallExplicitTypeSubstitutor(@Nullable PsiElement resolveResult,
                                                                 @Nullable JSCallItem callItem,
                                                                 @Nullable JSTypeSubstitutor genericArguments) {
    if (!(resolveResult instanceof TypeScriptTypeParameterListOwner)) {
      return genericArguments == null ? JSTypeSubstitutor.EMPTY : new JSTypeSubstitutor(genericArguments);
    }
    JSTypeSubstitutor substitutor = genericArguments == null
                                    ? new JSTypeSubstitutor()
                                    : new JSTypeSubstitutor(genericArguments);
    TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)resolveResult).getTypeParameterList();
    if (typeParameterList != null) {
      TypeScriptTypeParameter[] typeParameters = typeParameterList.getTypeParameters();

      JSTypeDeclaration[] typeArguments =
        callItem instanceof PsiElement ? TypeScriptPsiUtil.getNestedTypeArguments((PsiElement)callItem) : JSTypeDeclaration.EMPTY_ARRAY;
      fillExplicitGenericArguments(typeParameters, typeArguments, substitutor);
    }

    JSClass clazz = PsiTreeUtil.getStubOrPsiParentOfType(resolveResult, JSClass.class);
    if (clazz instanceof TypeScriptTypeParameterListOwner) {
      final TypeScriptTypeParameter[] typeParameters = TypeScriptPsiUtil.getTypeParametersForOwner(clazz);
      if (typeParameters.length > 0) {
        final JSTypeDeclaration[] typeArguments =
          callItem instanceof TypeScriptNewExpression ? ((TypeScriptNewExpression)callItem).getTypeArguments() : JSTypeDeclaration.EMPTY_ARRAY;
        fillExplicitGenericArguments(typeParameters, typeArguments, substitutor);
      }
    }
    return substitutor;
  }

  /**
   * A null type becomes any, built from the context. A non-null type comes back unchanged on every
   * path, including the TypeScript check.
   */
  @NotNull
  public static JSType getExplicitTypeOrAnyIfTypeScript(@Nullable PsiElement context, @Nullable JSType type) {
    if (type == null) {
      JSAnyType type1 = JSAnyType.get(context, false);
      return type1;
    }
    if (context == null || !context.isValid()) {
      return type;
    }
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(context);
    if (holder != null && holder.isTypeScript) {
      return getExplicitTypeOrAny(context, type);
    }
    return type;
  }

  @NotNull
  public static JSType getExplicitTypeOrAny(@NotNull PsiElement expression, @Nullable JSType type) {
    JSType type1 = type == null ? JSAnyType.get(expression, false) : type;
    return type1;
  }

  /**
   * Resolves the qualifier type's qualified name, starting from the type's source element, and
   * keeps only the classes among the results. The list is empty when the type, its name or its
   * source is missing.
   */
  @NotNull
  public static Collection<JSClass> getQualifierClasses(@Nullable JSType qualifierType, @Nullable PsiElement place) {
    if (qualifierType == null) {
      List list = ContainerUtil.emptyList();
      return list;
    }
    JSTypeSource source = qualifierType.getSource();
    String type = JSTypeUtils.getQualifiedNameMatchingType(qualifierType, false);
    PsiElement element = source.getSourceElement();

    if (type == null || element == null) {
      List list = ContainerUtil.emptyList();
      return list;
    }
    Collection<? extends PsiElement> elements = getElementsForQualifierClassName(type, element, place);
    List<JSClass> result = new SmartList<>();
    for (PsiElement psiElement : elements) {
      if (psiElement instanceof JSClass) {
        result.add((JSClass)psiElement);
      }
    }
    return result;
  }

  /**
   * At a plain JavaScript place, a predefined library element is looked up among global types. A
   * non-TypeScript element is resolved through ES6 qualified-name resolution, with the global
   * lookup as fallback. Every other case, including a TypeScript element at a JavaScript place,
   * goes through the TypeScript import handler with an unknown context.
   */
  @NotNull
  private static Collection<? extends PsiElement> getElementsForQualifierClassName(
    @NotNull String type,
    @NotNull PsiElement element,
    @Nullable PsiElement place
  ) {
    boolean isJSPlace = place != null && !DialectDetector.isTypeScript(place);
    if (isJSPlace) {
      if (JSCorePredefinedLibrariesProvider.isLibraryElement(element)) {
        Collection collection = JavaScriptQualifiedItemProcessor.resolveGlobalTypeElementsByName(type, place);
        return collection;
      }
      if (!DialectDetector.isTypeScript(element)) {
        Collection<PsiElement> elements = new ES6QualifiedNameResolver(element).resolveQualifiedName(type);
        if (elements.size() > 0) {
          return elements;
        }
        Collection collection = JavaScriptQualifiedItemProcessor.resolveGlobalTypeElementsByName(type, place);
        return collection;
      }
    }

    JSTypeResolveResult resolveResults = TypeScriptImportHandler.getInstance().resolveMainElementName(type, element, JSContext.UNKNOWN);
    Collection elements = resolveResults.getElements();
    return elements;
  }

  /**
   * One declaration per parameter, in the same order; the result is empty for no parameters.
   */
  @NotNull
  public static List<TypeScriptGenericDeclarationTypeImpl> buildGenericParameterDeclarations(final @NotNull TypeScriptTypeParameter[] parameters) {
    if (parameters.length == 0) {
      List list = ContainerUtil.emptyList();
      return list;
    }
    List<TypeScriptGenericDeclarationTypeImpl> generics = new ArrayList<>();
    for (TypeScriptTypeParameter parameter : parameters) {
      TypeScriptGenericDeclarationTypeImpl declaration = buildGenericParameterDeclaration(parameter);
      generics.add(declaration);
    }
    return generics;
  }

  @NotNull
  public static List<JSType> buildGenericParameters(final @NotNull TypeScriptTypeParameter[] parameters) {
    final List list = ContainerUtil.map(buildGenericParameterDeclarations(parameters),
                                        declaration -> ((TypeScriptGenericDeclarationTypeImpl)declaration).toGenericParameter());
    return list;
  }

  /**
   * The constraint and default types are held in atomic lazy values, so they are computed only
   * when first asked for. Each is null when the parameter declares none.
   */
  @NotNull
  public static TypeScriptGenericDeclarationTypeImpl buildGenericParameterDeclaration(@NotNull TypeScriptTypeParameter parameter) {
    TypeScriptType constraint = parameter.getTypeConstraint();
    TypeScriptType parameterDefault = parameter.getDefault();

    final NotNullLazyValue<JSType> constraintType =
      constraint == null ? null : AtomicNotNullLazyValue.createValue(() -> constraint.getJSType());
    final NotNullLazyValue<JSType> defaultType =
      parameterDefault == null ? null : AtomicNotNullLazyValue.createValue(() -> parameterDefault.getJSType());
    JSTypeSubstitutor.JSTypeGenericId genericId = parameter.getGenericId();
    JSTypeSource source = JSTypeSourceFactory.createTypeSource(parameter, true);


    return new TypeScriptGenericDeclarationTypeImpl(genericId, constraintType, defaultType, source);
  }

  @NotNull
  public static JSType applyTypeScriptGenericArguments(@NotNull JSFunctionTypeImpl functionType,
                                                       @NotNull JSCallExpression callExpression) {
    return applyTypeScriptGenericArguments(functionType, callExpression, functionType.getSourceFunctionItem());
  }

  /**
   * The evaluator is chosen for the call's PSI context, so this may run a different dialect's
   * evaluator than this class.
   */
  @NotNull
  public static JSType applyTypeScriptGenericArguments(@NotNull JSFunctionType functionType, @NotNull JSCallItem callItem,
                                                       @Nullable PsiElement sourceElement) {
    JSType type =
      JSGenericTypesEvaluator.getEvaluator(callItem.getPsiContext()).evaluateGenerics(functionType, callItem, sourceElement, DEFAULT_CONTEXT);
    return type;
  }

  /**
   * Returns EMPTY unless genericOwner declares at least one type parameter. Otherwise it maps
   * contextClass's hierarchy up to genericOwner without explicit arguments, so only the arguments
   * written in the extends clauses bind.
   */
  @NotNull
  public static JSTypeSubstitutor getTypeSubstitutorForExtendClass(@NotNull final JSClass contextClass,
                                                                   @NotNull final JSClass genericOwner) {
    if (!(genericOwner instanceof TypeScriptTypeParameterListOwner)) {
      JSTypeSubstitutor substitutor = JSTypeSubstitutor.EMPTY;
      return substitutor;
    }
    TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)genericOwner).getTypeParameterList();
    if (typeParameterList == null) {
      JSTypeSubstitutor substitutor = JSTypeSubstitutor.EMPTY;
      return substitutor;
    }

    TypeScriptTypeParameter[] parameters = typeParameterList.getTypeParameters();
    if (parameters.length <= 0) {
      JSTypeSubstitutor substitutor = JSTypeSubstitutor.EMPTY;
      return substitutor;
    }

    return processClassWithGenericArguments(contextClass, ContainerUtil.emptyList(), genericOwner, JSTypeSubstitutor.EMPTY);
  }
}

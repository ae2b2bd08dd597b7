/*
 * Works out the concrete types behind TypeScript generic parameters for calls, member accesses and
 * class hierarchies, then substitutes them into a type. The two evaluateGenerics overloads and
 * getEvaluationFunction all lead to getAllGenericTypeSubstitutor. That method builds one
 * substitutor from four parts: the qualifier's type, type arguments written at the call, type
 * arguments of a super call, and, when a resolved function and a call item both exist, arguments
 * inferred from the call. JSTypeUtils.applyGenericArguments then applies the substitutor to the
 * type. Static helpers map type parameters to arguments by position, walk a class hierarchy to
 * carry a subclass's arguments up to an ancestor's parameters, compute argument types for
 * signature checks, and resolve qualifier class names. One stateless instance is shared through
 * getInstance.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedNameResolver;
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
import com.intellij.psi.ResolveResult;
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
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers called without a qualifier and not defined here, such as inferGenericTypesForCall,
 * intersectGenerics, getTypeParameterDefaultType and DEFAULT_CONTEXT, are inherited.
 */
public final class TypeScriptGenericTypesEvaluator extends JSGenericTypesEvaluatorBase {

  /**
   * The class declares no instance fields, so this one instance holds no per-call state; the
   * private constructor keeps it the only one.
   */
  private static final TypeScriptGenericTypesEvaluator INSTANCE = new TypeScriptGenericTypesEvaluator();

  private TypeScriptGenericTypesEvaluator() {
  }

  public static TypeScriptGenericTypesEvaluator getInstance() {
    return INSTANCE;
  }

  /**
   * Entry point for a method expression. With no expression there is nothing to resolve generics
   * against, so the type is returned untouched. The qualifier's type is wrapped in a supplier, so
   * it is only resolved if doEvaluateGenerics gets past its first check.
   */
  @Override
  public final JSType evaluateGenerics(@Nullable JSType type,
                                       @Nullable JSExpression methodExpression,
                                       @Nullable PsiElement resolvedFunction,
                                       @NotNull GenericEvaluationContext context) {
    if (methodExpression == null) {
      return type;
    }
    // Stays null unless the expression is a qualified reference such as a.b; a null supplier makes
    // doEvaluateGenerics skip qualifier remapping.
    Supplier<JSType> jsQualifierTypeSupplier = null;
    if (methodExpression instanceof JSReferenceExpression) {
      JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier_2();
      if (qualifier != null) {
        jsQualifierTypeSupplier = () -> JSResolveUtil.getElementJSType(qualifier);
      }
    }

    final JSCallLikeExpression callLikeExpression = TypeScriptSignatureChooser.getCallLikeExpression(methodExpression);
    return doEvaluateGenerics(type, methodExpression, callLikeExpression, jsQualifierTypeSupplier, resolvedFunction, context);
  }

  /**
   * Entry point for a call item. The method expression exists only for call-like items. The
   * qualifier supplier is always non-null here, so qualifier remapping always runs, even when the
   * item reports no qualifier type.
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
   * Checks come in cost order: first a cheap rejection of types that cannot carry generics, then
   * remapping from the qualifier, then a second check, because remapping changes the type being
   * checked. Only after that is the full substitutor built. The last argument to
   * applyGenericArguments is whether a call item is present.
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
    // An explicitly resolved element is kept; otherwise the type's own source element may stand
    // in.
    resolvedFunction = getAssociatedElement(type, resolvedFunction);

    if (jsQualifierTypeSupplier != null) {
      type = evaluateJSGenericsFromQualifier(type, jsQualifierTypeSupplier);
    }

    if (!checkNeedGenericsApplying(type)) {
      return type;
    }

    // The same element serves as both the resolved function and the resolution context.
    JSTypeSubstitutor substitutor = getAllGenericTypeSubstitutor(place, resolvedFunction, resolvedFunction, callItem, context);
    return JSTypeUtils.applyGenericArguments(type, substitutor, callItem != null, context.reporter);
  }

  /**
   * Returns the caller's element unchanged when one is given. Otherwise it falls back to the
   * type's source element, with two exceptions. A function that declares its own type parameters
   * yields null. A JSDoc comment is replaced by the element it documents, when one is found;
   * otherwise the comment itself is returned.
   */
  private static PsiElement getAssociatedElement(@NotNull JSType type, @Nullable PsiElement resolvedFunction) {
    if (resolvedFunction == null) {
      resolvedFunction = type.getSourceElement();
      // a generic function taken from the type itself gives no context
      if (resolvedFunction instanceof JSFunction &&
          resolvedFunction instanceof TypeScriptTypeParameterListOwner &&
          ((TypeScriptTypeParameterListOwner)resolvedFunction).getTypeParameters().length > 0) {
        return null;
      }
      // A type taken from a JSDoc comment is tied to the documented declaration rather than to the
      // comment.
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
   * Builds one function that can be applied to many types from the same call. The qualifier
   * remapper and the full substitutor are lazy values: each is computed on first use and then
   * reused, and neither is computed if every type is rejected early. Without a method expression
   * the SELF function is returned.
   */
  @Override
  @NotNull
  public final JSGenericTypeEvaluationFunction getEvaluationFunction(@NotNull JSCallLikeExpression callLikeExpression,
                                                                     @NotNull PsiElement resolvedFunctionOrField,
                                                                     @NotNull GenericEvaluationContext context) {
    final JSExpression methodExpression = callLikeExpression.getMethodExpression();
    if (methodExpression == null) {
      return JSGenericTypeEvaluationFunction.SELF;
    }

    final NotNullLazyValue<Function.Mono<JSType>> qualifierGenericTypeEvaluator =
      NotNullLazyValue.createValue(() -> getJSQualifierGenericsRemapper(methodExpression));
    final NotNullLazyValue<JSTypeSubstitutor> substitutor =
      NotNullLazyValue.createValue(() -> getAllGenericTypeSubstitutor(methodExpression, resolvedFunctionOrField, resolvedFunctionOrField,
                                                                      callLikeExpression, context));

    // Runs the same steps as doEvaluateGenerics minus the associated-element lookup, and always
    // passes true as the call-item flag.
    return type -> {
      if (!canHaveGenericParameters(type)) return type;

      type = qualifierGenericTypeEvaluator.getValue().fun(type);

      if (!checkNeedGenericsApplying(type)) {
        return type;
      }
      return JSTypeUtils.applyGenericArguments(type, substitutor.getValue(), true, context.reporter);
    };
  }

  /**
   * Builds the substitutor in a fixed order. First comes the qualifier part, taken from a
   * qualified reference's qualifier or, when there is no place, from the call item's qualifier
   * type. Next come type arguments written at the call, then type arguments for super calls.
   * Inferred arguments come last. Both qualifier branches end in the public
   * getQualifierTypeSubstitutor with resolvedContext as the source element and the refined
   * function as the resolved function.
   */
  @NotNull
  private JSTypeSubstitutor getAllGenericTypeSubstitutor(@Nullable JSExpression place,
                                                         @Nullable PsiElement resolvedFunctionOrField,
                                                         @Nullable PsiElement resolvedContext,
                                                         @Nullable JSCallItem callItem,
                                                         @NotNull GenericEvaluationContext context) {
    JSTypeSubstitutor explicit = JSTypeSubstitutor.EMPTY;

    // Refines the element to a concrete function item when one can be computed for this place, so
    // that type parameter lists are read from the function actually called.
    resolvedFunctionOrField = getResolvedFunction(place, resolvedFunctionOrField);

    if (place instanceof JSReferenceExpression) {
      JSExpression qualifier = ((JSReferenceExpression)place).getQualifier_2();
      if (qualifier != null) {
        explicit = getQualifierTypeSubstitutor(qualifier, place, resolvedContext, resolvedFunctionOrField);
      }
    }
    else if (place == null && callItem != null) {
      // Without an expression the qualifier comes only from the call item; there is no method
      // expression to pass.
      explicit = getQualifierTypeSubstitutor(callItem.getQualifierType(), null, resolvedFunctionOrField, resolvedContext);
    }
    explicit = explicit.combine(getCallExplicitTypeSubstitutor(resolvedFunctionOrField, callItem, JSTypeSubstitutor.EMPTY));
    if (place != null) {
      // Super-call handling needs the expression itself, so it is skipped when only a call item is
      // known.
      explicit = explicit.combine(getSuperExpressionTypeSubstitutor(resolvedFunctionOrField, place));
    }

    // Inference needs both the callee and the call's arguments. The ids already fixed by explicit
    // entries are passed along to inference.
    if (resolvedFunctionOrField != null && callItem != null) {
      JSTypeSubstitutor callSubstitutor = getInferredCallLikeTypeSubstitutor(resolvedFunctionOrField, callItem, context, explicit);
      if (!callSubstitutor.isEmpty()) {
        // When inference finds anything, the inferred and explicit maps are merged, using
        // applyGenericArguments as the merge step, and the explicit map is then combined in once
        // more. An empty inference leaves the explicit substitutor as the result.
        JSTypeSubstitutor callWithApplied = JSTypeSubstitutor
          .combineWithApplying(explicit, callSubstitutor, JSTypeUtils::applyGenericArguments);

        return callWithApplied.combine(explicit);
      }
    }

    return explicit;
  }

  /**
   * Remaps the type through the qualifier, then applies the substitutor derived from that
   * qualifier. The type's own source element is the source element, and no resolved function is
   * given.
   */
  @Override
  @NotNull
  public JSType evaluateGenericsFromQualifier(@NotNull JSType type,
                                              @NotNull JSExpression qualifier,
                                              @NotNull JSExpression methodExpression) {
    final Function.Mono<JSType> mapper = getJSQualifierGenericsRemapper(methodExpression);
    JSTypeSubstitutor substitutor = getQualifierTypeSubstitutor(qualifier, methodExpression, type.getSourceElement(), null);
    return JSTypeUtils.applyGenericArguments(mapper.fun(type), substitutor);
  }

  /**
   * Returns false only for types that cannot have generic parameters, or for types that contain no
   * generic parameter and no polymorphic this type and resolve to something non-local. Any other
   * type, including every non-resolvable one, is reported as needing substitution.
   */
  private static boolean checkNeedGenericsApplying(@Nullable JSType startType) {
    if (!canHaveGenericParameters(startType)) return false;

    final boolean hasThisOrGenericType =
      JSTypeUtils.hasTypes(startType, new Class[]{JSGenericParameterImpl.class, TypeScriptGenericThisTypeImpl.class});

    if (!hasThisOrGenericType) {
      if (!(startType instanceof JSResolvableType)) return true;

      final JSResolvableType jsType = (JSResolvableType)startType;
      final JSResolvedTypeInfo resolvedType = jsType.resolveType();

      if (!resolvedType.isLocal()) {
        return false;
      }
    }
    return true;
  }

  @NotNull
  private JSTypeSubstitutor getQualifierTypeSubstitutor(@NotNull JSExpression qualifier,
                                                        @NotNull JSExpression methodExpression,
                                                        @Nullable PsiElement sourceElement,
                                                        @Nullable PsiElement resolvedFunction) {
    final JSType qualifierType = JSResolveUtil.getElementJSType(qualifier);
    return getQualifierTypeSubstitutor(qualifierType, methodExpression, resolvedFunction, sourceElement);
  }

  /**
   * A missing qualifier type is treated as any at the method expression. The source element is the
   * given one if it is still valid, else the resolved function, else the method expression. Three
   * parts are gathered from the qualifier type after substitute(): the type-argument mapping, any
   * explicit this-parameter binding, and the binding of the polymorphic this type.
   */
  @NotNull
  public JSTypeSubstitutor getQualifierTypeSubstitutor(@Nullable JSType qualifierType,
                                                       @Nullable PsiElement methodExpression,
                                                       @Nullable PsiElement resolvedFunction,
                                                       @Nullable PsiElement sourceElement) {
    if (qualifierType == null) {
      qualifierType = JSAnyType.get(methodExpression, false);
    }

    sourceElement = sourceElement != null && sourceElement.isValid() ? sourceElement : (PsiElement)ObjectUtils.coalesce(resolvedFunction, methodExpression);
    final JSType expanded = qualifierType.substitute();

    JSTypeSubstitutor result = new JSTypeSubstitutor();
    result.putAll(getTypeSubstitutorForQualifierType(expanded, sourceElement, methodExpression));

    result.putAll(getTypeSubstitutorForExplicitThisParameterType(() -> expanded, resolvedFunction));
    // For TypeScript qualifiers, the polymorphic this id is bound to the qualifier type itself.
    // Record types take part only when they pass isApplicableRecordTypeForThis.
    if ((expanded.isTypeScript()) && (!(expanded instanceof JSRecordType) || isApplicableRecordTypeForThis((JSRecordType)expanded))) {
      result.put(TypeScriptGenericThisTypeImpl.createThisTypeGenericId(expanded), expanded);
    }

    return result;
  }

  /**
   * Only simple record types whose source is a class expression count; any other record type gets
   * no this binding.
   */
  private static boolean isApplicableRecordTypeForThis(@NotNull final JSRecordType recordType) {
    if (!(recordType instanceof JSSimpleRecordTypeImpl)) return false;
    final PsiElement sourceElement = recordType.getSource().getSourceElement();
    return sourceElement instanceof JSClassExpression;
  }

  /**
   * Infers this function's generic parameters from the given argument types and reports whether
   * that produces an error. It returns false at once when the function has no type parameters or
   * inference maps nothing. An error while intersecting the candidate values returns true.
   * Otherwise the substituted values are applied to each generic parameter, but only if at least
   * one parameter has a constraint, and any reported error returns true.
   */
  public boolean hasGenericsCompatibilityErrors(@NotNull List<? extends JSType> parameterTypes,
                                                @NotNull List<? extends JSType> arguments,
                                                @NotNull TypeScriptFunction context) {
    TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(context);
    if (parameters.length == 0) return false;
    // Only parameters of this function count; the condition below keeps inference from mapping
    // generic parameters that belong to other owners.
    Set<JSTypeSubstitutor.JSTypeGenericId> ids = StreamEx.of(parameters).map(el -> el.getGenericId()).toSet();

    // Each argument type is wrapped as a supplier because the inference helper takes lazy
    // providers.
    List<Supplier<JSType>> argumentProviders = ContainerUtil.map(arguments, el -> () -> el);
    Condition<JSType> condition = el -> el instanceof JSGenericParameterImpl && ids.contains(((JSGenericParameterImpl)el).getGenericId());
    JSGenericMappings genericArguments = inferGenericArgumentsFromCall(parameterTypes, argumentProviders, -1, context, condition);

    MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> mapping = genericArguments.getMapping();
    if (mapping.isEmpty()) return false;
    // The reporter records errors only in this flag; the checks that follow read it after each
    // step that can report.
    Ref<Boolean> hasErrors = Ref.create(false);
    JSGenericTypesEvaluator.GenericErrorReporter reporter = new JSGenericTypesEvaluator.GenericErrorReporter() {
      @Override
      public void error(@NotNull String parameter) {
        hasErrors.set(true);
      }
    };
    JSTypeSubstitutor substitutor = intersectGenerics(mapping, context, reporter);
    if (hasErrors.get()) return true;

    // Without any constrained parameter, applying the substitutor has nothing to check, so the
    // method stops with false.
    List<JSType> functionGenerics = buildGenericParameters(parameters);
    if (functionGenerics.isEmpty() || functionGenerics
                                        .stream()
                                        .noneMatch(el -> el instanceof JSGenericParameterType && ((JSGenericParameterType)el).getConstraintType() != null)) {
      return false;
    }
    // Stops at the first generic whose substitution reports an error.
    for (JSType generic : functionGenerics) {
      JSTypeUtils.applyGenericArguments(generic, substitutor, true, reporter);
      if (hasErrors.get()) return true;
    }
    return false;
  }

  /**
   * Derives generic values from the qualifier's type by cases. Intersections merge their members.
   * Wrappers with outer generics add their outer arguments and are unwrapped. Record types are
   * matched against the type their source declares. Named generic types are then mapped up the
   * class hierarchy to the class that encloses the member. The context for matching is the source
   * element, else the place.
   */
  @NotNull
  private static JSTypeSubstitutor getTypeSubstitutorForQualifierType(@NotNull JSType qualifierType,
                                                                      @Nullable PsiElement sourceElement,
                                                                      @Nullable PsiElement place) {
    PsiElement context = (PsiElement)ObjectUtils.coalesce(sourceElement, place);
    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    // Decorations are removed first so the instanceof checks below see the underlying type.
    qualifierType = JSTypeUtils.unwrapDecorations(qualifierType);

    // Each member of an intersection is processed recursively and all results are merged. The
    // class-based mapping below is not applied to the intersection as a whole.
    if (qualifierType instanceof JSIntersectionType) {
      for (final JSType typeToProcess : ((JSIntersectionType)qualifierType).getTypes()) {
        final JSTypeSubstitutor candidate = getTypeSubstitutorForQualifierType(typeToProcess, sourceElement, place);
        substitutor.putAll(candidate);
      }
      return substitutor;
    }

    // Outer arguments are kept, and the wrapped type continues through the remaining cases.
    if (qualifierType instanceof JSTypeWithOuterGenerics) {
      final JSTypeSubstitutor outerArguments = ((JSTypeWithOuterGenerics)qualifierType).getOuterArguments();
      if (!outerArguments.isEmpty()) {
        substitutor.putAll(outerArguments);
      }
      qualifierType = ((JSTypeWithOuterGenerics)qualifierType).getType();
    }

    if (qualifierType instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)qualifierType;
      // A generic type built on the polymorphic this type is rebuilt on the fully substituted this
      // type, keeping its arguments, so the steps below see a concrete type.
      if (genericType.getType() instanceof TypeScriptGenericThisTypeImpl) {
        qualifierType = new JSGenericTypeImpl(genericType.getSource(),
                                              ((TypeScriptGenericThisTypeImpl)genericType.getType()).substituteCompletely(),
                                              genericType.getArguments());
      }
    }
    else if (qualifierType instanceof JSRecordType) {
      // A record type's values are found by comparing it with the declared type of its source: an
      // object type literal, a class, or a TypeScript object literal.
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
        // If the record is equivalent to its declared type there is nothing to infer, and the
        // method returns immediately without the class-based step.
        if (objectType.isEquivalentTo(qualifierType, null, false)) {
          return substitutor;
        }
        substitutor.putAll(findAndIntersectGenericsTypeValues(qualifierType, objectType, context));
      }

    }
    else if (qualifierType instanceof TypeScriptGenericThisTypeImpl) {
      // A polymorphic this type is replaced by its owner type.
      qualifierType = ((TypeScriptGenericThisTypeImpl)qualifierType).getOwnerType();
    }

    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(qualifierType);
    // A bare generic parameter with no arguments falls back to its constraint, so T extends
    // Box<string> is treated like Box<string>.
    if (arguments == null && qualifierType instanceof TypeScriptGenericParameterImpl) {
      JSType constraintType = ((TypeScriptGenericParameterImpl)qualifierType).getConstraintType();
      if (constraintType != null) {
        qualifierType = constraintType;
        arguments = JSTypeUtils.getGenericTypeArguments(qualifierType);
      }
    }

    // Without a source element, or without a class around it, there is no target class to map
    // arguments onto.
    if (sourceElement == null) {
      return substitutor;
    }
    JSClass parentClass = PsiTreeUtil.getContextOfType(sourceElement, JSClass.class);
    if (parentClass == null) {
      return substitutor;
    }

    // Reads as (has arguments and a qualified name) or is a named type. Each class the qualifier
    // name resolves to is mapped onto parentClass. For example, a qualifier Box<string> and a
    // member declared in Box give the argument list [string], which binds Box's first type
    // parameter. An empty argument list is replaced by defaults when the qualifier is an instance
    // type.
    if (arguments != null && JSTypeUtils.getQualifiedNameMatchingType(qualifierType, false) != null || qualifierType instanceof JSNamedType) {
      Collection<JSClass> qualifierClasses = getQualifierClasses(qualifierType, place);
      for (JSClass qualifierClass : qualifierClasses) {
        List<JSType> argumentsList = arguments == null || arguments.isEmpty() ? getArgumentsListForTypeWithOwner(qualifierType, qualifierClass) : arguments;
        substitutor = processClassWithGenericArguments(qualifierClass, argumentsList, parentClass, substitutor);
      }
    }
    else if (qualifierType instanceof JSAnyType && parentClass instanceof TypeScriptTypeParameterListOwner &&
             (sourceElement instanceof TypeScriptFunction || sourceElement instanceof TypeScriptField)) {
      List<JSType> defaults = getDefaultOrAnyTypes(parentClass);
      if (defaults != null && !defaults.isEmpty()) {
        substitutor = substitutor.combine(getSubstitutorForTypeArguments((TypeScriptTypeParameterListOwner)parentClass, defaults));
      }

      // never becomes any, any is kept, and other values are copied in non-strict form.
      return substitutor.transformValues((JSType el) -> {
        if (el instanceof TypeScriptNeverJSTypeImpl) return JSAnyType.get(el.getSource());
        if (el instanceof JSAnyType) return el;
        return JSTypeUtils.copyWithStrictRecursive(el, false);
      });
    }
    return substitutor;
  }

  /**
   * Only instance-context JSTypeImpl types get the owner's default types; other types, or an owner
   * without type parameters, get an empty list.
   */
  @NotNull
  public static List<JSType> getArgumentsListForTypeWithOwner(@NotNull final JSType ownType, @NotNull final PsiElement genericOwner) {
    if (isInstanceJSTypeImpl(ownType)) {
      List<JSType> parameters = getDefaultOrAnyTypes(genericOwner);
      if (parameters != null) {
        return parameters;
      }
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Returns null, not an empty list, when the owner has no type parameters; otherwise one entry
   * per parameter, in order.
   */
  @Nullable
  public static List<JSType> getDefaultOrAnyTypes(@NotNull final PsiElement genericOwner) {
    TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(genericOwner);
    return parameters.length > 0 ? ContainerUtil.map(parameters, JSGenericTypesEvaluatorBase::getTypeParameterDefaultType) : null;
  }

  public static boolean isInstanceJSTypeImpl(@NotNull JSType qualifierType) {
    return qualifierType instanceof JSTypeImpl && ((JSTypeImpl)qualifierType).getTypeContext().toJSContext() == JSContext.INSTANCE;
  }

  /**
   * Builds the hierarchy substitutor from an empty start and applies it directly to
   * appliedGenerics.
   */
  @NotNull
  public static JSType processClassWithGenericArguments(@Nullable JSClass aClass,
                                                        @NotNull List<? extends JSType> typeArgumentsList,
                                                        @Nullable JSClass requiredParentClass,
                                                        @NotNull JSType appliedGenerics) {
    JSTypeSubstitutor substitutor = processClassWithGenericArguments(aClass, typeArgumentsList, requiredParentClass, JSTypeSubstitutor.EMPTY);
    return JSTypeUtils.applyGenericArguments(appliedGenerics, substitutor);
  }

  /**
   * Binds startClass's own type parameters to typeArgumentsList, then walks its supertypes to find
   * expectedGenericOwnerClass. The filter only follows supertypes for which
   * JSInheritanceUtil.isParentClass holds against that owner. The input substitutor is returned as
   * given when the owner is not a type parameter owner, when startClass is null, or when the owner
   * is never reached.
   */
  @NotNull
  public static JSTypeSubstitutor processClassWithGenericArguments(@Nullable JSClass startClass,
                                                                   @NotNull List<? extends JSType> typeArgumentsList,
                                                                   @Nullable JSClass expectedGenericOwnerClass,
                                                                   @NotNull JSTypeSubstitutor substitutor) {
    if (!(expectedGenericOwnerClass instanceof TypeScriptTypeParameterListOwner) || startClass == null) {
      return substitutor;
    }

    JSTypeSubstitutor typeArguments = startClass instanceof TypeScriptTypeParameterListOwner
                                      ? getSubstitutorForTypeArguments((TypeScriptTypeParameterListOwner)startClass, typeArgumentsList)
                                      : JSTypeSubstitutor.EMPTY;

    // walk up the hierarchy until the expected generic owner is reached and take its substitutor
    Ref<JSTypeSubstitutor> ref = Ref.create(substitutor);
    JSClassUtils.processClassesInHierarchy(startClass, true,
                                           (TypeScriptUtil.JSClassHierarchyProcessor)(contextClass, typeSubstitutor, fromImplements) -> {
                                             // Returning false stops the walk at the first visit
                                             // of the owner.
                                             if (contextClass.isEquivalentTo(expectedGenericOwnerClass)) {
                                               if (!substitutor.isEmpty()) {
                                                 // The walk's substitutor is copied before the
                                                 // caller's entries are added, so the caller's
                                                 // entries are merged into a copy instead.
                                                 typeSubstitutor = new JSTypeSubstitutor(typeSubstitutor);
                                                 typeSubstitutor.putAll(substitutor);
                                               }
                                               ref.set(typeSubstitutor);
                                               return false;
                                             }
                                             return true;
                                           },
                                           (JSClass superClass) -> JSInheritanceUtil.isParentClass(superClass, expectedGenericOwnerClass, false),
                                           typeArguments);
    return ref.get();
  }

  /**
   * One type per declaration, in order, each substituted only when typeArguments is non-null.
   */
  @NotNull
  public static List<JSType> getTypeArgumentsForDeclarations(JSTypeDeclaration @NotNull [] declarations, @Nullable JSTypeSubstitutor typeArguments) {
    List<JSType> mappedArguments = new SmartList<>();
    for (JSTypeDeclaration typeArgument : declarations) {
      JSType expandedType = typeArgument.getJSType();
      if (typeArguments != null) {
        expandedType = JSTypeUtils.applyGenericArguments(expandedType, typeArguments);
      }
      mappedArguments.add(expandedType);
    }
    return mappedArguments;
  }

  /**
   * Null when the type has no generic argument list, which callers can tell apart from an empty
   * substitutor.
   */
  @Nullable
  public static JSTypeSubstitutor getSubstitutorForTypeArguments(@Nullable final TypeScriptTypeParameterListOwner typeParameterListOwner,
                                                                 @Nullable JSType genericType) {
    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
    return arguments == null ? null : getSubstitutorForTypeArguments(typeParameterListOwner, arguments);
  }

  @NotNull
  public static JSTypeSubstitutor getSubstitutorForTypeArguments(@Nullable final TypeScriptTypeParameterListOwner typeParameterListOwner,
                                                                 @NotNull List<? extends JSType> typeArgumentsList) {
    if (typeParameterListOwner == null) {
      return JSTypeSubstitutor.EMPTY;
    }
    return getSubstitutorForTypeArguments(typeParameterListOwner.getTypeParameterList(), typeArgumentsList);
  }

  /**
   * An empty argument list returns EMPTY right away, so this overload never fills in defaults when
   * no arguments are given.
   */
  @NotNull
  public static JSTypeSubstitutor getSubstitutorForTypeArguments(@Nullable final TypeScriptTypeParameterList typeParameterList,
                                                                 @NotNull List<? extends JSType> typeArgumentsList) {
    if (typeArgumentsList.isEmpty()) {
      return JSTypeSubstitutor.EMPTY;
    }

    final TypeScriptTypeParameter[] parameters = typeParameterList == null ? TypeScriptTypeParameter.EMPTY_ARRAY : typeParameterList.getTypeParameters();
    return getSubstitutorForTypeArguments(parameters, typeArgumentsList);
  }

  /**
   * Binds parameters to arguments by position. A missing argument takes the parameter's default
   * type, with parameters bound so far already applied. For example, with parameters <K, V> and
   * arguments [string], K maps to string and V gets its default computed after K is bound. The
   * result is EMPTY when there are no parameters, or when there are no arguments and no parameter
   * has a default.
   */
  @NotNull
  public static JSTypeSubstitutor getSubstitutorForTypeArguments(TypeScriptTypeParameter @NotNull [] parameters,
                                                                 @NotNull List<? extends JSType> typeArgumentsList) {
    if (parameters.length == 0 || typeArgumentsList.isEmpty() && Arrays.stream(parameters).allMatch(p -> p.getDefault() == null)) {
      return JSTypeSubstitutor.EMPTY;
    }

    JSTypeSubstitutor genericArguments = new JSTypeSubstitutor();
    for (int i = 0; i < parameters.length; i++) {
      TypeScriptTypeParameter parameter = parameters[i];
      JSType type = null;
      if (typeArgumentsList.size() > i) {
        type = typeArgumentsList.get(i);
      }
      // A named argument binds the parameter with that name, not the one at this position; the
      // position is skipped either way, even when no name matches.
      if (addFromNamedSubstitutor(parameters, genericArguments, type)) continue;
      if (type == null) {
        type = JSTypeUtils.applyGenericArguments(getTypeParameterDefaultType(parameter), genericArguments);
      }
      String name = parameter.getName();
      // Parameters without a name get no entry.
      if (name != null) {
        genericArguments.put(parameter.getGenericId(), type);
      }
    }

    return genericArguments.isEmpty() ? JSTypeSubstitutor.EMPTY : genericArguments;
  }

  @NotNull
  private JSTypeSubstitutor getInferredCallLikeTypeSubstitutor(@NotNull PsiElement resolvedFunction,
                                                               @NotNull JSCallItem callItem,
                                                               @NotNull GenericEvaluationContext context,
                                                               @NotNull JSTypeSubstitutor explicitSubstitutor) {
    // Once the inference depth is exceeded, default parameter types are used instead of inferring
    // from the call, which stops further nested inference.
    if (context.expectedTypeKind.isInferenceDepthExceeded()) {
      return getSubstitutorForDefaultParameters(resolvedFunction);
    }
    return inferGenericTypesForCall(resolvedFunction, callItem, context, explicitSubstitutor.keys());
  }

  /**
   * Keeps the given element unless a function item can be computed from it for this expression; a
   * null element stays null.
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
   * Handles two cases: a super(...) constructor call, and an expression resolving to a class that
   * has no constructor of its own. If the resolved function is one of the class's indirect super
   * constructors, the type arguments on the first extends expression are bound to that function's
   * type parameters. Otherwise the class is mapped up its hierarchy to the class declaring the
   * resolved function.
   */
  private static JSTypeSubstitutor getSuperExpressionTypeSubstitutor(@Nullable PsiElement resolvedFunction, @NotNull JSExpression methodExpression) {
    TypeScriptClass clazz = null;
    if (!isConstructorSuperCall(resolvedFunction, methodExpression)) {
      clazz = getClassIfNoOwnConstructor(methodExpression);
      // If neither case applies, no substitution comes from super.
      if (clazz == null) return JSTypeSubstitutor.EMPTY;
    }
    // In the super-call case the class is the one enclosing the expression.
    TypeScriptClass tsClass = clazz != null ? clazz : PsiTreeUtil.getStubOrPsiParentOfType(methodExpression, TypeScriptClass.class);
    if (tsClass != null && resolvedFunction instanceof TypeScriptFunction) {
      JSReferenceList list = tsClass.getExtendsList();
      if (list != null) {
        if (tsClass.getIndirectSuperConstructors().contains(resolvedFunction)) {
          JSExpression element = ArrayUtil.getFirstElement(list.getExpressions());
          List<JSType> typesForGenerics =
            element != null ? getTypeArgumentsForDeclarations(TypeScriptPsiUtil.getNestedTypeArguments(element.getParent()), null) : ContainerUtil.emptyList();
          TypeScriptFunction tsFunction = (TypeScriptFunction)resolvedFunction;
          return getSubstitutorForTypeArguments(tsFunction, typesForGenerics);
        }
        JSClass parentClass = PsiTreeUtil.getStubOrPsiParentOfType(resolvedFunction, JSClass.class);
        return processClassWithGenericArguments(tsClass, ContainerUtil.emptyList(), parentClass, JSTypeSubstitutor.EMPTY);
      }
    }
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * Searches every resolve result and its expanded elements for a TypeScript class without a
   * constructor. The break ends only the inner loop, so a match from a later resolve result
   * replaces an earlier one.
   */
  private static TypeScriptClass getClassIfNoOwnConstructor(@NotNull final JSExpression methodExpression) {
    TypeScriptClass clazz = null;
    if (methodExpression instanceof JSReferenceExpression) {
      for (final ResolveResult result : ((JSReferenceExpression)methodExpression).multiResolve(true)) {
        final PsiElement element = result.getElement();
        for (final PsiElement sourceElement : element == null ? Collections.<PsiElement>emptyList()
                                                              : new TypeScriptQualifiedNameResolver(methodExpression).expandElement(element)) {
          if (sourceElement instanceof TypeScriptClass && ((TypeScriptClass)sourceElement).getConstructor() == null) {
            clazz = (TypeScriptClass)sourceElement;
            break;
          }
        }
      }
    }
    return clazz;
  }

  /**
   * A proxy element is replaced by its explicit element first. For an expression place and a
   * qualified named member, the result is a new substitutor: the additional entries first, then
   * the full substitutor computed with DEFAULT_CONTEXT. In every other case the additional
   * substitutor, or EMPTY, is returned as is.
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

      final JSCallLikeExpression callLikeExpression = TypeScriptSignatureChooser.getCallLikeExpression(place);
      substitutor.putAll(getInstance().getAllGenericTypeSubstitutor((JSExpression)place, member, member, callLikeExpression, DEFAULT_CONTEXT));
      return substitutor;
    }

    return additionalSubstitutor == null ? JSTypeSubstitutor.EMPTY : additionalSubstitutor;
  }

  /**
   * Only TypeScript members reached through a reference get a substitutor. When the reference's
   * parent is a call expression, the first resolved call or constructor signature and its own
   * substitutor are used instead of the member. If none is found, the member is used with no extra
   * entries.
   */
  @NotNull
  public JSTypeSubstitutor getTypeSubstitutorForMember(@Nullable final JSElement member, @NotNull final PsiElement place) {
    if (member != null && DialectDetector.isTypeScript(member) && place instanceof JSReferenceExpression) {
      JSReferenceExpression referenceExpression = (JSReferenceExpression)place;
      if (referenceExpression.getParent() instanceof JSCallExpression) {
        List<JSFunctionWithSubstitutor> elements = TypeScriptSignatureChooser.resolveConstructorOrCallSignature(referenceExpression);

        JSFunctionWithSubstitutor functionWithSubstitutor = ContainerUtil.getFirstItem(elements);
        if (functionWithSubstitutor != null) {
          JSFunctionItem functionItem = functionWithSubstitutor.myFunctionItem;
          JSTypeSubstitutor additionalSubstitutor = functionWithSubstitutor.myTypeSubstitutor;
          return getTypeSubstitutorForMember(functionItem, place, additionalSubstitutor);
        }
      }

      return getTypeSubstitutorForMember(member, place, null);
    }
    return JSTypeSubstitutor.EMPTY;
  }

  private static boolean isConstructorSuperCall(@Nullable final PsiElement resolveResult, @Nullable final PsiElement callExpression) {
    return callExpression instanceof JSSuperExpression &&
           callExpression.getParent() instanceof JSCallExpression &&
           resolveResult instanceof JSFunction &&
           ((JSFunction)resolveResult).isConstructor();
  }

  /**
   * Writes into the given substitutor. Parameters are bound to written type arguments by position,
   * and missing ones get the parameter default. Nothing is written when either array is empty.
   * Unlike the array overload of getSubstitutorForTypeArguments, the default is stored without
   * applying earlier bindings.
   */
  public static void fillExplicitGenericArguments(TypeScriptTypeParameter @NotNull [] typeParameters,
                                                  JSTypeDeclaration @NotNull [] typeArguments,
                                                  @NotNull JSTypeSubstitutor genericArguments) {
    if (typeParameters.length == 0 || typeArguments.length == 0) {
      return;
    }
    for (int i = 0; i < typeParameters.length; i++) {
      TypeScriptTypeParameter parameter = typeParameters[i];
      JSTypeDeclaration typeArgument = typeArguments.length > i ? typeArguments[i] : null;
      JSType type = typeArgument != null ? typeArgument.getJSType() : null;
      if (addFromNamedSubstitutor(typeParameters, genericArguments, type)) continue;
      if (type == null) {
        type = getTypeParameterDefaultType(parameter);
      }
      genericArguments.put(parameter.getGenericId(), type);
    }
  }

  /**
   * Returns false for ordinary types. For a named substitutor type it binds the first parameter
   * with that name to the real type and returns true, even when no name matches, so callers skip
   * the position.
   */
  private static boolean addFromNamedSubstitutor(TypeScriptTypeParameter @NotNull [] typeParameters,
                                                 @NotNull JSTypeSubstitutor genericArguments,
                                                 JSType type) {
    if (!(type instanceof JSNamedTypeSubstitutorType)) return false;
    final String genericName = ((JSNamedTypeSubstitutorType)type).getGenericName();
    final Optional<TypeScriptTypeParameter> first = Arrays.stream(typeParameters).filter(p -> genericName.equals(p.getName())).findFirst();
    first.ifPresent(parameter -> genericArguments.put(parameter.getGenericId(), ((JSNamedTypeSubstitutorType)type).getRealType()));
    return true;
  }

  /**
   * Starts from a copy of genericArguments. It adds entries for the resolved function's own type
   * parameters from the type arguments nested in the call item, then for the enclosing class's
   * type parameters from a new expression's type arguments. Because fillExplicitGenericArguments
   * returns early on an empty array, parameters get entries only when type arguments are written:
   * new Map<string, number>() binds the class's two parameters, while a plain call adds nothing
   * for the class.
   */
  @NotNull
  public static JSTypeSubstitutor getCallExplicitTypeSubstitutor(@Nullable PsiElement resolveResult,
                                                                 @Nullable JSCallItem callItem,
                                                                 @Nullable JSTypeSubstitutor genericArguments) {
    if (!(resolveResult instanceof TypeScriptTypeParameterListOwner)) {
      return genericArguments == null ? JSTypeSubstitutor.EMPTY : new JSTypeSubstitutor(genericArguments);
    }

    JSTypeSubstitutor substitutor = genericArguments == null ? new JSTypeSubstitutor() : new JSTypeSubstitutor(genericArguments);

    TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)resolveResult).getTypeParameterList();
    if (typeParameterList != null) {
      TypeScriptTypeParameter[] typeParameters = typeParameterList.getTypeParameters();
      JSTypeDeclaration[] typeArguments = callItem instanceof PsiElement
                                          ? TypeScriptPsiUtil.getNestedTypeArguments((PsiElement)callItem)
                                          : JSTypeDeclaration.EMPTY_ARRAY;
      fillExplicitGenericArguments(typeParameters, typeArguments, substitutor);
    }
    JSClass clazz = PsiTreeUtil.getStubOrPsiParentOfType(resolveResult, JSClass.class);
    if (clazz instanceof TypeScriptTypeParameterListOwner) {
      TypeScriptTypeParameter[] typeParameters = TypeScriptPsiUtil.getTypeParametersForOwner(clazz);
      if (typeParameters.length > 0) {
        JSTypeDeclaration[] typeArguments = callItem instanceof TypeScriptNewExpression
                                            ? ((TypeScriptNewExpression)callItem).getTypeArguments()
                                            : JSTypeDeclaration.EMPTY_ARRAY;
        fillExplicitGenericArguments(typeParameters, typeArguments, substitutor);
      }
    }
    return substitutor;
  }

  /** One type per argument, in order, each evaluated from the argument expression. */
  @NotNull
  public static List<JSType> getArgumentTypesForSignatureChecking(JSExpression @NotNull [] arguments, boolean contextual) {
    // Delegates to JSPsiBasedTypeOfType.mapAsArguments.
    return com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType.mapAsArguments(arguments, contextual);
  }

  /**
   * The type of an argument expression: its contextual type when asked for, otherwise its own type
   * evaluated under the parameter-type guard. Null when evaluation yields nothing.
   */
  @Nullable
  public static JSType getParameterExpressionType(@NotNull JSExpression expression, boolean contextual) {
    // With contextual set, the type comes from the expression's contextual type, not its own.
    if (contextual) {
      return getParameterExpressionType(com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator.getContextualType(expression));
    }
    // A Ref carries the result out of the callback; if the guard never runs the callback, it stays
    // null and the method returns null.
    final Ref<com.intellij.lang.javascript.psi.JSTypeEvaluationResult> exprTypeRef = Ref.create(null);
    com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator.processWithEvaluationGuard(
      expression, com.intellij.lang.javascript.psi.resolve.JSEvaluateContext.JSEvaluationPlace.PARAMETER_TYPE,
      e -> exprTypeRef.set(com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator.getExpressionType(e)));
    return getParameterExpressionType(exprTypeRef.get());
  }

  /** The type of an evaluation result: its one valuable type, or a composite of its valuable types. */
  @Nullable
  public static JSType getParameterExpressionType(@Nullable com.intellij.lang.javascript.psi.JSTypeEvaluationResult result) {
    // No result gives null; zero or one element gives the valuable part of the overall type.
    if (result == null) return null;
    List<com.intellij.lang.javascript.psi.JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
    if (results.size() <= 1) {
      return JSTypeUtils.getValuableType(result.getType());
    }
    // Elements without a valuable type are dropped. The source starts as the first kept type's
    // source, and later kept types only reduce strictness. For example, a strict and a non-strict
    // element give a non-strict copy of the first source.
    List<JSType> types = ContainerUtil.newArrayList();
    JSTypeSource source = null;
    for (com.intellij.lang.javascript.psi.JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
      JSType type = JSTypeUtils.getValuableType(element.getType());
      if (type != null) {
        types.add(type);
        final JSTypeSource typeSource = type.getSource();
        source = source == null ? typeSource : JSTypeSourceFactory.copyTypeSource(source, source.isStrict() && typeSource.isStrict());
      }
    }
    // If filtering leaves one type it is returned alone, and none gives null, so a composite
    // always holds at least two types.
    if (types.size() <= 1) {
      return ContainerUtil.getFirstItem(types);
    }
    return new com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl(source == null ? JSTypeSource.EMPTY_TS : source, types);
  }

  /**
   * A null type becomes any at the context in every dialect. A non-null type is returned as given
   * when the context is missing or invalid.
   */
  @NotNull
  public static JSType getExplicitTypeOrAnyIfTypeScript(@Nullable PsiElement context, @Nullable JSType type) {
    if (type == null) {
      return JSAnyType.get(context, false);
    }
    if (context == null || !context.isValid()) {
      return type;
    }
    DialectOptionHolder holder = DialectDetector.dialectOfElement(context);
    if (holder != null && holder.isTypeScript) {
      return getExplicitTypeOrAny(context, type);
    } else {
      return type;
    }
  }

  /**
   * Null becomes any at the given expression; any other type is returned as is.
   */
  @NotNull
  public static JSType getExplicitTypeOrAny(@NotNull PsiElement expression, @Nullable JSType type) {
    return type == null ? JSAnyType.get(expression, false) : type;
  }

  /**
   * Resolves the qualifier type's qualified name, starting from its source element, and keeps only
   * class results. The list is empty when the type is null, has no qualified name, or has no
   * source element.
   */
  @NotNull
  public static Collection<JSClass> getQualifierClasses(@Nullable JSType qualifierType, @Nullable PsiElement place) {
    if (qualifierType == null) {
      return ContainerUtil.emptyList();
    }

    JSTypeSource source = qualifierType.getSource();

    String type = JSTypeUtils.getQualifiedNameMatchingType(qualifierType, false);
    PsiElement element = source.getSourceElement();

    if (type == null || element == null) {
      return ContainerUtil.emptyList();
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
   * For a non-TypeScript place, a predefined library element is looked up as a global type. A
   * non-TypeScript element tries ES6 qualified-name resolution first, then the global lookup. All
   * other cases, including a TypeScript place, no place, or a TypeScript element that is not a
   * library element, resolve through the TypeScript import handler in an unknown context.
   */
  @NotNull
  private static Collection<? extends PsiElement> getElementsForQualifierClassName(@NotNull String type,
                                                                                   @NotNull PsiElement element,
                                                                                   @Nullable PsiElement place) {
    final boolean isJSPlace = place != null && !DialectDetector.isTypeScript(place);

    if (isJSPlace) {
      if (JSCorePredefinedLibrariesProvider.isLibraryElement(element)) {
        return JavaScriptQualifiedItemProcessor.resolveGlobalTypeElementsByName(type, place);
      }
      else if (!DialectDetector.isTypeScript(element)) {
        Collection<PsiElement> elements = new ES6QualifiedNameResolver(element).resolveQualifiedName(type);
        if (elements.size() > 0) {
          return elements;
        }
        return JavaScriptQualifiedItemProcessor.resolveGlobalTypeElementsByName(type, place);
      }
    }

    JSTypeResolveResult resolveResults = TypeScriptImportHandler.getInstance().resolveMainElementName(type, element, JSContext.UNKNOWN);
    Collection elements = resolveResults.getElements();
    return elements;
  }

  /**
   * One declaration per parameter, in order; an empty array gives an empty list.
   */
  @NotNull
  public static List<TypeScriptGenericDeclarationTypeImpl> buildGenericParameterDeclarations(TypeScriptTypeParameter @NotNull [] parameters) {
    if (parameters.length == 0) {
      return ContainerUtil.emptyList();
    }

    List<TypeScriptGenericDeclarationTypeImpl> generics = new ArrayList<>();
    for (TypeScriptTypeParameter parameter : parameters) {
      TypeScriptGenericDeclarationTypeImpl declaration = buildGenericParameterDeclaration(parameter);
      generics.add(declaration);
    }
    return generics;
  }

  /**
   * Converts each declaration to its generic parameter type, keeping the order.
   */
  @NotNull
  public static List<JSType> buildGenericParameters(TypeScriptTypeParameter @NotNull [] parameters) {
    return ContainerUtil.map(buildGenericParameterDeclarations(parameters),
                             (TypeScriptGenericDeclarationTypeImpl el) -> el.toGenericParameter());
  }

  /**
   * The constraint and default are evaluated lazily and at most once; each is null when the
   * parameter declares none. The declaration keeps the parameter's generic id, so substitutors
   * keyed by that id apply to it.
   */
  @NotNull
  public static TypeScriptGenericDeclarationTypeImpl buildGenericParameterDeclaration(@NotNull TypeScriptTypeParameter parameter) {
    TypeScriptType constraint = parameter.getTypeConstraint();
    TypeScriptType parameterDefault = parameter.getDefault();
    NotNullLazyValue<JSType> constraintType = constraint == null ? null : AtomicNotNullLazyValue.createValue(() -> constraint.getJSType());
    NotNullLazyValue<JSType> defaultType = parameterDefault == null ? null : AtomicNotNullLazyValue.createValue(() -> parameterDefault.getJSType());
    JSTypeSubstitutor.JSTypeGenericId genericId = parameter.getGenericId();

    JSTypeSource source = JSTypeSourceFactory.createTypeSource(parameter, true);
    return new TypeScriptGenericDeclarationTypeImpl(genericId, constraintType, defaultType, source);
  }

  @NotNull
  public static JSType applyTypeScriptGenericArguments(@NotNull final JSFunctionTypeImpl functionType,
                                                       @NotNull final JSCallExpression callExpression) {
    // The function type's own source function item serves as the resolved element.
    return applyTypeScriptGenericArguments(functionType, callExpression, functionType.getSourceFunctionItem());
  }

  @NotNull
  public static JSType applyTypeScriptGenericArguments(@NotNull final JSFunctionType functionType,
                                                       @NotNull final JSCallItem callItem,
                                                       @Nullable PsiElement sourceElement) {
    // Uses the evaluator chosen for the call item's context, which may be a different evaluator,
    // and the default evaluation context.
    return JSGenericTypesEvaluator.getEvaluator(callItem.getPsiContext())
      .evaluateGenerics(functionType, callItem, sourceElement, DEFAULT_CONTEXT);
  }

  /**
   * Maps contextClass's hierarchy to genericOwner's type parameters, with no arguments for
   * contextClass itself. For class B extends A<string>, calling with B and A gives the substitutor
   * the walk holds on reaching A. EMPTY is returned when genericOwner declares no type parameters.
   */
  @NotNull
  public static JSTypeSubstitutor getTypeSubstitutorForExtendClass(@NotNull JSClass contextClass, @NotNull JSClass genericOwner) {
    if (!(genericOwner instanceof TypeScriptTypeParameterListOwner)) {
      return JSTypeSubstitutor.EMPTY;
    }
    TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)genericOwner).getTypeParameterList();
    if (typeParameterList == null) {
      return JSTypeSubstitutor.EMPTY;
    }

    TypeScriptTypeParameter[] parameters = typeParameterList.getTypeParameters();
    if (parameters.length <= 0) {
      return JSTypeSubstitutor.EMPTY;
    }
    return processClassWithGenericArguments(contextClass, ContainerUtil.emptyList(), genericOwner, JSTypeSubstitutor.EMPTY);
  }
}

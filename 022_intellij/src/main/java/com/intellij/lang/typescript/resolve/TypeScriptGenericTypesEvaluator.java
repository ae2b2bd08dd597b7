/*
 * Computes TypeScript generic type substitutions for a reference or call site and applies them to
 * the types found there. For an expression, getAllGenericTypeSubstitutor collects entries from
 * several sources: the qualifier's type (including the polymorphic this type), type arguments
 * written on the call or new expression, and a super constructor call; at call sites it adds
 * inference over the call arguments. evaluateGenerics, and the lazy function from
 * getEvaluationFunction, apply that substitutor to a type after first remapping the type by the
 * qualifier. The static helpers map type parameter lists to argument lists by position or by name,
 * walk class hierarchies to carry arguments from a subclass to the class that declares the
 * generics, and resolve qualifier class names to classes. One shared instance is handed out
 * through getInstance.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.ecmascript6.TypeScriptContextualTypeEvaluator;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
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
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluatorBase;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.JavaScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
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
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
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
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TypeScript specialisation of the shared generics evaluator base; it declares no instance fields
 * of its own, so every caller can share the single instance.
 */
public final class TypeScriptGenericTypesEvaluator extends JSGenericTypesEvaluatorBase {

  /**
   * The only instance, since the constructor is private; getTypeSubstitutorForMember also reaches
   * it through getInstance() rather than this.
   */
  private static final TypeScriptGenericTypesEvaluator INSTANCE = new TypeScriptGenericTypesEvaluator();

  private TypeScriptGenericTypesEvaluator() {
  }

  public static TypeScriptGenericTypesEvaluator getInstance() {
    return INSTANCE;
  }

  /**
   * Applies generics to type in four steps: fill in a missing resolved function from the type's
   * source, remap by the qualifier, check whether anything generic is left, then build and apply
   * the full substitutor. Types that canHaveGenericParameters rejects, and calls without a method
   * expression, come back unchanged.
   */
  @Override
  public final JSType evaluateGenerics(@Nullable JSType type,
                                       @Nullable JSExpression methodExpression,
                                       @Nullable PsiElement resolvedFunction,
                                       @NotNull GenericEvaluationContext context) {
    if (canHaveGenericParameters(type) && methodExpression != null) {
      if (resolvedFunction == null) {
        // Without a resolved function the type's own source element stands in, so the substitutor
        // can still find type parameters of the declaration that produced the type.
        resolvedFunction = type.getSourceElement();
        if (resolvedFunction instanceof JSDocComment) {
          // A JSDoc comment is replaced by the element it is associated with; when no such element
          // is found the comment itself stays as the resolved element.
          PsiElement element = JSStubBasedPsiTreeUtil.findAssociatedElement((JSDocComment)resolvedFunction);
          if (element != null) resolvedFunction = element;
        }
      }

      // Remapping happens before the check below so that the check looks at the type after
      // qualifier generics have been mapped.
      type = getJSQualifierGenericsRemapper(methodExpression).fun(type);

      // Returning early avoids building the substitutor, which resolves the qualifier type and may
      // run call inference.
      if (!checkNeedGenericsApplying(type)) return type;
      boolean isCallContext = isCallContext(methodExpression);
      // The resolved function is passed both as the member and as the context element for the
      // qualifier lookup.
      JSTypeSubstitutor substitutor = getAllGenericTypeSubstitutor(methodExpression, resolvedFunction, resolvedFunction, isCallContext, context);
      return JSTypeUtils.applyGenericArguments(type, substitutor, isCallContext, context.reporter);
    }

    return type;
  }

  /**
   * True when the expression's direct parent is a call expression or a tagged template, the two
   * forms for which call inference is attempted.
   */
  private static boolean isCallContext(@NotNull JSExpression methodExpression) {
    final PsiElement parent = methodExpression.getParent();
    return (parent instanceof JSCallExpression || parent instanceof ES6TaggedTemplateExpression);
  }

  /**
   * Lazy counterpart of evaluateGenerics: the returned function may be applied to many types, and
   * the qualifier remapper and the substitutor are each built at most once, on the first type that
   * needs them, then reused. Unlike evaluateGenerics there is no fallback for a null resolved
   * element.
   */
  @Override
  @NotNull
  public final JSGenericTypeEvaluationFunction getEvaluationFunction(@Nullable JSExpression methodExpression,
                                                                     @Nullable PsiElement resolvedFunctionOrField,
                                                                     @NotNull GenericEvaluationContext context) {
    // Without a method expression there is no site to take generics from, so types pass through
    // unchanged.
    if (methodExpression == null) return JSGenericTypeEvaluationFunction.SELF;
    final NotNullLazyValue<Function.Mono<JSType>> qualifierGenericTypeEvaluator =
      NotNullLazyValue.createValue(() -> getJSQualifierGenericsRemapper(methodExpression));
    final boolean isCallContext = isCallContext(methodExpression);
    final NotNullLazyValue<JSTypeSubstitutor> substitutor =
      NotNullLazyValue.createValue(() -> getAllGenericTypeSubstitutor(methodExpression, resolvedFunctionOrField,
                                                                      resolvedFunctionOrField, isCallContext, context));
    return type -> {
      // Types that cannot hold generics skip even the remapper, so a function applied only to such
      // types never forces either lazy value.
      if (!canHaveGenericParameters(type)) {
        return type;
      }
      type = qualifierGenericTypeEvaluator.getValue().fun(type);

      if (!checkNeedGenericsApplying(type)) return type;

      return JSTypeUtils.applyGenericArguments(type, substitutor.getValue(), isCallContext, context.reporter);
    };
  }

  /**
   * Builds the substitutor for a site in a fixed order: qualifier entries, then explicit type
   * arguments on the enclosing call, then super constructor entries, each combined into explicit.
   * Inference over call arguments runs last so it can skip every id already fixed explicitly.
   */
  @NotNull
  private JSTypeSubstitutor getAllGenericTypeSubstitutor(@NotNull JSExpression methodExpression,
                                                         @Nullable PsiElement resolvedFunctionOrField,
                                                         @Nullable PsiElement resolvedContext,
                                                         boolean isCall,
                                                         @NotNull GenericEvaluationContext context) {
    JSTypeSubstitutor explicit = JSTypeSubstitutor.EMPTY;
    // Narrows the resolved element to the function item calculated for it at this expression; when
    // none can be calculated it stays as given.
    resolvedFunctionOrField = getResolvedFunction(methodExpression, resolvedFunctionOrField);

    if (methodExpression instanceof JSReferenceExpression) {
      JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
      if (qualifier != null) {
        // Only a qualified reference such as a.b has a qualifier type to draw this-type and class
        // arguments from.
        explicit = getQualifierTypeSubstitutor(qualifier, methodExpression, resolvedContext, resolvedFunctionOrField);
      }
    }

    PsiElement callExpression = methodExpression.getParent();
    // The parent need not be a call; getCallExplicitTypeSubstitutor reads whatever type arguments
    // are nested in it, and an empty set of written arguments adds nothing for the function's own
    // parameters.
    explicit= explicit.combine(getCallExplicitTypeSubstitutor(resolvedFunctionOrField, callExpression, JSTypeSubstitutor.EMPTY));
    explicit= explicit.combine(getSuperExpressionTypeSubstitutor(methodExpression, resolvedFunctionOrField));

    if (resolvedFunctionOrField != null && isCall) {
      // explicit is passed so that inference skips every key it already holds.
      JSTypeSubstitutor call = getInferredCallLikeTypeSubstitutor(methodExpression, resolvedFunctionOrField, context, explicit);

      if (!call.isEmpty()) {
        // Inferred entries are combined with the explicit ones through applyGenericArguments, and
        // explicit is then merged in again so its own entries are part of the returned substitutor
        // too.
        JSTypeSubstitutor application = JSTypeSubstitutor.combineWithApplying(explicit, call, JSTypeUtils::applyGenericArguments);
        application = application.combine(explicit);
        return application;
      }
    }

    // Reached for non-calls, when nothing resolved, or when inference found nothing.
    return explicit;
  }

  /**
   * Qualifier-only evaluation: no explicit call arguments and no inference, and the type's own
   * source element serves as context for the lookup, with no resolved member.
   */
  @Override
  @NotNull
  public JSType evaluateGenericsFromQualifier(@NotNull JSType type, @NotNull JSExpression qualifier, @NotNull JSExpression methodExpression) {
    Function.Mono<JSType> mapper = getJSQualifierGenericsRemapper(methodExpression);
    JSTypeSubstitutor substitutor = getQualifierTypeSubstitutor(qualifier, methodExpression, type.getSourceElement(), null);
    JSType result = JSTypeUtils.applyGenericArguments(mapper.fun(type), substitutor);
    return result;
  }

  /**
   * Decides whether a substitutor is worth building. Types containing a generic parameter or a
   * polymorphic this type need one; otherwise a resolvable type needs one only when its resolved
   * info is local, and any other type is treated as needing one. Example: a named type with no
   * generic parts that resolves to a non-local declaration returns false.
   */
  private static boolean checkNeedGenericsApplying(@Nullable final JSType startType) {
    if (!canHaveGenericParameters(startType)) return false;
    boolean hasThisOrGenericType = JSTypeUtils.hasTypes(startType, JSGenericParameterImpl.class, TypeScriptGenericThisTypeImpl.class);
    if (!hasThisOrGenericType) {
      if (startType instanceof JSResolvableType) {
        JSResolvableType jsType = (JSResolvableType)startType;
        JSResolvedTypeInfo resolvedType = jsType.resolveType();
        if (!resolvedType.isLocal()) return false;
      }
      else return true;
    }

    return true;
  }

  /**
   * Evaluates the qualifier expression's type at the QUALIFIER place and delegates; the public
   * overload takes the member before the context, so the last two arguments change places in the
   * call below.
   */
  @NotNull
  private JSTypeSubstitutor getQualifierTypeSubstitutor(@NotNull JSExpression qualifier,
                                                        @NotNull JSExpression methodExpression,
                                                        @Nullable PsiElement resolvedContext,
                                                        @Nullable PsiElement resolvedFunctionOrField) {
    JSType qualifierType = JSResolveUtil.getElementJSType(qualifier, JSEvaluateContext.JSEvaluationPlace.QUALIFIER);
    if (qualifierType == null) {
      return JSTypeSubstitutor.EMPTY;
    }
    return getQualifierTypeSubstitutor(qualifierType, methodExpression, resolvedFunctionOrField, resolvedContext);
  }

  /**
   * Collects entries implied by the qualifier's type: class and outer generic arguments, entries
   * from an explicit this parameter of the member, and the polymorphic this type bound to the
   * qualifier type itself.
   */
  @NotNull
  public JSTypeSubstitutor getQualifierTypeSubstitutor(@Nullable JSType qualifierType,
                                                       @NotNull PsiElement methodExpression,
                                                       @Nullable PsiElement resolvedFunctionOrField,
                                                       @Nullable PsiElement resolvedContext) {
    if (qualifierType == null) {
      return JSTypeSubstitutor.EMPTY;
    }
    // An invalid or missing context element falls back to the member, then to the method
    // expression, so the lookups always get a non-null element to resolve from.
    resolvedContext = resolvedContext != null && resolvedContext.isValid() ? resolvedContext
                                                                           : ObjectUtils.coalesce(resolvedFunctionOrField, methodExpression);

    // Expanded once and shared by both lookups below; the this-parameter lookup receives it
    // through a supplier.
    final JSType expanded = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(qualifierType);

    final JSTypeSubstitutor result = new JSTypeSubstitutor();

    result.putAll(getTypeSubstitutorForQualifierType(expanded, resolvedContext, methodExpression));
    result.putAll(getTypeSubstitutorForExplicitThisParameterType(() -> expanded, resolvedFunctionOrField));

    // The this-type entry uses the unexpanded qualifier type and is put last. Record types qualify
    // only when they come from a class expression, so other record types do not bind this.
    if (qualifierType.isTypeScript() &&
        (!(qualifierType instanceof JSRecordType) || isApplicableRecordTypeForThis((JSRecordType)qualifierType))) {
      result.put(TypeScriptGenericThisTypeImpl.createThisTypeGenericId(qualifierType), qualifierType);
    }

    return result;
  }

  /**
   * Accepts only simple record types whose source element is a class expression; every other
   * record type gives false.
   */
  private static boolean isApplicableRecordTypeForThis(@NotNull JSRecordType recordType) {
    if (!(recordType instanceof JSSimpleRecordTypeImpl)) return false;

    // only record types coming from a class expression
    PsiElement sourceElement = recordType.getSource().getSourceElement();
    return sourceElement instanceof JSClassExpression;
  }

  /**
   * Reports whether calling the function with these argument types produces a generic error.
   * Inference is limited to generic parameters owned by this function, the inferred candidates are
   * intersected, and each of the function's own generic parameters is then applied against the
   * resulting substitutor; any error reported along the way makes the answer true.
   */
  public boolean hasGenericsCompatibilityErrors(@NotNull final List<JSType> parameterTypes,
                                                final @NotNull List<JSType> arguments,
                                                @NotNull final TypeScriptFunction context) {
    final TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(context);
    // A function with no type parameters has nothing to infer or check.
    if (parameters.length == 0) {
      return false;
    }

    // The arguments are already evaluated, so each is wrapped in a supplier that just returns it,
    // matching the form the inference call takes.
    List<Supplier<JSType>> argumentProviders = arguments.stream().map(el -> (Supplier<JSType>)(() -> el)).collect(Collectors.toList());
    Set<JSTypeSubstitutor.JSTypeGenericId> ids = StreamEx.of(parameters)
      .map(el -> TypeScriptTypeParser.getTypeParameterId(el))
      .toSet();

    // Only generic parameters whose id belongs to this function count; generics of an enclosing
    // class or other declarations that appear in the parameter types are left alone.
    Condition<JSType> condition = type ->
      type instanceof JSGenericParameterImpl && ids.contains(((JSGenericParameterImpl)type).getGenericId());
    final MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> genericArguments =
      inferGenericArgumentsFromCall(parameterTypes, argumentProviders, -1, context, condition);

    // No argument supplied a value for any of the function's parameters, so no conflict is
    // possible.
    if (genericArguments.isEmpty()) return false;

    // The anonymous reporter cannot assign a local variable, so it sets a Ref instead; the flag is
    // read after each step that may report.
    final Ref<Boolean> hasErrors = Ref.create(false);
    final GenericErrorReporter reporter = new GenericErrorReporter() {
      @Override
      public void error(@NotNull String parameter) {
        hasErrors.set(true);
      }
    };

    // An error while intersecting several candidates for one parameter ends the check before the
    // per-parameter pass.
    final JSTypeSubstitutor substitutor = intersectGenerics(genericArguments, context, reporter);

    if (hasErrors.get()) return true;

    List<JSType> functionGenerics = buildGenericParameters(parameters);

    if (functionGenerics.isEmpty()) return false;

    // Each of the function's generic parameters, built with its constraint and default, is applied
    // against the inferred substitutor in call mode with the reporter; the loop stops at the first
    // reported error.
    for (JSType generic : functionGenerics) {
      JSTypeUtils.applyGenericArguments(generic, substitutor, true, reporter);
      if (hasErrors.get()) break;
    }
    return hasErrors.get();
  }

  /**
   * Derives entries from the qualifier type itself. Decorations are unwrapped, intersections are
   * split and merged, outer generic arguments are copied, this types are substituted, and record
   * types are compared with their declared shape. Finally, when the member lives inside a class,
   * the qualifier's arguments are carried through each qualifier class's hierarchy down to that
   * class.
   */
  @NotNull
  private JSTypeSubstitutor getTypeSubstitutorForQualifierType(@NotNull JSType qualifierType,
                                                               @Nullable PsiElement sourceElement,
                                                               @Nullable PsiElement place) {
    // The member's source element is the preferred context for comparing record shapes; the place
    // is used only when it is missing.
    final PsiElement context = ObjectUtils.coalesce(sourceElement, place);
    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    qualifierType = JSTypeUtils.unwrapDecorations(qualifierType);

    if (qualifierType instanceof JSIntersectionType) {
      // Each part of an intersection is handled as a qualifier on its own, and the entries are
      // merged in order, so a later part's entry for an id is put after an earlier part's.
      for (JSType typeToProcess : ((JSIntersectionType)qualifierType).getTypes()) {
        JSTypeSubstitutor candidate = getTypeSubstitutorForQualifierType(typeToProcess, sourceElement, place);
        substitutor.putAll(candidate);
      }
      return substitutor;
    }
    // Outer arguments are kept and processing continues with the wrapped type, so both contribute
    // entries.
    if (qualifierType instanceof JSTypeWithOuterGenerics) {
      JSTypeSubstitutor outerArguments = ((JSTypeWithOuterGenerics)qualifierType).getOuterArguments();
      if (!outerArguments.isEmpty()) {
        substitutor.putAll(outerArguments);
      }
      qualifierType = ((JSTypeWithOuterGenerics)qualifierType).getType();
    }
    if (qualifierType instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)qualifierType;
      // A generic type whose base is the polymorphic this type is rebuilt on the substituted base,
      // keeping its source and arguments.
      if (genericType.getType() instanceof TypeScriptGenericThisTypeImpl) {
        qualifierType = new JSGenericTypeImpl(genericType.getSource(), genericType.getType().substitute(), genericType.getArguments());
      }
    }
    else if (qualifierType instanceof JSRecordType) {
      // The declared shape is rebuilt from the record's source: a TypeScript object type, a class,
      // or an object literal in TypeScript; any other source leaves objectType null and adds
      // nothing here.
      PsiElement qualifierSource = qualifierType.getSource().getSourceElement();
      JSType objectType = null;
      if (qualifierSource instanceof TypeScriptObjectType) {
        objectType = TypeScriptTypeParser.buildTypeFromTypeScript((TypeScriptObjectType)qualifierSource);
      }
      else if (qualifierSource instanceof JSClass) {
        objectType = TypeScriptTypeParser.buildTypeFromClass((JSClass)qualifierSource, false);
      }
      else if (qualifierSource instanceof JSObjectLiteralExpression && DialectDetector.isTypeScript(qualifierSource)) {
        objectType = JSResolveUtil.getExpressionJSType((JSObjectLiteralExpression)qualifierSource);
      }

      if (objectType != null) {
        // A shape equivalent to the declared one carries no generic values, so the entries
        // collected so far are returned without the class lookup below.
        if (objectType.isEquivalentTo(qualifierType, null, false)) {
          return substitutor;
        }
        // Otherwise the declared shape, which still holds generic parameters, is matched against
        // the actual type to find and intersect their values.
        substitutor.putAll(findAndIntersectGenericsTypeValues(qualifierType, objectType, context));
      }
    }
    else if (qualifierType instanceof TypeScriptGenericThisTypeImpl) {
      qualifierType = ((TypeScriptGenericThisTypeImpl)qualifierType).substitute();
    }

    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(qualifierType);

    // A generic parameter with no arguments of its own is replaced by its constraint, so a
    // qualifier typed as T extends Box<string> continues as Box<string>.
    if (arguments == null && qualifierType instanceof TypeScriptGenericParameterImpl) {
      final JSType constraintType = ((TypeScriptGenericParameterImpl)qualifierType).getConstraintType();
      if (constraintType != null) {
        qualifierType = constraintType;
        arguments = JSTypeUtils.getGenericTypeArguments(qualifierType);
      }
    }

    // The class lookup runs only for a known source element and either a type with arguments whose
    // qualified name is known, or any JSTypeImpl.
    if (sourceElement != null &&
        ((arguments != null && JSTypeUtils.getQualifiedNameMatchingType(qualifierType, false) != null) ||
         qualifierType instanceof JSTypeImpl)) {

      // The class enclosing the member is the target whose type parameters must be filled; a
      // member outside any class gets no entries from this step.
      JSClass parentClass = PsiTreeUtil.getContextOfType(sourceElement, JSClass.class);

      if (parentClass != null) {
        Collection<JSClass> qualifierClasses = getQualifierClasses(qualifierType, place);

        for (JSClass qualifierClass : qualifierClasses) {
          // Written arguments win; with none, an instance-context type falls back to one value per
          // type parameter of the qualifier class. Example: Box<number> uses [number], while bare
          // Box for class Box<T = string> uses what getTypeParameterDefaultType gives for T.
          List<JSType> argumentsList = arguments == null || arguments.isEmpty()
                                       ? getArgumentsListForQualifierType(qualifierType, qualifierClass) : arguments;
          // The substitutor is threaded through each qualifier class, so entries from earlier
          // classes are kept when a later one reaches the member's class.
          substitutor = processClassWithGenericArguments(qualifierClass, argumentsList, parentClass, substitutor);
        }
      }
    }
    return substitutor;
  }

  /**
   * Returns an empty list unless the qualifier is an instance-context JSTypeImpl and the class
   * declares at least one type parameter.
   */
  @NotNull
  private static List<JSType> getArgumentsListForQualifierType(@NotNull JSType qualifierType, @NotNull JSClass qualifierClass) {
    if (isInstanceJSTypeImpl(qualifierType)) {
      TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(qualifierClass);
      if (parameters.length > 0) {
        return Arrays.stream(parameters)
          .map(JSGenericTypesEvaluatorBase::getTypeParameterDefaultType).collect(Collectors.toList());
      }
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Separates an instance type from the same name in any other context, UNKNOWN included.
   */
  private static boolean isInstanceJSTypeImpl(@NotNull JSType qualifierType) {
    return qualifierType instanceof JSTypeImpl &&
           ((JSTypeImpl)qualifierType).getTypeContext().toJSContext() == JSContext.INSTANCE;
  }

  /**
   * @param startClass                start class for search
   * @param typeArgumentsList         list of generic arguments which will be assigned to type parameters of startClass
   * @param expectedGenericOwnerClass required class to search for generics parameters
   * @param appliedGenerics           type to update its generic arguments
   */

  @NotNull
  public static JSType processClassWithGenericArguments(@Nullable final JSClass startClass,
                                                        @NotNull List<? extends JSType> typeArgumentsList,
                                                        @Nullable final JSClass expectedGenericOwnerClass,
                                                        @NotNull final JSType appliedGenerics) {
    // Builds the substitutor from no initial entries and applies it to appliedGenerics; when the
    // owner class is not reached the substitutor stays empty.
    JSTypeSubstitutor substitutor = processClassWithGenericArguments(startClass, typeArgumentsList, expectedGenericOwnerClass,
                                                                     JSTypeSubstitutor.EMPTY);
    return JSTypeUtils.applyGenericArguments(appliedGenerics, substitutor);
  }

  /**
   * Carries typeArgumentsList from startClass up its hierarchy to expectedGenericOwnerClass and
   * returns the substitutor in force there, merged with substitutor. startClass's own type
   * parameters are first mapped from typeArgumentsList by position, and a filter built on
   * JSInheritanceUtil.isParentClass limits which superclasses are followed. If the owner is not a
   * type parameter list owner, startClass is null, or the owner is never matched, substitutor is
   * returned unchanged.
   */
  @NotNull
  public static JSTypeSubstitutor processClassWithGenericArguments(@Nullable final JSClass startClass,
                                                                   @NotNull final List<? extends JSType> typeArgumentsList,
                                                                   @Nullable final JSClass expectedGenericOwnerClass,
                                                                   @NotNull final JSTypeSubstitutor substitutor) {
    if (expectedGenericOwnerClass instanceof TypeScriptTypeParameterListOwner && startClass != null) {
      JSTypeSubstitutor typeArguments = startClass instanceof TypeScriptTypeParameterListOwner ?
                                        getSubstitutorForTypeArguments(((TypeScriptTypeParameterListOwner)startClass), typeArgumentsList)
                                                                                               : JSTypeSubstitutor.EMPTY;
      final Ref<JSTypeSubstitutor> ref = Ref.create(substitutor);

      JSClassUtils.processClassesInHierarchy(
        startClass, true, new TypeScriptUtil.JSClassHierarchyProcessor() {
        @Override
        public boolean process(@NotNull JSClass<?> contextClass,
                               @NotNull JSTypeSubstitutor typeSubstitutor,
                               boolean fromImplements) {
          // Matching the owner ends the walk; the caller's entries are added on top of the
          // substitutor the walk supplies for that class.
          if (contextClass.isEquivalentTo(expectedGenericOwnerClass)) {
            if (!substitutor.isEmpty()) {
              // Copied first so the substitutor supplied by the walk is not modified.
              typeSubstitutor = new JSTypeSubstitutor(typeSubstitutor);
              typeSubstitutor.putAll(substitutor);
            }
            ref.set(typeSubstitutor);
            // Returning false stops the walk at the first match; returning true keeps it going.
            return false;
          }
          return true;
        }
      }, superClass -> JSInheritanceUtil.isParentClass(((JSClass)superClass), expectedGenericOwnerClass, false), typeArguments);

      return ref.get();
    }
    return substitutor;
  }

  /**
   * One type per declaration, in order; when typeArguments is given it is applied to each built
   * type.
   */
  @NotNull
  public static List<JSType> getTypeArgumentsForDeclarations(@NotNull JSTypeDeclaration[] declarations,
                                                             @Nullable JSTypeSubstitutor typeArguments) {
    List<JSType> arguments = ContainerUtil.newSmartList();
    for (JSTypeDeclaration declaration : declarations) {
      JSType expandedType = TypeScriptTypeParser.buildTypeFromTypeScript(declaration);
      if (typeArguments != null) {
        expandedType = JSTypeUtils.applyGenericArguments(expandedType, typeArguments);
      }
      arguments.add(expandedType);
    }
    return arguments;
  }

  /**
   * Null, rather than an empty substitutor, tells the caller that genericType has no generic
   * arguments at all.
   */
  @Nullable
  public static JSTypeSubstitutor getSubstitutorForTypeArguments(@Nullable TypeScriptTypeParameterListOwner typeParameterListOwner,
                                                                 @Nullable JSType genericType) {
    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
    return arguments == null ? null : getSubstitutorForTypeArguments(typeParameterListOwner, arguments);
  }

  @NotNull
  public static JSTypeSubstitutor getSubstitutorForTypeArguments(@Nullable TypeScriptTypeParameterListOwner typeParameterListOwner,
                                                                 @NotNull final List<? extends JSType> typeArgumentsList) {
    // A missing owner yields no entries, as does a missing parameter list in the next overload.
    if (typeParameterListOwner == null) {
      return JSTypeSubstitutor.EMPTY;
    }
    return getSubstitutorForTypeArguments(typeParameterListOwner.getTypeParameterList(), typeArgumentsList);
  }

  @NotNull
  public static JSTypeSubstitutor getSubstitutorForTypeArguments(@Nullable TypeScriptTypeParameterList typeParameterList,
                                                                 @NotNull final List<? extends JSType> typeArgumentsList) {
    if (typeArgumentsList.isEmpty() || typeParameterList == null) {
      return JSTypeSubstitutor.EMPTY;
    }

    final TypeScriptTypeParameter[] parameters = typeParameterList.getTypeParameters();
    return getSubstitutorForTypeArguments(parameters, typeArgumentsList);
  }

  /**
   * Pairs parameters with arguments by position. Missing trailing arguments take the parameter's
   * default, extra arguments are ignored, and a named substitutor argument goes to the parameter
   * with its name instead of its position. Example: for <K, V = string> and [number], K maps to
   * number and V to the default of V.
   */
  @NotNull
  public static JSTypeSubstitutor getSubstitutorForTypeArguments(@NotNull final TypeScriptTypeParameter[] parameters,
                                                                 @NotNull final List<? extends JSType> typeArgumentsList) {
    // With no arguments at all, defaults are not filled in either; the result is simply empty.
    if (typeArgumentsList.size() == 0 || parameters.length == 0){
      return JSTypeSubstitutor.EMPTY;
    }
    final JSTypeSubstitutor genericArguments = new JSTypeSubstitutor();
    for (int i = 0; i < parameters.length; i++) {
      final TypeScriptTypeParameter parameter = parameters[i];
      JSType type = null;
      if (typeArgumentsList.size() > i) {
        type = typeArgumentsList.get(i);
      }

      // When the argument at this position is a named substitutor, this iteration adds nothing for
      // parameter i unless the name happens to match it.
      if (!addFromNamedSubstitutor(parameters, genericArguments, type)) {
        if (type == null) {
          type = getTypeParameterDefaultType(parameter);
        }

        final String name = parameter.getName();

        // Parameters without a name get no entry.
        if (name != null) {
          final JSTypeSubstitutor.JSTypeGenericId id = TypeScriptTypeParser.getTypeParameterId(parameter);
          genericArguments.put(id, type);
        }
      }
    }
    return genericArguments;
  }

  /**
   * Chooses how call-site generics are inferred. When the context disables inference, only
   * parameter defaults are used; otherwise the arguments of a call, or the template of a tagged
   * template, are inferred, skipping explicitly fixed ids and the context's paramToSkip.
   */
  @NotNull
  private JSTypeSubstitutor getInferredCallLikeTypeSubstitutor(@NotNull JSExpression methodExpression,
                                                               @NotNull PsiElement resolvedFunction,
                                                               @NotNull GenericEvaluationContext context,
                                                               @NotNull JSTypeSubstitutor explicitSubstitutor) {
    if (!context.inferCallGenerics) return getSubstitutorForDefaultParameters(resolvedFunction);

    final PsiElement parent = methodExpression.getParent();
    if (parent instanceof JSCallExpression) {
      return inferGenericTypesForCall(resolvedFunction, (JSCallExpression)parent, context.reporter, explicitSubstitutor.keys(), context.paramToSkip);
    }
    else if (parent instanceof ES6TaggedTemplateExpression) {
      ES6TaggedTemplateExpression taggedTemplate = (ES6TaggedTemplateExpression)parent;
      return inferGenericTypesForTaggedTemplateCall(resolvedFunction, taggedTemplate, context.reporter, explicitSubstitutor.keys(),
                                                    context.paramToSkip);
    }
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * Prefers the function item calculated for the resolved element at this expression; when none is
   * found the element itself is kept.
   */
  @Nullable
  private static PsiElement getResolvedFunction(@Nullable JSExpression methodExpression, @Nullable PsiElement resolvedFunction) {
    if (resolvedFunction != null) {
      JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolvedFunction, methodExpression, false);
      if (functionItem != null) resolvedFunction = functionItem;
    }
    return resolvedFunction;
  }

  /**
   * Handles super(...) inside a TypeScript class with an extends clause. When the resolved
   * constructor is among the class's indirect super constructors, the type arguments written on
   * the first extends expression map to that constructor's type parameters. Otherwise the class
   * hierarchy walk fills the parameters of the class that declares the constructor.
   */
  private static JSTypeSubstitutor getSuperExpressionTypeSubstitutor(@NotNull JSExpression methodExpression,
                                                                @Nullable PsiElement resolvedFunction) {
    if (!isConstructorSuperCall(resolvedFunction, methodExpression)) {
      return JSTypeSubstitutor.EMPTY;
    }

    TypeScriptClass tsClass = PsiTreeUtil.getStubOrPsiParentOfType(methodExpression, TypeScriptClass.class);

    if (tsClass != null && (resolvedFunction instanceof TypeScriptFunction)) {
      final JSReferenceList list = tsClass.getExtendsList();
      if (list != null) {
        if (tsClass.getIndirectSuperConstructors().contains(resolvedFunction)) {
          // Only the first extends expression is read, and its type arguments are taken from its
          // parent element. Example: class A extends B<number> gives [number]; with no expression
          // the list is empty, which maps to no entries.
          final JSExpression element = ArrayUtil.getFirstElement(list.getExpressions());
          List<JSType> typesForGenerics = element != null
                                          ? getTypeArgumentsForDeclarations(
                                            TypeScriptPsiUtil.getNestedTypeArguments(element.getParent()), null)
                                          : ContainerUtil.emptyList();
          final TypeScriptFunction tsFunction = (TypeScriptFunction)resolvedFunction;
          return getSubstitutorForTypeArguments(tsFunction, typesForGenerics);
        }
        else {
          final JSClass parentClass = PsiTreeUtil.getStubOrPsiParentOfType(resolvedFunction, JSClass.class);
          // No start arguments are passed, so values come only from what the hierarchy walk
          // supplies for the constructor's class.
          return processClassWithGenericArguments(tsClass, ContainerUtil.emptyList(), parentClass, JSTypeSubstitutor.EMPTY);
        }
      }
    }
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * Substitutor for a member reached at place. A proxy element is first replaced by its explicit
   * element. Unless place is an expression and the member a qualified named element, only
   * additionalSubstitutor, or EMPTY, is returned. Otherwise the additional entries are put first
   * and the site substitutor, built with DEFAULT_CONTEXT, is put after them.
   */
  @NotNull
  public JSTypeSubstitutor getTypeSubstitutorForMember(@Nullable PsiElement member, @Nullable PsiElement place,
                                                       @Nullable JSTypeSubstitutor additionalSubstitutor) {
    if (member instanceof TypeScriptProxyImplicitElement) {
      member = ((TypeScriptProxyImplicitElement)member).getExplicitElement();
    }
    if (!(place instanceof JSExpression) || !(member instanceof JSQualifiedNamedElement)) {
      return additionalSubstitutor == null ? JSTypeSubstitutor.EMPTY : additionalSubstitutor;
    }

    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    if (additionalSubstitutor != null) {
      substitutor.putAll(additionalSubstitutor);
    }
    final boolean isCallContext = TypeScriptGenericTypesEvaluator.isCallContext((JSExpression)place);
    substitutor.putAll(
      getInstance().getAllGenericTypeSubstitutor((JSExpression)place, member, member, isCallContext, DEFAULT_CONTEXT));
    return substitutor;
  }

  /**
   * Entry point for TypeScript members at a reference. When the reference is the callee of a call,
   * the first signature from TypeScriptSignatureChooser supplies both the function item and its
   * substitutor; otherwise the member itself is used with no extra entries. Non-TypeScript members
   * and other places get EMPTY.
   */
  @NotNull
  public JSTypeSubstitutor getTypeSubstitutorForMember(@Nullable JSElement member, @NotNull PsiElement place) {
    if (member != null && DialectDetector.isTypeScript(member) && place instanceof JSReferenceExpression) {
      JSReferenceExpression referenceExpression = (JSReferenceExpression)place;
      if (referenceExpression.getParent() instanceof JSCallExpression) {
        List<JSFunctionWithSubstitutor> elements = TypeScriptSignatureChooser.resolveConstructorOrCallSignature(referenceExpression);
        // Only the first chosen signature is used; with none, control falls through to the
        // member-based lookup.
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
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * True only for super used directly as a callee whose resolved target is a constructor;
   * super.method() does not count, because there the callee is a reference, not the super
   * expression.
   */
  private static boolean isConstructorSuperCall(@Nullable final PsiElement resolveResult,
                                                @Nullable final PsiElement callExpression) {
    if (callExpression instanceof JSSuperExpression && callExpression.getParent() instanceof JSCallExpression &&
        resolveResult instanceof JSFunction) {
      JSFunction function = (JSFunction)resolveResult;
      return function.isConstructor();
    }
    return false;
  }

  /**
   * Type of an argument for parameter matching. Contextual mode asks the contextual type
   * evaluator; otherwise the expression is evaluated at the PARAMETER_TYPE place under the
   * evaluation guard.
   */
  @Nullable
  public static JSType getParameterExpressionType(@NotNull JSExpression expression, boolean contextual) {
    if (contextual) {
      return getParameterExpressionType(TypeScriptContextualTypeEvaluator.getContextualType(expression));
    }
    // The guarded callback reports its result through a holder; if it never runs, the holder stays
    // null and null is returned.
    final Ref<JSTypeEvaluationResult> exprTypeRef = Ref.create(null);

    JSTypeEvaluator.processWithEvaluationGuard(expression, JSEvaluateContext.JSEvaluationPlace.PARAMETER_TYPE,
                                               e -> exprTypeRef.set(JSTypeEvaluator.getExpressionType(e)));

    return getParameterExpressionType(exprTypeRef.get());
  }

  /**
   * Reduces an evaluation result to one type. Zero or one result element gives the valuable part
   * of the overall type. With several elements, their valuable types are collected: a single
   * survivor is returned alone, and more are joined into a composite type.
   */
  @Nullable
  public static JSType getParameterExpressionType(@Nullable JSTypeEvaluationResult result) {
    if (result == null) return null;

    List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
    if (results.size() <= 1) {
      return JSTypeUtils.getValuableType(result.getType());
    }

    List<JSType> types = ContainerUtil.newArrayList();
    JSTypeSource source = null;
    for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
      JSType type = JSTypeUtils.getValuableType(element.getType());
      if (type != null) {
        types.add(type);
        final JSTypeSource typeSource = type.getSource();
        // The first type's source is kept and copied with strict set only while every source so
        // far is strict, so one non-strict type makes the combined source non-strict.
        source = source == null ? typeSource : JSTypeSourceFactory.copyTypeSource(source, source.isStrict() && typeSource.isStrict());
      }
    }

    if (types.size() <= 1) {
      return ContainerUtil.getFirstItem(types);
    }

    return new JSCompositeTypeImpl(source == null ? JSTypeSource.EMPTY_TS : source, types);
  }

  /**
   * Fills genericArguments from type arguments written in source, pairing them by position.
   * Nothing is added when either array is empty, so defaults are filled only when at least one
   * argument is written. Example: f<number>() against <T, U = string> gives T as number and U its
   * default.
   */
  public static void fillExplicitGenericArguments(@NotNull TypeScriptTypeParameter[] typeParameters,
                                                  @NotNull JSTypeDeclaration[] typeArguments,
                                                  @NotNull JSTypeSubstitutor genericArguments) {
    if (typeParameters.length == 0) {
      return;
    }

    if (typeArguments.length == 0) {
      return;
    }

    for (int i = 0; i < typeParameters.length; i++) {
      final TypeScriptTypeParameter parameter = typeParameters[i];
      // Positions past the last written argument get null here, and then the default below.
      final JSTypeDeclaration typeArgument = typeArguments.length > i ? typeArguments[i] : null;
      JSType type = typeArgument != null ? TypeScriptTypeParser.buildTypeFromTypeScript(typeArgument) : null;

      if (!addFromNamedSubstitutor(typeParameters, genericArguments, type)) {
        if (type == null) {
          type = getTypeParameterDefaultType(parameter);
        }
        genericArguments.put(TypeScriptTypeParser.getTypeParameterId(parameter), type);
      }
    }
  }

  /**
   * Places a named substitutor argument by name rather than by position. It returns true for every
   * such type, even when no parameter has that name and nothing is put; false tells the caller to
   * handle the type by position.
   */
  private static boolean addFromNamedSubstitutor(@NotNull TypeScriptTypeParameter[] typeParameters,
                                                 @NotNull JSTypeSubstitutor genericArguments,
                                                 JSType type) {
    if (!(type instanceof JSNamedTypeSubstitutorType)) return false;

    // type is substitution param
    String genericName = ((JSNamedTypeSubstitutorType)type).getGenericName();
    // Only the first parameter with that name is used.
    Optional<TypeScriptTypeParameter> first = Arrays.stream(typeParameters).filter(p -> genericName.equals(p.getName())).findFirst();
    first.ifPresent(parameter -> genericArguments.put(
      TypeScriptTypeParser.getTypeParameterId(parameter),
      ((JSNamedTypeSubstitutorType)type).getRealType()));

    return true;
  }

  /**
   * Explicit type arguments at a call site. The resolved function's own parameters are filled from
   * type arguments nested in the call; if the function sits in a TypeScript class with type
   * parameters, those are filled from the new expression's type arguments, as in new
   * Box<string>(). genericArguments is copied into a fresh substitutor, not modified.
   */
  @NotNull
  public static JSTypeSubstitutor getCallExplicitTypeSubstitutor(final PsiElement resolveResult,
                                                                 final PsiElement callExpression,
                                                                 @Nullable final JSTypeSubstitutor genericArguments) {
    if (!(resolveResult instanceof TypeScriptTypeParameterListOwner)) {
      // A target without its own type parameter list gets just a copy of genericArguments and
      // skips the class lookup too.
      return genericArguments == null ? JSTypeSubstitutor.EMPTY : new JSTypeSubstitutor(genericArguments);
    }

    final JSTypeSubstitutor substitutor = genericArguments == null ? new JSTypeSubstitutor() : new JSTypeSubstitutor(genericArguments);
    final TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)resolveResult).getTypeParameterList();
    if (typeParameterList != null) {
      final TypeScriptTypeParameter[] typeParameters = typeParameterList.getTypeParameters();
      final JSTypeDeclaration[] typeArguments = TypeScriptPsiUtil.getNestedTypeArguments(callExpression);
      fillExplicitGenericArguments(typeParameters, typeArguments, substitutor);
    }

    final JSClass clazz = PsiTreeUtil.getStubOrPsiParentOfType(resolveResult, JSClass.class);

    if (clazz instanceof TypeScriptTypeParameterListOwner) {
      final TypeScriptTypeParameter[] typeParameters = TypeScriptPsiUtil.getTypeParametersForOwner(clazz);
      if (typeParameters.length > 0) {
        final JSTypeDeclaration[] typeArguments = TypeScriptPsiUtil.getNewExpressionTypeArguments(callExpression);
        fillExplicitGenericArguments(typeParameters, typeArguments, substitutor);
      }
    }

    return substitutor;
  }

  /**
   * Argument types used to check a call against signatures, one per argument and in order. The
   * dialect of the first argument decides for all of them. In TypeScript outside contextual mode,
   * implicit types are replaced with any; otherwise the evaluated type is used, or any when
   * evaluation gave nothing.
   */
  @NotNull
  public static List<JSType> getArgumentTypesForSignatureChecking(@NotNull JSExpression[] arguments, boolean contextual) {
    if (arguments.length == 0){
      return ContainerUtil.emptyList();
    }

    final DialectOptionHolder holder = DialectDetector.dialectOfElement(ArrayUtil.getFirstElement(arguments));
    final boolean isTypeScript = holder != null && holder.isTypeScript;

    List<JSType> chosenArguments = ContainerUtil.newSmartList();
    for (JSExpression argument : arguments){
      JSType expressionType = getParameterExpressionType(argument, contextual);
      chosenArguments.add(isTypeScript && !contextual ? getExplicitTypeOrAny(argument, expressionType) :
                          expressionType != null ? expressionType
                                                 : JSAnyType.get(argument, false));
    }
    return chosenArguments;
  }

  /**
   * Marks open declared non contextual parameter types as any
   */
  @NotNull
  public static JSType getExplicitTypeOrAnyIfTypeScript(@Nullable PsiElement expression, @Nullable JSType type) {
    // A missing type becomes any; an existing type is rewritten only when the expression is valid
    // and in TypeScript.
    if (type == null) {
      @SuppressWarnings("ConstantConditions") JSAnyType anyType = JSAnyType.get(expression, false);
      return anyType;
    }

    if (expression == null || !expression.isValid()) {
      return type;
    }

    DialectOptionHolder holder = DialectDetector.dialectOfElement(expression);
    if (holder == null || !holder.isTypeScript) {
      return type;
    }

    JSType explicitTypeOrAny = getExplicitTypeOrAny(expression, type);
    return explicitTypeOrAny;
  }

  /** Marks open declared non contextual parameter types as any */
  @NotNull
  public static JSType getExplicitTypeOrAny(@NotNull PsiElement expression, @Nullable JSType type) {
    // A null type becomes any for the expression; otherwise JSTypeUtils replaces the implicit
    // parts of the type with any.
    JSType resolvedType = type == null ? JSAnyType.get(expression, false) : JSTypeUtils.replaceImplicitTypesWithAny(type);
    return resolvedType;
  }

  /**
   * Resolves the qualifier type's qualified name, starting from its source element, and keeps only
   * the class results. Without a name or a source element the result is empty.
   */
  @NotNull
  public static Collection<JSClass> getQualifierClasses(@Nullable JSType qualifierType, @Nullable PsiElement place) {
    if (qualifierType == null) return ContainerUtil.emptyList();
    final JSTypeSource source = qualifierType.getSource();
    final String type = JSTypeUtils.getQualifiedNameMatchingType(qualifierType, false);
    final PsiElement element = source.getSourceElement();

    if (type == null || element == null) return ContainerUtil.emptyList();
    Collection<? extends PsiElement> result = getElementsForQualifierClassName(type, element, place);

    final List<JSClass> classes = ContainerUtil.newSmartList();
    for (PsiElement res : result) {
      if (res instanceof JSClass) {
        classes.add((JSClass)res);
      }
    }
    return classes;
  }

  private static @NotNull Collection<? extends PsiElement> getElementsForQualifierClassName(@NotNull String type,
                                                                                            @NotNull PsiElement element,
                                                                                            @Nullable PsiElement place) {
    // A JS place is a non-null place outside TypeScript; a missing place is handled the same way
    // as a TypeScript one.
    final boolean isJSPlace = place != null && !DialectDetector.isTypeScript(place);

    if (isJSPlace) {
      // Types from the predefined core libraries are looked up globally by name at the place.
      if (JSCorePredefinedLibrariesProvider.isLibraryElement(element)) {
        return JavaScriptQualifiedItemProcessor.resolveGlobalTypeElementsByName(type, place);
      }
      else if (!DialectDetector.isTypeScript(element)) {
        // A plain JavaScript source first resolves the name through ES6 resolution from that
        // element, and falls back to the global lookup only when that finds nothing.
        ES6QualifiedNameResolver resolver = new ES6QualifiedNameResolver(element);
        Collection<PsiElement> result = resolver.resolveQualifiedName(type);
        if (result.size() > 0) {
          return result;
        }
        else {
          return JavaScriptQualifiedItemProcessor.resolveGlobalTypeElementsByName(type, place);
        }
      }
    }

    // TypeScript places, missing places and TypeScript sources seen from JS places all resolve the
    // name through the TypeScript import handler from the source element, in the UNKNOWN context.
    final JSTypeResolveResult resolveResults = TypeScriptImportHandler.getInstance().resolveMainElementName(type, element, JSContext.UNKNOWN);

    return resolveResults.getElements();
  }

  /**
   * One declaration per parameter, in order; an empty array gives an empty list.
   */
  @NotNull
  public static List<TypeScriptGenericDeclarationTypeImpl> buildGenericParameterDeclarations(@NotNull final TypeScriptTypeParameter[] parameters){
    if (parameters.length == 0) {
      return ContainerUtil.emptyList();
    }

    List<TypeScriptGenericDeclarationTypeImpl> generics = ContainerUtil.newArrayList();
    for (TypeScriptTypeParameter parameter : parameters) {
      TypeScriptGenericDeclarationTypeImpl declaration = buildGenericParameterDeclaration(parameter);
      generics.add(declaration);
    }
    return generics;
  }

  /**
   * The same declarations turned into generic parameter types, as used by
   * hasGenericsCompatibilityErrors and for new expressions without type arguments.
   */
  @NotNull
  public static List<JSType> buildGenericParameters(@NotNull final TypeScriptTypeParameter[] parameters) {
    return buildGenericParameterDeclarations(parameters).stream()
      .map(el -> el.toGenericParameter()).collect(Collectors.toList());
  }

  @NotNull
  public static TypeScriptGenericDeclarationTypeImpl buildGenericParameterDeclaration(@NotNull final TypeScriptTypeParameter parameter) {
    // The constraint and default types are built only on first use, and stay null when the
    // parameter declares none; the atomic lazy values allow concurrent first use.
    TypeScriptType constraint = parameter.getTypeConstraint();
    TypeScriptType parameterDefault = parameter.getDefault();

    NotNullLazyValue<JSType> constraintType = constraint == null ? null :
                                              AtomicNotNullLazyValue.createValue(() -> TypeScriptTypeParser.buildTypeFromTypeScript(constraint));
    NotNullLazyValue<JSType> defaultType = parameterDefault == null ? null :
                                           AtomicNotNullLazyValue.createValue(() -> TypeScriptTypeParser.buildTypeFromTypeScript(parameterDefault));

    JSTypeSubstitutor.JSTypeGenericId genericId = TypeScriptTypeParser.getTypeParameterId(parameter);
    JSTypeSource source = JSTypeSourceFactory.createTypeSource(parameter, true);

    return new TypeScriptGenericDeclarationTypeImpl(genericId, constraintType, defaultType, source);
  }

  /**
   * Shortcut for a call expression: whether it is a new expression, its nested type arguments, and
   * the function type's source element are all taken from the call.
   */
  @NotNull
  public static JSType applyTypeScriptGenericArguments(@NotNull JSFunctionTypeImpl functionType, @NotNull JSCallExpression callExpression) {
    return applyTypeScriptGenericArguments(functionType, callExpression.getMethodExpression(),
                                           callExpression instanceof JSNewExpression, TypeScriptPsiUtil.getNestedTypeArguments(callExpression),
                                           ((JSFunctionTypeImpl)functionType).getSource().getSourceElement());
  }

  /** Evaluates the generics of the function type for the call, with the evaluator of the call's context. */
  @NotNull
  public static JSType applyTypeScriptGenericArguments(@NotNull JSFunctionType functionType,
                                                       @NotNull JSCallItem callItem,
                                                       @Nullable PsiElement sourceElement) {
    // Picks the evaluator for the call's PSI context and runs it with DEFAULT_CONTEXT.
    return JSGenericTypesEvaluator.getEvaluator(callItem.getPsiContext())
      .evaluateGenerics(functionType, callItem, sourceElement, DEFAULT_CONTEXT);
  }

  /**
   * For new on a generic TypeScript class, the return type is first wrapped with generic
   * arguments, which may also record parameter defaults. The evaluator for the method expression
   * then applies the site generics, and the recorded defaults are applied last to parameters that
   * are still open.
   */
  @NotNull
  public static JSType applyTypeScriptGenericArguments(@NotNull JSFunctionTypeImpl functionType,
                                                       @Nullable JSExpression methodExpression,
                                                       boolean isNewExpression,
                                                       @NotNull JSTypeDeclaration[] typeArguments,
                                                       @Nullable PsiElement sourceElement) {

    JSTypeSubstitutor defaultParamsSubstitutor = new JSTypeSubstitutor();
    JSType resultType = isNewExpression && (sourceElement instanceof JSClass) && (sourceElement instanceof TypeScriptTypeParameterListOwner)
                        ? wrapNewExpressionReturnTypeWithGenerics(functionType, defaultParamsSubstitutor, typeArguments, sourceElement)
                        : functionType;
    JSType evaluatedType = JSGenericTypesEvaluator.getEvaluator(methodExpression)
      .evaluateGenerics(resultType, methodExpression, sourceElement);
    return JSTypeUtils.applyGenericArguments(evaluatedType, defaultParamsSubstitutor);
  }

  /**
   * Wraps the named return type of a generic class constructor as a generic type. With no written
   * type arguments, each parameter's default is recorded in defaultParamsSubstitutor and the
   * parameters themselves become the arguments; with written arguments, the arguments are built
   * from the declarations. Example: new Box() for class Box<T = string> returns Box<T> and records
   * T's default, while new Box<number>() returns Box<number>.
   */
  @NotNull
  private static JSType wrapNewExpressionReturnTypeWithGenerics(@NotNull JSFunctionTypeImpl functionType,
                                                                @NotNull JSTypeSubstitutor defaultParamsSubstitutor,
                                                                @NotNull JSTypeDeclaration[] typeArguments,
                                                                @NotNull PsiElement sourceElement) {
    JSType returnType = functionType.getReturnType();
    TypeScriptTypeParameter[] typeParameters = TypeScriptPsiUtil.getTypeParametersForOwner(sourceElement);

    if (typeParameters.length > 0 && returnType instanceof JSNamedType) {
      List<JSType> defaultGenerics;
      if (typeArguments.length == 0) {

        Arrays.stream(typeParameters).forEach((el) -> defaultParamsSubstitutor.put(TypeScriptTypeParser.getTypeParameterId(el),
                                                    getTypeParameterDefaultType(el)));
        defaultGenerics = buildGenericParameters(typeParameters);
      }
      else {
        // defaultParamsSubstitutor has no entries on this path, so applying it leaves the declared
        // types as built.
        defaultGenerics = getTypeArgumentsForDeclarations(typeArguments, defaultParamsSubstitutor);
      }

      JSGenericTypeImpl newReturnType = new JSGenericTypeImpl(functionType.getSource(), returnType, defaultGenerics);
      return new JSFunctionTypeImpl(functionType.getSource(), functionType.getParameters(), newReturnType);
    }

    return functionType;
  }

  /**
   * Substitutor for genericOwner's type parameters as seen from contextClass. It is empty unless
   * the owner declares at least one type parameter; otherwise it comes from the hierarchy walk,
   * with no start arguments.
   */
  @NotNull
  public static JSTypeSubstitutor getTypeSubstitutorForExtendClass(@NotNull JSClass contextClass, @NotNull JSClass genericOwner) {
    if (!(genericOwner instanceof TypeScriptTypeParameterListOwner)) return JSTypeSubstitutor.EMPTY;
    TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)genericOwner).getTypeParameterList();
    if (typeParameterList == null) return JSTypeSubstitutor.EMPTY;

    TypeScriptTypeParameter[] parameters =  typeParameterList.getTypeParameters();
    if (parameters.length <= 0) {
      return JSTypeSubstitutor.EMPTY;
    }
    return processClassWithGenericArguments(contextClass, ContainerUtil.emptyList(),
                                            genericOwner, JSTypeSubstitutor.EMPTY);
  }
}

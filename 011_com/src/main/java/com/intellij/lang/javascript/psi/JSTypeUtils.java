/*
 * Static helpers over the JavaScript and TypeScript type model. They classify types (restrictive,
 * promise-like, array-like, literal, iterable), pull component types out of arrays, tuples,
 * generic applications and iterator protocols, substitute generic arguments through a recursive
 * expand transformer, check argument lists against parameter lists, expand aliases and unions
 * through processExpandedType, and build common and record types. Most queries first normalize the
 * type with substitute(), unwrapDecorations or unwrapType before testing its class, so decorated,
 * wrapped and unresolved forms get the same answer. Hierarchy searches use
 * JSClassUtils.processClassesInHierarchy with a substitutor that carries outer type arguments, and
 * they stop at the first matching ancestor. No mutable static state is kept; the only shared data
 * are a constant name set and the unwrap limit.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeSignatureChooser;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterfaceClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.impl.ES6ReferenceListImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluatorBase;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.generic.JSTypeSubstitutorImpl;
import com.intellij.lang.javascript.psi.stubs.JSGenericsIndex;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAliasTypeImpl;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCacheableTypeTransformerBase;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralType;
import com.intellij.lang.javascript.psi.types.JSFunctionReturnWrapperType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionType;
import com.intellij.lang.javascript.psi.types.JSKeyofType;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecursiveExpandTransformer;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSRestType;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpreadOrRestType;
import com.intellij.lang.javascript.psi.types.JSSpreadType;
import com.intellij.lang.javascript.psi.types.JSSpreadTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTemplateLiteralType;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeParser;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSTypeWithGenericParameters;
import com.intellij.lang.javascript.psi.types.JSTypeWithOuterGenerics;
import com.intellij.lang.javascript.psi.types.JSTypeWithWidening;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.JSUnknownType;
import com.intellij.lang.javascript.psi.types.JSWidenType;
import com.intellij.lang.javascript.psi.types.JSWrapperType;
import com.intellij.lang.javascript.psi.types.TypeScriptConditionalTypeJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptJSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptObjectJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeOperatorJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypePredicateTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.JSApplyTypeofType;
import com.intellij.lang.javascript.psi.types.evaluable.JSClassExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericParameterImpl;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTypeUtils {

  /**
   * Simple names that isPromiseOrPromiseLike looks for on named types. The set is immutable, so no
   * caller can widen the promise check at run time.
   */
  private static final Set<String> PROMISE_LIKE_NAMES = ContainerUtil.immutableSet("Promise", "PromiseLike");

  /**
   * Maps an element that may belong to a completion copy of a file back to the real file. Implicit
   * variables are returned untouched. Otherwise the completion original is used when it exists. As
   * a last resort the element found at the same start offset in the original file is taken, which
   * may be a leaf token rather than an element of the same kind as the input.
   */
  @Nullable
  public static PsiElement getScopeInOriginalTree(final @NotNull PsiElement scope) {
    if (scope instanceof ImplicitJSVariableImpl) {
      return scope;
    }

    // A non-null original from the completion utilities is preferred because it is the exact
    // counterpart of the copied element, not just something at the same offset.
    final PsiElement originalElement = CompletionUtilCoreImpl.getOriginalElement(scope);
    if (originalElement != null) return originalElement;

    final PsiElement someElementAtOriginalTree = scope.getContainingFile().getOriginalFile().findElementAt(scope.getTextRange().getStartOffset());
    return someElementAtOriginalTree;
  }

  /**
   * Supplies one possibly null type on demand. Both getCommonType over providers and
   * getTypeScriptCommonType ask each provider exactly once, in the collection's iteration order.
   */
  public interface TypeProvider {
    @Nullable
    JSType getType();
  }

  /**
   * Only static members exist, so the constructor is private and no instance is ever made.
   */
  private JSTypeUtils() {
  }

  /**
   * Only the two exact strings int and uint are mapped, both to Number; any other value, including
   * null, comes back as given. For example "uint" becomes "Number" while "Number" and "String"
   * pass through.
   */
  public static String transformActionScriptSpecificTypesIntoEcma(String type) {
    if ("int".equals(type) || "uint".equals(type)) {
      type = "Number";
    }
    return type;
  }

  /**
   * The type itself is tested as given, with no substitution or unwrapping, so a decorated or not
   * yet substituted namespace gives false here. Declarations in instance context are excluded,
   * which sets this apart from isInstanceOrPrototype.
   */
  public static boolean isInstanceType(@Nullable JSType type) {
    return type instanceof JSNamespace &&
           ((JSNamespace)type).getJSContext() == JSContext.INSTANCE &&
           !((JSNamespace)type).isDeclaration();
  }

  /**
   * The type is substituted and stripped of one decoration layer first. Declarations are not
   * excluded, so any namespace in instance context passes whether or not it is a declaration.
   */
  public static boolean isInstanceOrPrototype(@Nullable JSType type) {
    type = getValuableType(type);
    return type instanceof JSNamespace &&
           ((JSNamespace)type).getJSContext() == JSContext.INSTANCE;
  }

  /**
   * Decides whether assigning unknown properties to a value of this type is allowed. The checks
   * run in a fixed order: open kinds (any, object, arrays, tuples, primitive and ordinary
   * functions, map-like generics) allow; a type whose source is not strict allows; an instance
   * namespace refuses; a fresh object literal allows; a JavaScript record whose source element is
   * a comment or an implicit element refuses; anything else allows. A null type counts as allowed.
   */
  public static boolean isNewPropertiesDefinitionAllowed(@Nullable JSType type, boolean allowResolve) {
    if (type == null) return true;
    // With allowResolve the type is substituted so aliases and evaluable types are judged by what
    // they stand for; the one-argument overload always passes true.
    if (allowResolve) type = type.substitute();
    type = unwrapDecorations(type);
    if (type instanceof JSAnyType || type instanceof JSObjectType || type instanceof JSArrayType ||
        type instanceof JSTupleType || type instanceof JSPrimitiveFunctionType || type instanceof JSFunctionTypeImpl || isMapType(type)) {
      return true;
    }
    else if (!type.isSourceStrict()) {
      return true;
    }
    else if (isInstanceType(type)) {
      return false;
    }
    else if (type instanceof JSFreshObjectLiteralType) {
      return true;
    }
    else if (type instanceof JSRecordType && type.isJavaScript() && (type.getSourceElement() instanceof PsiComment || type.getSourceElement() instanceof JSImplicitElement)) {
      return false;
    }
    return true;
  }

  /**
   * Builds a comparing context that carries a type cache for the context element and its
   * strictNullChecks setting, then tests the type against an empty TypeScript object type. A null
   * type is accepted without building anything.
   */
  public static boolean isPrivateBrandCheckAllowed(@Nullable JSType type, @Nullable JSElement contextElement) {
    if (type == null) return true;
    final ProcessingContext ctx = JSTypeComparingContextService.createProcessingContextWithCache(contextElement);
    ctx.put(JSTypeComparingContextService.NULL_CHECKS, TypeScriptConfigUtil.strictNullChecks(contextElement));

    return JSTypeUtils.isPrivateBrandCheckAllowed(type, new TypeScriptObjectJSTypeImpl(JSTypeSource.EMPTY, JSTypeContext.UNKNOWN), ctx);
  }

  /**
   * Recursive part of the check. Unknown types fail; null passes only when null checks are off; a
   * union or intersection passes only if every member passes; anything else must be directly
   * assignable to the empty object type. Example: with null checks on, a union of an object type
   * and null fails because the null member reaches the assignability test.
   */
  private static boolean isPrivateBrandCheckAllowed(final @NotNull JSType type, final @NotNull JSType objectType,
                                                   final ProcessingContext ctx) {
    // The recursion can descend into large unions, so each call gives the progress manager a
    // chance to cancel.
    ProgressManager.checkCanceled();

    if (type instanceof JSUnknownType) {
      return false;
    }
    else if (!ctx.get(JSTypeComparingContextService.NULL_CHECKS) && type instanceof JSNullType) {
      return true;
    }
    else if (type instanceof JSUnionOrIntersectionType) {
      return ContainerUtil.and(((JSUnionOrIntersectionType)type).getTypes(), t -> isPrivateBrandCheckAllowed(t, objectType, ctx));
    }
    return objectType.isDirectlyAssignableType(type, ctx);
  }

  /**
   * Only one decoration layer is removed before testing. Example: a declared any is not
   * restrictive, so it is not strict even if its source is strict.
   */
  public static boolean isStrictType(@Nullable JSType type) {
    if (type instanceof JSDecoratedType) type = ((JSDecoratedType)type).getOriginalType();
    // isRestrictiveType returns false on null, so the strictness call is not reached for a null
    // type.
    return isRestrictiveType(type) && type.isSourceStrict();
  }

  /**
   * Restrictive means the type narrows what a value may be: null, any, a union that reports itself
   * as any, and the object type are all excluded.
   */
  @Contract("null -> false")
  public static boolean isRestrictiveType(@Nullable JSType type) {
    return type != null &&
           !(type instanceof JSAnyType) &&
           !(type instanceof JSUnionType && ((JSUnionType)type).isAnyType()) &&
           !(type instanceof JSObjectType);
  }

  public static boolean isNullOrAny(@Nullable JSType type) {
    return type == null || type instanceof JSAnyType;
  }

  /**
   * The shared serializer writes into a fresh builder, so each call returns an independent string;
   * null in gives null out.
   */
  @Nullable
  @Contract("null -> null; !null -> !null")
  public static String serializeType(@Nullable JSType type) {
    if (type == null) return null;
    StringBuilder builder = new StringBuilder();
    JSTypeSerializer.TYPE_SERIALIZER.write(type, builder);
    return builder.toString();
  }

  @Deprecated(forRemoval = true)
  @Nullable
  public static JSType createType(@Nullable String typeString, @NotNull JSTypeSource source){
    return JSTypeParser.createType(typeString, source);
  }

  /**
   * Delegates through the deprecated createType to JSTypeParser; per the contract a non-null
   * string always yields a non-null type.
   */
  @Nullable
  @Contract("null, _ -> null; !null, _ -> !null")
  public static JSType parseSerializedOrJSDocType(@Nullable String type, @NotNull JSTypeSource source) {
    return createType(type, source);
  }

  /**
   * The type is first expanded and optimized recursively so aliases of arrays are seen as arrays.
   * Arrays, generic arrays, and tuples pass; a generic parameter passes only when its constraint
   * is an iterable collection, a broader test than the one applied to the type itself.
   */
  @Contract("null -> false")
  public static boolean isArrayLikeType(@Nullable JSType type){
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type instanceof JSArrayType) return true;
    if (type instanceof JSGenericTypeImpl && JSArrayTypeImpl.isGenericArray((JSGenericTypeImpl)type)) {
      return true;
    }

    if (type instanceof JSTupleType) return true;

    if (type instanceof JSGenericParameterImpl) {
      final JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      return constraintType != null && isIterableCollectionType(constraintType);
    }

    return false;
  }

  /**
   * Checks run from cheapest to most costly. Indexable types (without record indexers), typed
   * arrays and IArguments pass on their names; otherwise the record form must declare a member
   * named [Symbol.iterator].
   */
  public static boolean isIterableCollectionType(@NotNull JSType type) {
    if (isIndexableType(type)) return true;

    if (JSNamedType.isNamedTypeWithNames(type, JSCommonTypeNames.TYPED_ARRAY_NAMES)) {
      return true;
    }

    if (JSNamedType.isNamedTypeWithName(type, "IArguments")) {
      return true;
    }

    return type.asRecordType().hasProperty("[Symbol.iterator]");
  }

  /**
   * Record index signatures are excluded, so an object with only a numeric or string index
   * signature is not indexable here.
   */
  public static boolean isIndexableType(@NotNull JSType type) {
    return getIndexableComponentType(type, false, true) != null;
  }

  /**
   * Matches a generic application with exactly two arguments whose base simple name is Array,
   * Object, Map or WeakMap. Example: Map with key and value arguments passes; Array with one
   * argument and Set with one argument do not.
   */
  public static boolean isMapType(@NotNull JSType type) {
    if (type instanceof JSGenericTypeImpl && ((JSGenericTypeImpl)type).getArguments().size() == 2) {
      JSType baseType = ((JSGenericTypeImpl)type).getType();
      if (baseType instanceof JSNamedType) {
        final String typeText = baseType.getTypeText(JSType.TypeTextFormat.SIMPLE);
        return "Array".equals(typeText) ||
               "Object".equals(typeText) ||
               "Map".equals(typeText) ||
               "WeakMap".equals(typeText);
      }
    }
    return false;
  }

  /**
   * The type is substituted and undecorated before the name test; since
   * getQualifiedNameMatchingType looks through generic applications, both a bare Promise and
   * Promise of some type count.
   */
  public static boolean isExactlyPromiseLikeType(@Nullable final JSType type) {
    final JSType valuableType = getValuableType(type);
    if (valuableType == null) return false;
    return isPromiseNamedType(valuableType);
  }

  /**
   * The unresolved qualified name is compared, so a Promise declared inside a namespace yields a
   * dotted name and does not match.
   */
  public static boolean isPromiseNamedType(@NotNull final JSType type) {
    final String qualifiedName = getQualifiedNameMatchingType(type, false);
    return "Promise".equals(qualifiedName) || "PromiseLike".equals(qualifiedName);
  }

  /**
   * After substitution a type passes when it is itself Promise or PromiseLike, when a generic
   * application has such a base, or when it is a union whose every member passes. A non-strict any
   * member is tolerated inside the union. Example: a union of a Promise and an implicit any
   * passes; a union of a Promise and string fails.
   */
  public static boolean isPromiseLikeType(@Nullable JSType type) {
    if (type == null) {
      return false;
    }
    type = type.substitute();
    if (isExactlyPromiseLikeType(type)) {
      return true;
    }
    if (type instanceof JSGenericTypeImpl &&
        isExactlyPromiseLikeType(((JSGenericTypeImpl)type).getType())) {
      return true;
    }
    if (type instanceof JSUnionType) {
      return ContainerUtil.and(((JSUnionType)type).getTypes(),
                               nested -> nested instanceof JSAnyType && !nested.isSourceStrict() || isPromiseLikeType(nested));
    }
    return false;
  }

  /**
   * Builds Promise applied to the given type, naming Promise as an explicitly declared type
   * anchored at the type source's element so the name resolves from that place.
   */
  public static @NotNull JSType wrapInPromiseType(final @NotNull JSType jsType, final @NotNull JSTypeSource typeSource) {
    final JSType promiseType = JSNamedTypeFactory.createExplicitlyDeclaredType("Promise", typeSource.getSourceElement());
    return new JSGenericTypeImpl(typeSource, promiseType, jsType);
  }

  /**
   * First a direct Promise is tried: a bare one gives any, a one-argument application gives its
   * argument. Otherwise a generic application is split into its base and a substitutor built from
   * its arguments, and the base class hierarchy is searched for a Promise ancestor. Example: for a
   * class extending Promise of number, the hierarchy search returns number.
   */
  @Nullable
  public static JSType getPromiseComponentTypeOrNull(@NotNull JSType type) {
    final JSType promiseArg = getIfGenericPromise(type);
    if (promiseArg != null) return promiseArg;

    JSTypeSubstitutor externalSubstitutor = JSTypeSubstitutor.EMPTY;
    if (type instanceof JSGenericTypeImpl) {
      externalSubstitutor = getSubstitutorFromType((JSGenericTypeImpl)type);
      type = ((JSGenericTypeImpl)type).getType();
    }

    // Reached for a Promise application that the first step could not resolve to one argument,
    // such as a TypeScript Promise with two arguments; there is nothing further to search, so null
    // is returned.
    if (isPromiseOrPromiseLike(type)) return null;

    return processPromiseInHierarchy(type, externalSubstitutor);
  }

  @Nullable
  private static JSType processPromiseInHierarchy(final @NotNull JSType type, final @NotNull JSTypeSubstitutor externalSubstitutor) {
    // Only resolvable types have declarations whose hierarchy can be walked.
    if (!(type instanceof JSResolvableType)) return null;

    final JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
    // Each class declaration is tried in turn and the first one that yields a promise argument
    // wins.
    for (JSClass aClass : info.getDeclarationsOfType(JSClass.class)) {
      final Ref<JSType> result = Ref.create(null);
      // For each ancestor that is Promise or PromiseLike, its own type parameters are made into an
      // unapplied application and then pushed through the hierarchy substitutor, so the parameter
      // becomes the argument the subclass supplied. Returning false ends the walk once an argument
      // is found.
      JSClassUtils.processClassesInHierarchy(aClass, true, (aClass1, typeSubstitutor, fromImplements, isStatic, depth) -> {
        JSType jsType = aClass1.getJSType();
        if (isPromiseOrPromiseLike(jsType)) {
          if (aClass1 instanceof TypeScriptTypeParameterListOwner) {
            jsType = createNotSubstitutedGenericType((TypeScriptTypeParameterListOwner)aClass1, jsType);
          }
          JSType genericType = JSTypeUtils.applyGenericArguments(jsType, typeSubstitutor);
          final JSType promiseType = getIfGenericPromise(genericType);
          if (promiseType != null) {
            result.set(promiseType);
            return false;
          }
        }
        return true;
      }, Conditions.alwaysTrue(), externalSubstitutor);

      if (!result.isNull()) return result.get();
    }
    return null;
  }

  /**
   * Builds the application of a declaration's type to its own type parameters, each as a generic
   * parameter type carrying its constraint when one is declared. Example: for a declaration with a
   * parameter T constrained to object, the result is the type applied to T extends object. Every
   * parameter is cast to TypeScriptTypeParameter.
   */
  public static @NotNull JSGenericTypeImpl createNotSubstitutedGenericType(@NotNull TypeScriptTypeParameterListOwner aClass1,
                                                                           @NotNull JSType jsType) {
    return new JSGenericTypeImpl(jsType.getSource(),
                                 jsType,
                                 ContainerUtil.map(aClass1.getTypeParameters(), p -> {
                                   TypeScriptTypeParameter typeParameter = (TypeScriptTypeParameter)p;
                                   final TypeScriptType typeConstraint = typeParameter.getTypeConstraint();
                                   final JSType type = typeConstraint == null ? null : typeConstraint.getJSType();
                                   return new JSGenericParameterImpl(typeParameter.getGenericId(),
                                                                     JSTypeSourceFactory.createTypeSource(typeParameter, true),
                                                                     false, type);
                                 }));
  }

  /**
   * Returns the first non-empty substitutor obtained by matching the application's arguments
   * against a type-parameter owner found among the base type's declarations, or EMPTY when the
   * base is not resolvable or no owner produces one.
   */
  private static @NotNull JSTypeSubstitutor getSubstitutorFromType(@NotNull JSGenericTypeImpl type) {
    final JSType inner = type.getType();
    if (!(inner instanceof JSResolvableType)) return JSTypeSubstitutor.EMPTY;

    for (TypeScriptTypeParameterListOwner owner : ((JSResolvableType)inner).resolveType()
      .getDeclarationsOfType(TypeScriptTypeParameterListOwner.class)) {
      final JSTypeSubstitutor typeSubstitutor = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(owner, type);
      if (typeSubstitutor != null && !typeSubstitutor.isEmpty()) return typeSubstitutor;
    }

    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * A bare Promise or PromiseLike gives any from the type's own source; an application of one
   * gives its single argument, searching the class hierarchy if needed; every other type gives
   * null.
   */
  @Nullable
  private static JSType getIfGenericPromise(@NotNull JSType type) {
    if (isPromiseOrPromiseLike(type)) {
      return JSAnyType.get(type.getSource());
    }
    if (!(type instanceof JSGenericTypeImpl)) return null;

    return getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)type, JSTypeUtils::isPromiseOrPromiseLike, true);
  }

  private static boolean isPromiseOrPromiseLike(JSType el) {
    return JSNamedType.isNamedTypeWithNames(el, PROMISE_LIKE_NAMES);
  }

  /**
   * Default form: record index signatures are consulted and async element types are left unwrapped
   * rather than put into Promise.
   */
  public static JSType getIndexableComponentType(final @Nullable JSType type) {
    return getIndexableComponentType(type, true, true);
  }

  /**
   * The type is first unwrapped through wrapper layers. Arrays give their element type, tuples are
   * handled as arrays, generic applications give their argument when the base is a known
   * single-element collection, records give a numeric index signature's type, or a string one's,
   * when includeIndexers is set, and spreads give their component type. Example: a record with
   * only a string index of Foo gives Foo when indexers are included and null otherwise.
   */
  @Nullable
  public static JSType getIndexableComponentType(final @Nullable JSType type, boolean includeIndexers, boolean unwrapAsyncPromise) {
    JSType processedType = unwrapType(type);
    if (processedType instanceof JSArrayType) {
      // An array with no known element type still yields a component: a non-strict any in the
      // array's language.
      return ObjectUtils.coalesce(((JSArrayType)processedType).getType(), JSAnyType.getWithLanguage(processedType.getSource().getLanguage(), false));
    }
    if (processedType instanceof JSTupleType) {
      // The tuple is converted to an array type and passed back through the array case; indexers
      // are switched off because the array case does not need them.
      return getIndexableComponentType(((JSTupleType)processedType).toArrayType(true), false, unwrapAsyncPromise);
    }
    else if (processedType instanceof JSGenericTypeImpl) {
      return getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)processedType,
                                                    true,
                                                    t -> isSingleGenericComponentType(t, unwrapAsyncPromise)
      );
    }
    else if (processedType instanceof JSRecordType && includeIndexers) {
      JSRecordType recordType = (JSRecordType)processedType;

      // A numeric index signature wins over a string one when both exist.
      JSRecordType.IndexSignature indexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC);
      if (indexer == null) indexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.STRING);
      if (indexer != null) return indexer.getMemberType();
    }
    else if (processedType instanceof JSSpreadType) {
      return ((JSSpreadType)processedType).getComponentType();
    }

    return null;
  }

  /**
   * Adapts a yes or no predicate into the adjuster form: accepted base types use the identity
   * adjuster, so the argument is returned unchanged.
   */
  @Nullable
  public static JSType getSingleGenericArgTypeFromGenericType(final @NotNull JSGenericTypeImpl genericType,
                                                              final @NotNull Predicate<? super JSType> acceptType,
                                                              final boolean traverseClassHierarchy) {
    return getSingleGenericArgTypeFromGenericType(genericType, traverseClassHierarchy, (baseType) -> (acceptType.test(baseType) ? Function.identity() : null));
  }

  /**
   * The base must be a named type and the application must have arguments. If the adjuster factory
   * accepts the base directly, one argument is chosen and adjusted. Otherwise, when allowed, the
   * class declarations behind the base are searched through their hierarchies, and all of them
   * must agree on one answer.
   */
  @Nullable
  public static JSType getSingleGenericArgTypeFromGenericType(final @NotNull JSGenericTypeImpl genericType,
                                                              final boolean traverseClassHierarchy,
                                                              final @NotNull Function<JSType, @Nullable Function<JSType, JSType>> acceptAndAdjustType) {
    final JSType baseType = genericType.getType();
    if (!(baseType instanceof JSNamedType)) {
      return null;
    }

    final List<JSType> genericArguments = genericType.getArguments();
    if (genericArguments.isEmpty()) return null;

    final Function<JSType, JSType> typeAdjuster = acceptAndAdjustType.apply(baseType);

    if (typeAdjuster != null) {
      // Generator and AsyncGenerator put the element type first among several arguments, so the
      // first is taken. Other bases take the sole argument, or in non-TypeScript sources the last
      // one. Example: a JavaScript Object with key and value arguments gives the value type; a
      // TypeScript two-argument application of another base gives null to the adjuster.
      JSType genericArg = isNewKindGenerator(baseType)
                          ? ContainerUtil.getFirstItem(genericArguments)
                          : (genericArguments.size() == 1 || !baseType.isTypeScript()) ? genericArguments.get(genericArguments.size() - 1) : null;

      return typeAdjuster.apply(genericArg);
    }

    if (!traverseClassHierarchy) {
      return null;
    }

    if (!(baseType instanceof JSResolvableType)) {
      return null;
    }


    final JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType)baseType).resolveType();
    final Collection<JSClass> classes = resolvedTypeInfo.getDeclarationsOfType(JSClass.class);

    if (classes.isEmpty()) {
      return null;
    }

    // Every class declaration must produce an equivalent candidate; as soon as two differ the
    // result is null. A first candidate of null leaves the slot open for the next declaration.
    JSType result = null;
    for (JSClass aClass : classes) {
      JSType genericArgTypeCandidate = getSingleGenericArgTypeFromClassHierarchy(aClass, genericArguments, acceptAndAdjustType);

      if (result == null) {
        result = genericArgTypeCandidate;
      }
      else if (!result.isEquivalentTo(genericArgTypeCandidate, null, false)) {
        return null;
      }
    }
    return result;
  }

  /**
   * Maps the class's type parameters to the given arguments, then walks its ancestors (not the
   * class itself) looking for a named, parameterized ancestor the adjuster factory accepts. That
   * ancestor's first type parameter is pushed through the hierarchy substitutor and adjusted.
   * Example: for a class Bag with parameter T that implements Iterable of T, applied to string,
   * Iterable's parameter maps through T to string.
   */
  @Nullable
  private static JSType getSingleGenericArgTypeFromClassHierarchy(final @NotNull JSClass sourceElement,
                                                                  final @NotNull List<JSType> genericArguments,
                                                                  final @NotNull Function<JSType, @Nullable Function<JSType, JSType>> acceptAndAdjustType) {

    final JSTypeSubstitutor typeArguments = sourceElement instanceof TypeScriptTypeParameterListOwner
                                            ? TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments((TypeScriptTypeParameterListOwner)sourceElement, genericArguments)
                                            : JSTypeSubstitutor.EMPTY;

    final Ref<JSType> indexerType = new Ref<>();

    JSClassUtils.processClassesInHierarchy(
      sourceElement,
      true,
      (klass, typeSubstitutor, fromImplements, fromStaticContext, depth) -> {
        // The start class is skipped because the caller already tested it through the
        // application's base type.
        if (klass instanceof TypeScriptTypeParameterListOwner && klass != sourceElement) {
          final String qualifiedName = klass.getQualifiedName();
          // Ancestors without a qualified name cannot be matched by name, so the walk moves on.
          if (qualifiedName == null) {
            return true;
          }

          final JSType type = klass.getJSType();
          final Function<JSType, JSType> typeAdjuster = acceptAndAdjustType.apply(type);
          if (typeAdjuster != null) {
            final TypeScriptTypeParameter[] parameters = ((TypeScriptTypeParameterListOwner)klass).getTypeParameters();
            // An accepted ancestor without type parameters has nothing to read, so the walk
            // continues to further ancestors.
            if (parameters.length == 0) return true;

            final List<JSType> generics = TypeScriptGenericTypesEvaluator.buildGenericParameters(parameters);
            if (generics.size() == 0) return true;

            // Returning false stops the hierarchy walk at the first accepted ancestor, so nearer
            // ancestors take priority over farther ones.
            indexerType.set(typeAdjuster.apply(applyGenericArguments(generics.get(0), typeSubstitutor)));
            return false;
          }
        }
        return true;
      },
      Conditions.alwaysTrue(),
      typeArguments
    );
    return indexerType.get();
  }

  /**
   * Only named types of the JSTypeImpl kind are compared by resolved text; Generator and
   * AsyncGenerator are the bases whose element type is the first of several arguments.
   */
  private static boolean isNewKindGenerator(JSType type) {
    if (!(type instanceof JSTypeImpl)) {
      return false;
    }
    String typeText = type.getResolvedTypeText();
    return "AsyncGenerator".equals(typeText) ||
           "Generator".equals(typeText);
  }

  /**
   * Returns how to turn the argument of a collection-like application into its element type, or
   * null when the base is not one of the listed names. Synchronous collections use the identity.
   * Async iteration bases use identity when unwrapAsyncPromise is set and otherwise wrap the
   * element in Promise. Example: AsyncIterable of number gives number when unwrapping and Promise
   * of number when not.
   */
  @Nullable
  public static Function<JSType, JSType> isSingleGenericComponentType(final @NotNull JSType baseType, boolean unwrapAsyncPromise) {
    final Function<JSType, JSType> adjuster;
    switch (baseType.getTypeText(JSType.TypeTextFormat.SIMPLE)) {
      case "Vector":
      case "Array":
      case "Object":
      case "ReadonlyArray":
      case "ArrayLike":
      case "Iterable":
      case "Iterator":
      case "Generator":
      case "IterableIterator":
      case "Set":
      case "WeakSet":
        adjuster = Function.identity();
        break;
      case "AsyncIterable":
      case "AsyncIterator":
      case "AsyncGenerator":
      case "AsyncIterableIterator":
        adjuster = unwrapAsyncPromise ? Function.identity() : (genericArg) -> {
          // The async adjuster passes a null argument through as null instead of wrapping it.
          if (genericArg == null) return null;
          return JSTypeUtils.wrapInPromiseType(genericArg, genericArg.getSource());
        };
        break;
      default:
        adjuster = null;
        break;
    }

    return adjuster;
  }

  /**
   * All forms of iteration are allowed and async element types are unwrapped.
   */
  @Nullable
  public static JSType getIterableComponentType(final @NotNull JSType type) {
    return getIterableComponentType(type, true, true, true);
  }

  /**
   * The type is substituted once and then tried in order: indexable without record indexers, the
   * [Symbol.iterator] protocol, the [Symbol.asyncIterator] protocol, and finally indexable with
   * record indexers. The order means an iterator protocol wins over an index signature. Example: a
   * record with a numeric index of string and an iterator method returning Iterator of number
   * gives number.
   */
  @Nullable
  public static JSType getIterableComponentType(final @NotNull JSType type,
                                                boolean allowAsyncIterable,
                                                boolean allowNonAsyncIterable,
                                                boolean unwrapAsyncPromise) {
    final JSType realType = type.substitute();
    JSType componentType = getIndexableComponentType(realType, false, unwrapAsyncPromise);
    if (componentType == null) {
      JSRecordType recordType = realType.asRecordType();

      // Each protocol can be switched off by its flag, which then leaves null for that step so the
      // next one is tried.
      JSType genericType = allowNonAsyncIterable ? getIteratorComponentType(recordType) : null;
      if (genericType != null) return genericType;

      genericType = allowAsyncIterable ? getAsyncIteratorComponentType(recordType) : null;
      if (genericType != null) return genericType;

      return getIndexableComponentType(realType, true, unwrapAsyncPromise);
    }
    return componentType;
  }

  /**
   * Reads the element type from a [Symbol.iterator] member whose result is Iterator,
   * IterableIterator or Generator.
   */
  @Nullable
  public static JSType getIteratorComponentType(JSRecordType recordType) {
    return getCustomIteratorComponentType(recordType, "[Symbol.iterator]",
                                          "Iterator",
                                          "IterableIterator",
                                          "Generator");
  }

  /**
   * Same as the synchronous form for [Symbol.asyncIterator], but a found element type is wrapped
   * in Promise, so callers see Promise of T.
   */
  @Nullable
  private static JSType getAsyncIteratorComponentType(JSRecordType recordType) {
    final JSType type = getCustomIteratorComponentType(recordType, "[Symbol.asyncIterator]",
                                                 "AsyncIterator",
                                                 "AsyncIterableIterator",
                                                 "AsyncGenerator");
    return type != null ? JSTypeUtils.wrapInPromiseType(type, type.getSource()) : null;
  }

  /**
   * The member's type is normalized step by step toward a generic application: a record is turned
   * into the type of calling it, a function type gives its return type, and a return wrapper is
   * substituted. The application's qualified name must be one of the given iterator names, and its
   * first argument is returned. Example: a member returning IterableIterator of string gives
   * string.
   */
  @Nullable
  private static JSType getCustomIteratorComponentType(JSRecordType recordType, String iteratorSymbol, String... iteratorClassNames) {
    final JSRecordType.PropertySignature propertySignature = recordType.findPropertySignature(iteratorSymbol);
    if (propertySignature == null) return null;

    JSType iteratorType = propertySignature.getJSType();
    if (iteratorType instanceof JSRecordType) {
      iteratorType = new JSApplyCallType(iteratorType, iteratorType.getSource()).substitute();
    }
    if (iteratorType instanceof JSFunctionTypeImpl) {
      iteratorType = ((JSFunctionTypeImpl)iteratorType).getReturnType();
    }
    if (iteratorType instanceof JSFunctionReturnWrapperType) {
      iteratorType = iteratorType.substitute();
    }
    if (iteratorType instanceof JSGenericTypeImpl) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)iteratorType;
      final String typeName = getQualifiedNameMatchingType(iteratorType, false);
      if (ArrayUtil.contains(typeName, iteratorClassNames)) {
        return ContainerUtil.getFirstItem(genericType.getArguments());
      }
    }

    return null;
  }

  /**
   * Number accepts int, number and uint; int and uint accept only int and uint; object accepts
   * anything; special named types, undefined, null and void need an equivalent right side; a union
   * accepts when any member does. Every other left type accepts a right side that is non-null and
   * not any, object, undefined, null or void. Example: left int with right number gives false,
   * left number with right uint gives true.
   */
  public static boolean typeCanBeAssignedWithoutCoercion(@NotNull JSType lOpType, @Nullable JSType rOpType) {
    if (lOpType instanceof JSNumberType) {
      return rOpType instanceof JSIntType || rOpType instanceof JSNumberType || rOpType instanceof JSUintType;
    }
    else if (lOpType instanceof JSIntType || lOpType instanceof JSUintType) {
      return rOpType instanceof JSIntType || rOpType instanceof JSUintType;
    }
    else if (lOpType instanceof JSObjectType) {
      return true;
    }
    else if (lOpType instanceof JSSpecialNamedTypeImpl ||
             lOpType instanceof JSUndefinedType ||
             lOpType instanceof JSNullType ||
             lOpType instanceof JSVoidType) {
      return lOpType.isEquivalentTo(rOpType, null);
    }
    else if (lOpType instanceof JSUnionType) {
      boolean anyTypeCanBeAssignedWithoutCoercion = false;
      // Every member of the union is checked even after one has accepted; the result is their
      // logical or.
      for (final JSType lOpTypePart : ((JSUnionType)lOpType).getTypes()) {
        anyTypeCanBeAssignedWithoutCoercion |= typeCanBeAssignedWithoutCoercion(lOpTypePart, rOpType);
      }
      return anyTypeCanBeAssignedWithoutCoercion;
    }

    return rOpType == null ||
           rOpType instanceof JSAnyType ||
           rOpType instanceof JSObjectType ||
           rOpType instanceof JSUndefinedType ||
           rOpType instanceof JSNullType ||
           rOpType instanceof JSVoidType ? false : true;
  }
  /**
   * Which of the two spellings is returned for a string literal type depends on its isEcma flag;
   * every other type gives its own type text.
   */
  @NotNull
  /** The type's text, with a string literal type given as its string type. */
  public static String getNonValueTypeText(@NotNull JSType type) {
    if (type instanceof JSStringLiteralTypeImpl) {
      return ((JSStringLiteralTypeImpl)type).isEcma() ? "String" : "string";
    }
    return type.getTypeText();
  }

  /**
   * Parses the text as a TypeScript type and returns the qualified name matching it. When parsing
   * fails or no name matches, the input text comes back unchanged.
   */
  public static String getTypeMatchingNamespace(@NotNull String _type) {
    JSType jsType = createType(_type, JSTypeSource.EMPTY_TS);
    if (jsType == null) return _type;
    String result = getQualifiedNameMatchingType(jsType, false);
    return result != null ? result : _type;
  }

  @NotNull
  public static String getTypeMatchingNamespace(final @NotNull Project project, @NotNull final String type) {
    final JSType jsType = JSTypeParser.createType(type, JSTypeSource.EMPTY_TS);
    if (jsType == null) return type;
    final String qName = getQualifiedNameMatchingType(jsType, false);
    return qName != null ? qName : type;
  }

  /**
   * Strips one decoration layer, then maps the type to the name of the class its values belong to.
   * Generic applications and outer-generic wrappers defer to their base, non-primitive arrays give
   * their type name, null and undefined give null, primitives give their wrapper names, type
   * predicates give Boolean, generic parameters use their constraint, functions give the
   * configured function name, tuples give Array, and named types give their text with prototype.
   * segments removed.
   */
  @Nullable
  public static String getQualifiedNameMatchingType(@NotNull JSType type, boolean resolved) {
    type = unwrapDecorations(type);
    if (type instanceof JSTypeWithOuterGenerics) {
      return getQualifiedNameMatchingType(((JSTypeWithOuterGenerics)type).getOriginalType(), resolved);
    }
    else if (type instanceof JSGenericTypeImpl) {
      return getQualifiedNameMatchingType(((JSGenericTypeImpl)type).getType(), resolved);
    }
    else if (type instanceof JSArrayType && !((JSArrayType)type).isPrimitive()) {
      return ((JSArrayType)type).getTypeName();
    }
    else if (type instanceof JSNullType || type instanceof JSUndefinedType) {
      return null;
    }
    else if (type instanceof JSStringType || TypeScriptTypeRelations.isPatternLiteralType(type)) {
      return "String";
    }
    else if (type instanceof JSNumberType) {
      return "Number";
    }
    else if (type instanceof JSBigIntType) {
      return "BigInt";
    }
    else if (type instanceof JSBooleanType || type instanceof TypeScriptTypePredicateTypeImpl) {
      return "Boolean";
    }
    else if (type instanceof JSGenericParameterImpl) {
      final JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraintType == null) return null;

      return getQualifiedNameMatchingType(constraintType, resolved);
    }
    else if (type instanceof JSFunctionTypeImpl) {
      return getFunctionTypeName(type.getSource().getScope(), false);
    }
    else if (type instanceof JSTupleType) {
      return "Array";
    }
    else if (type instanceof JSNamedType) {
      // The resolved flag picks between resolved and simple text. Removing prototype. makes a name
      // like a.prototype.b read as a.b.
      String text = type.getTypeText(resolved ? JSType.TypeTextFormat.RESOLVED : JSType.TypeTextFormat.SIMPLE);

      return StringUtil.replace(
        text,
        "prototype.",
        ""
      );
    }
    else if (type instanceof TypeScriptGenericThisTypeImpl) {
      final JSType ownerType = ((TypeScriptGenericThisTypeImpl)type).getOwnerType();
      return ownerType == null ? null : getQualifiedNameMatchingType(ownerType, resolved);
    }

    return null;
  }

  /**
   * A tsconfig for the file with strictBindCallApply on selects NewableFunction or
   * CallableFunction, depending on newable; without a scope, without a config, or with the option
   * off, the name is Function.
   */
  public static @NotNull String getFunctionTypeName(@Nullable final PsiFile scope, boolean newable) {
    final TypeScriptConfig config = scope == null ? null : TypeScriptConfigUtil.getConfigForPsiFile(scope);

    return config != null && config.strictBindCallApply() ? newable ? "NewableFunction" : "CallableFunction" : "Function";
  }

  /**
   * Finds the namespace for a type. A generic application uses its base's namespace and, if its
   * arguments can be mapped onto that class's hierarchy from the application's source element,
   * wraps it with those outer generics so members see the arguments. Generic parameters use their
   * constraint. Class expression types rebuild the namespace from the class expression and keep
   * their type context. Other namespaces are returned, copied as strict when
   * forcedExplicitlyDeclared is set.
   */
  @Nullable
  public static JSNamespace getNamespaceMatchingType(@NotNull JSType type, boolean forcedExplicitlyDeclared) {
    type = unwrapDecorations(type);
    if (type instanceof JSGenericTypeImpl) {
      final JSNamespace namespace = getNamespaceMatchingType(((JSGenericTypeImpl)type).getType(), forcedExplicitlyDeclared);

      if (namespace != null) {
        final PsiElement sourceElement = type.getSource().getSourceElement();
        final JSQualifiedName name = namespace.getQualifiedName();

        // Without a source element or a qualified name the type arguments cannot be located, so
        // the plain namespace is returned.
        if (sourceElement != null && name != null) {
          final JSTypeSubstitutor typeSubstitutor = JSGenericTypesEvaluatorBase.findTypeArgumentsForClassInHierarchy(type, name, sourceElement);


          if (!typeSubstitutor.isEmpty()) {
            return new JSTypeWithOuterGenerics(namespace, typeSubstitutor);
          }
        }
      }
      return namespace;
    }
    else if (type instanceof JSGenericParameterImpl) {
      final JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraintType == null) return null;

      return getNamespaceMatchingType(constraintType, forcedExplicitlyDeclared);
    }
    else if (type instanceof JSNamespace) {
      if (type instanceof JSClassExpressionType) {
        final JSClassExpression classExpression = ((JSClassExpressionType)type).findAssociatedExpression();
        if (classExpression != null) {
          // The rebuilt namespace is explicitly declared when forced or when the class expression
          // type already has a strict source.
          final JSNamespace providedNamespace = JSNamedTypeFactory.buildProvidedNamespace(classExpression, forcedExplicitlyDeclared || type.isSourceStrict());

          if (providedNamespace != null) return providedNamespace.copyWithTypeContext(((JSClassExpressionType)type).getTypeContext());
        }
      }

      return (JSNamespace)(forcedExplicitlyDeclared ? type.copyWithStrict(true):type);
    }
    return null;
  }

  /**
   * Only checks for existence: the stream stops at the first function type found.
   */
  public static boolean hasFunctionType(@NotNull JSType _type, boolean includeConstructorSignatures, @Nullable PsiElement context) {
    return getFunctionType(_type, includeConstructorSignatures, context).findAny().isPresent();
  }

  /** The function types of the type, without a context for the comparing cache. */
  public static @NotNull Stream<JSType> getFunctionType(@Nullable JSType type, boolean includeConstructorSignatures) {
    return getFunctionType(type, includeConstructorSignatures, null);
  }

  /**
   * A null type gives an empty stream; otherwise the type lists its own function types using a
   * comparing context cached for the given element.
   */
  public static @NotNull Stream<JSType> getFunctionType(@Nullable JSType _type, boolean includeConstructorSignatures, @Nullable PsiElement context) {
    if (_type == null) return Stream.empty();

    final ProcessingContext processingContext = JSTypeComparingContextService.createProcessingContextWithCache(context);
    final Stream<JSType> functionTypes = _type.getFunctionTypes(processingContext, includeConstructorSignatures);
    return functionTypes;
  }

  /**
   * Each pack holds the signatures of one union member. At most one pack may hold several
   * overloads, no pack may be empty, and every entry must be a function type, or null is returned.
   * The overloaded pack, or the first pack, becomes the master; each other pack's single signature
   * is merged into every master signature. Example: packs [f1, f2] and [g] give f1 merged with g
   * and f2 merged with g.
   */
  @Nullable
  public static Stream<JSType> getMergedUnionSignatureType(@NotNull final List<List<JSType>> overloadPacks) {
    int indexWithOverloads = -1;
    for (int i = 0; i < overloadPacks.size(); i++) {
      final List<JSType> overloadPack = overloadPacks.get(i);
      if (overloadPack.size() > 1) {
        if (indexWithOverloads != -1) return null;
        indexWithOverloads = i;
      }
      if (overloadPack.isEmpty() || overloadPack.stream().anyMatch(f -> !(f instanceof JSFunctionType))) return null;
    }

    final List<JSType> masterList = overloadPacks.get(indexWithOverloads == -1 ? 0 : indexWithOverloads);
    List<JSType> results = new ArrayList<>(masterList);

    for (List<JSType> pack : overloadPacks) {
      if (pack == masterList) continue;

      // There can be only one non-overload signature class.
      assert pack.size() == 1;
      JSType signature = pack.get(0);
      if (!(signature instanceof JSFunctionType)) return null;
      // A generic signature from another member is merged only if every master result so far is
      // generic too; otherwise merging is refused with null.
      if (((JSFunctionType)signature).hasGenericArguments() &&
          results.stream().anyMatch(f -> !(f instanceof JSFunctionType) || !((JSFunctionType)f).hasGenericArguments())) {
        return null;
      }
      results = ContainerUtil.map(results, t -> combineSignaturesOfUnionMembers((JSFunctionType)t, (JSFunctionType)signature));
    }
    return results.stream();
  }

  /**
   * Merges two signatures so a call fits both union members. Parameters are paired by position
   * over the longer list and each pair's types are intersected. A position past the shorter list
   * takes the shorter's rest element when it has one, or the longer's type alone. The return type
   * is the union of both returns. Example: (a: string, b: number) with (a: boolean) gives (a:
   * string & boolean, b: number) and a union of the two returns.
   */
  private static @NotNull JSType combineSignaturesOfUnionMembers(@NotNull JSFunctionType left, @NotNull JSFunctionType right) {
    final List<JSParameterTypeDecorator> leftParameters = left.getParameters();
    final List<JSParameterTypeDecorator> rightParameters = right.getParameters();

    // On a tie the left signature counts as the longer one.
    final JSFunctionType longest = leftParameters.size() >= rightParameters.size() ? left : right;
    final List<JSParameterTypeDecorator> longestParameters = longest == left ? leftParameters : rightParameters;
    final List<JSParameterTypeDecorator> shorterParameters = longest == right ? leftParameters : rightParameters;
    final JSFunctionType shorter = longest == left ? right : left;

    int longestCount = longestParameters.size();
    final boolean eitherHasEffectiveRest = hasEffectiveRestParameter(left) || hasEffectiveRestParameter(right);
    // If only the shorter signature has a rest parameter, the result gets one extra trailing rest
    // parameter so calls with more arguments still match it.
    final boolean needsExtraRestElement = eitherHasEffectiveRest && !hasEffectiveRestParameter(longest);
    final int size = longestCount + (needsExtraRestElement ? 1 : 0);

    final List<JSParameterTypeDecorator> params = new ArrayList<>(size);
    JSTypeSource typeSource = left.getSource();

    for (int i = 0; i < longestCount; i++) {
      final JSParameterTypeDecorator longestParamType = longestParameters.get(i);
      final JSParameterTypeDecorator shorterParamType =
        shorterParameters.size() > i ? shorterParameters.get(i) : hasEffectiveRestParameter(shorter) ? shorterParameters.get(
          shorterParameters.size() - 1) : null;
      final JSType unionParamType = shorterParamType == null ? longestParamType.getSimpleType()
                                                             : JSCompositeTypeFactory.createIntersectionType(Arrays
                                                                                                               .asList(longestParamType.getSimpleType(),
                                                                                                                       shorterParamType.getSimpleType()),
                                                                                                             typeSource);
      // The last paired parameter is marked rest only when a rest exists and the longer signature
      // itself carries it.
      final boolean isRestParam = eitherHasEffectiveRest && !needsExtraRestElement && i == longestCount - 1;
      // A position is optional only when it lies at or beyond the required count of both
      // signatures. In the example above the longer requires two, so b at index 1 stays required.
      final boolean isOptional = i >= getMinArgumentCount(longest) && i >= getMinArgumentCount(shorter);

      final String leftName = leftParameters.size() > i ? leftParameters.get(i).getName() : null;
      final String rightName = rightParameters.size() > i ? rightParameters.get(i).getName() : null;

      // A name both sides share, or the only one present, is kept; two different names fall back
      // to arg plus the index, such as arg1.
      final String paramName = leftName != null && (Objects.equals(leftName, rightName) || rightName == null) ? leftName
                                                                                                              : leftName == null &&
                                                                                                                rightName != null
                                                                                                                ? rightName
                                                                                                                : "arg" + i;

      params.add(new JSParameterTypeDecoratorImpl(paramName, unionParamType, isOptional, isRestParam, false));
    }

    // The extra rest parameter takes the shorter signature's last parameter type, or any when that
    // type is null.
    if (needsExtraRestElement) {
      params.add(new JSParameterTypeDecoratorImpl(
        typeOrAny(shorterParameters.get(shorterParameters.size() - 1).getSimpleType(), typeSource),
        false,
        true,
        false
      ));
    }

    return new TypeScriptJSFunctionTypeImpl(
      typeSource,
      left instanceof TypeScriptJSFunctionTypeImpl ? ((TypeScriptJSFunctionTypeImpl)left).getGenericDeclarations()
                                                   : ContainerUtil.emptyList(),
      params,
      left.getThisType(),
      JSCompositeTypeFactory.createUnionType(typeSource, left.getReturnType(), right.getReturnType())
    );
  }

  private static @NotNull JSType typeOrAny(@Nullable JSType unionParamType, @NotNull JSTypeSource source) {
    final JSType type = unionParamType == null ? JSAnyType.get(source) : unionParamType;

    return type;
  }

  /**
   * Counts leading parameters up to the first rest or optional one. Example: (a, b?, c) gives 1
   * and (...xs) gives 0.
   */
  private static int getMinArgumentCount(final JSFunctionType type) {
    int i = 0;
    for (JSParameterTypeDecorator parameter : type.getParameters()) {
      if (parameter.isRest() || parameter.isOptional()) return i;
      i++;
    }
    return i;
  }

  private static boolean hasEffectiveRestParameter(final JSFunctionType left) {
    return left.getParameters().stream().anyMatch(p -> p.isRest());
  }

  /**
   * In strict mode null and undefined members are kept; otherwise they are dropped. Null entries
   * are always removed.
   */
  public static @NotNull Stream<JSType> collectValidConstituents(final JSUnionOrIntersectionType compositeType, final boolean strict) {
    final Stream<JSType> stream = compositeType.getTypes().stream()
      .filter(el -> strict || !JSTypeUtils.isNullOrUndefinedType(el))
      .filter(el -> el != null);
    return stream;
  }

  /**
   * Splits the types into mixin constructors, other function types, and non-function types. If
   * there is no mixin or no other function, the input stream is returned unchanged. Otherwise each
   * ordinary function's return type becomes the intersection of all mixin returns with its own,
   * the mixin constructors themselves are dropped, and non-function types come first. Example: [F
   * returning A, mixin M returning B, X] gives [X, F returning B & A].
   */
  public static @NotNull Stream<JSType> mergeWithMixins(@NotNull final List<JSType> originalTypes) {
    final List<JSFunctionType> functionTypes = new SmartList<>();
    final List<JSType> mixinReturnTypes = new SmartList<>();
    final List<JSType> nonFunctionTypes = new SmartList<>();

    for (JSType type : originalTypes) {
      if (type instanceof JSFunctionType) {
        final JSFunctionType functionType = (JSFunctionType)type;

        if (ES6ReferenceListImpl.isMixinConstructor(functionType)) {
          ContainerUtil.addIfNotNull(mixinReturnTypes, functionType.getReturnType());
        }
        else {
          functionTypes.add(functionType);
        }
      }
      else {
        nonFunctionTypes.add(type);
      }
    }

    if (mixinReturnTypes.size() == 0 || functionTypes.size() == 0) {
      return originalTypes.stream();
    }

    @SuppressWarnings("NullableProblems") Stream<JSType> functionWithMixin = functionTypes.stream().map(el -> {
      final JSType mixinType = JSCompositeTypeFactory.createIntersectionType(mixinReturnTypes, el.getSource());
      // nonNull drops a missing original return type, so a function without one returns just the
      // mixin intersection.
      final JSType newReturnType = JSCompositeTypeFactory.createIntersectionType(StreamEx.of(mixinType, el.getReturnType()).nonNull().toList(), el.getSource());

      return el.copyWithReturnType(newReturnType);
    });
    Stream<JSType> stream = Stream.concat(nonFunctionTypes.stream(), functionWithMixin);
    return stream;
  }

  /**
   * Resolves the type's qualified name from its source element through that dialect's import
   * handler and keeps only TypeScript interfaces among the results. Without a source element or a
   * matching name the result is empty.
   */
  public static @NotNull Collection<TypeScriptInterface> getTypeScriptInterfaceInJavaScriptContext(final @NotNull JSType type) {
    PsiElement sourceElement = type.getSource().getSourceElement();
    String qName = getQualifiedNameMatchingType(type, false);
    if (sourceElement != null && qName != null) {
      JSTypeResolveResult result = JSDialectSpecificHandlersFactory.forElement(sourceElement)
        .getImportHandler().resolveTypeName(qName, sourceElement);

      List<TypeScriptInterface> list = ContainerUtil.mapNotNull(result.getElements(),
                                                                TypeScriptUtil.TYPESCRIPT_INTERFACE_FILTER);
      return list;
    }
    List<TypeScriptInterface> list = ContainerUtil.emptyList();
    return list;
  }

  /**
   * An any or non-strict top-level type answers true at once. Otherwise the expanded leaves are
   * walked and the first any or non-strict leaf is recorded in the Ref, because
   * processExpandedType does not act on the processor's return value.
   */
  public static boolean hasAnyTypeOrNotStrictType(final @NotNull JSType type) {
    if (!(type instanceof JSAnyType) && type.isSourceStrict()) {
      final Ref<Boolean> ref = Ref.create();
      JSTypeUtils.processExpandedType(t -> {
        if (!(t instanceof JSAnyType) && t.isSourceStrict()) return true;
        ref.set(true);
        return false;
      }, type, false, true, true);
      return !ref.isNull();
    }
    return true;
  }

  /** The return type of the function type called as the call element says, null when none is known. */
  public static @Nullable JSType tryGetReturnType(@NotNull JSType functionType,
                                                  @NotNull com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement applyCallElement) {
    return getReturnType(functionType, applyCallElement.getCallItem());
  }

  /**
   * Call signatures are collected, with construct signatures added for a new expression, and the
   * signature chooser selects the overloads that fit the call item and returns their return type
   * with generics applied.
   */
  public static @Nullable JSType getReturnType(@NotNull JSType startFunction, @NotNull JSCallItem callItem) {
    final boolean includeConstructors = callItem.isNewExpression();
    final List<JSType> candidates = JSTypeUtils.getFunctionType(startFunction, includeConstructors, callItem.getPsiContext())
      .collect(Collectors.toList());
    final JSTypeSignatureChooser chooser = new JSTypeSignatureChooser(callItem);

    return chooser.resolveOverloadsReturnTypeWithApplying(candidates);
  }

  /** As the four-argument form, with a fresh processing context. */
  public static boolean canBeCalledWithArguments(@Nullable final JSType functionType,
                                                 final List<JSType> arguments,
                                                 final boolean inNewExpression) {
    return canBeCalledWithArguments(functionType, arguments, inNewExpression, new ProcessingContext());
  }

  /**
   * The call-environment flag is written into the caller's context, so that context stays marked
   * after this call returns.
   */
  public static boolean canBeCalledWithArguments(@Nullable final JSType functionType,
                                                 final List<JSType> arguments,
                                                 final boolean inNewExpression,
                                                 @NotNull final ProcessingContext context) {
    context.put(JSTypeBaseImpl.CALL_ENV_KEY, true);
    return canBeCalledWithArguments(functionType, arguments, inNewExpression, context, null);
  }

  /**
   * Any, the primitive Function type, null, and a TypeScript null type count as callable. A type
   * seen before in this check also counts as callable, which keeps cycles from recursing forever.
   * Function types compare their parameters to the arguments; composite types pass if any member
   * passes; records pass if a call signature whose new flag matches the expression does. If
   * nothing matched and substitution changes the type, the substituted type is checked instead.
   */
  private static boolean canBeCalledWithArguments(@Nullable final JSType functionType,
                                                  final List<JSType> arguments,
                                                  final boolean inNewExpression,
                                                  @NotNull final ProcessingContext processingContext,
                                                  @Nullable Set<JSResolvedTypeId> visited) {
    if (functionType instanceof JSAnyType ||
        functionType instanceof JSPrimitiveFunctionType ||
        functionType == null ||
        functionType instanceof JSNullType && functionType.isTypeScript()) {
      return true;
    }
    else if (visited != null && !visited.add(functionType.getResolvedTypeId())) {
      return true;
    }
    else if (functionType instanceof JSFunctionTypeImpl) {
      final boolean typescript = functionType.isTypeScript();
      // Arguments are wrapped as plain required parameters and matched as a call, not as an
      // assignment between function types.
      return areArgumentsAssignable(((JSFunctionTypeImpl)functionType).getParameters(),
                                    getParameterTypeDecorators(arguments),
                                    processingContext,
                                    false, false, typescript
      );
    }
    else if (functionType instanceof JSCompositeTypeImpl) {
      if (visited == null) visited = new HashSet<>();
      for (JSType type : ((JSCompositeTypeImpl)functionType).getTypes()) {
        if (canBeCalledWithArguments(type, arguments, inNewExpression, processingContext, visited)) {
          return true;
        }
      }
    }
    else if (functionType instanceof JSRecordType) {
      for (JSRecordType.CallSignature typeMember : ((JSRecordType)functionType).getCallSignatures()) {
        // Only signatures of the right kind are tried: construct signatures in a new expression
        // and call signatures otherwise.
        if (typeMember.hasNew() != inNewExpression) continue;
        if (canBeCalledWithArguments(typeMember.getFunctionType(), arguments, inNewExpression, processingContext, visited)) {
          return true;
        }
      }
    }

    // Also reached after composite and record checks fail, so a record without a fitting signature
    // is retried once in its substituted form.
    JSType substitute = functionType.substitute();
    if (substitute != functionType) {
      if (visited == null) visited = new HashSet<>();
      return canBeCalledWithArguments(substitute, arguments, inNewExpression, processingContext, visited);
    }

    return false;
  }

  /**
   * As {@link #getNewOrReturnType(JSType)}; with constructors included, a function type that has a
   * construct type gives that instead.
   */
  public static @Nullable JSType getNewOrReturnType(@Nullable JSType rawType, boolean includeConstructors) {
    if (includeConstructors && rawType instanceof com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl) {
      final JSType newType = ((com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl)rawType).getNewType();
      if (newType != null) return newType;
    }
    return getNewOrReturnType(rawType);
  }

  /**
   * A function type gives its return type; any other type, including null, is returned as is.
   */
  public static @Nullable JSType getNewOrReturnType(@Nullable JSType rawType) {
    if (rawType instanceof JSFunctionType) {
      final JSFunctionType functionType = (JSFunctionType)rawType;
      return functionType.getReturnType();
    }
    return rawType;
  }

  public static boolean hasTypeArguments(@NotNull JSCallItem callItem) {
    return callItem.getTypeArguments().length > 0;
  }

  public static @NotNull List<JSType> chooseOverloadFunctionTypes(@NotNull List<? extends JSType> candidates,
                                                                  @NotNull JSCallItem callItem,
                                                                  boolean applyGenerics) {
    final List<JSType> list = new JSTypeSignatureChooser(callItem).resolveOverloadsWithApplying(candidates, applyGenerics);
    return list;
  }

  /**
   * Looks up the generic parameter names declared for the type's resolved text in the generics
   * index for the file. Only if their count equals the number of given generics are they mapped by
   * position and applied to resultType. Example: names K and V with generics string and Foo map K
   * to string and V to Foo. Otherwise resultType is returned unchanged.
   */
  public static JSType applyJSGenericsForType(@NotNull List<JSType> generics,
                                              @NotNull JSType type,
                                              @NotNull PsiFile scope,
                                              @Nullable JSType resultType) {
    final List<String> genericParameters =
      type instanceof JSNamedType ? JSGenericsIndex.findGenericParameters(type.getResolvedTypeText(), scope) : null;

    if (genericParameters != null && genericParameters.size() == generics.size()) {
      final JSTypeSubstitutor map = new JSTypeSubstitutorImpl(
        ContainerUtil.newHashMap(genericParameters, generics)
      );
      resultType = applyGenericArguments(resultType, map);
    }
    return resultType;
  }

  @Contract("!null -> !null")
  public static @Nullable JSType getValuableType(@Nullable JSType type) {
    return getValuableType(type, true);
  }

  /**
   * Substitution always happens; decoration stripping removes one layer and only when
   * expandDecorators is set.
   */
  @Contract("!null, _ -> !null")
  public static @Nullable JSType getValuableType(@Nullable JSType type, boolean expandDecorators) {
    if (type == null) return null;
    type = type.substitute();
    return expandDecorators ? unwrapDecorations(type) : type;
  }

  /**
   * Removes a single decoration layer; a decoration inside another is left in place.
   */
  @Contract("!null -> !null")
  public static @Nullable JSType unwrapDecorations(@Nullable JSType type) {
    if (type instanceof JSDecoratedTypeImpl) {
      return ((JSDecoratedTypeImpl)type).getType();
    }
    return type;
  }

  @Contract("!null -> !null")
  @Deprecated
  public static @Nullable JSType resolveType(@Nullable JSType type) {
    // getValuableType has already substituted once; a type from a TypeScript source is substituted
    // a second time.
    type = getValuableType(type);

    if (type != null && type.getSource().getLanguage() == JSTypeSource.SourceLanguage.TS) {
      return type.substitute();
    }
    return type;
  }

  /**
   * Walks parameters and arguments in step and fails at the first argument not assignable to its
   * parameter. A null argument list fits only an empty parameter list. Trailing tuple rests on
   * both sides are spread into separate entries first. For a TypeScript call the argument count
   * must lie within the parameters' minimum and maximum. Once one side runs out, a rest element
   * seen earlier keeps supplying its type.
   */
  public static boolean areArgumentsAssignable(@NotNull List<JSParameterTypeDecorator> parameters,
                                               @Nullable List<JSParameterTypeDecorator> arguments,
                                               @Nullable ProcessingContext processingContext,
                                               boolean functionAssignment,
                                               boolean jsDocFunctionAssignment,
                                               boolean typescript) {
    if (arguments == null) return parameters.isEmpty();
    arguments = expandByTupleTypes(arguments);
    parameters = expandByTupleTypes(parameters);

    if (typescript && !functionAssignment) {
      final int min = TypeScriptSignatureChooser.getMinArgumentCount(parameters);
      final int max = TypeScriptSignatureChooser.getMaxArgumentCount(parameters);

      final int argumentSize = arguments.size();
      // Example: for (a, b?) the allowed count is one to two, so a call with three arguments fails
      // here without comparing types.
      if (min > argumentSize || argumentSize > max) return false;
    }

    final Iterator<JSParameterTypeDecorator> paramIterator = parameters.iterator();
    final Iterator<JSParameterTypeDecorator> argIterator = arguments.iterator();
    Ref<JSType> paramRestType = null;

    Ref<JSType> argRestType = null;
    boolean remainingArgumentsAreOptional = false;
    boolean remainingParametersAreOptional = false;
    int paramIndex = -1, argIndex = -1;

    // A remembered rest type keeps supplying values but does not keep the loop going by itself;
    // the loop ends once both iterators are exhausted.
    while (paramIterator.hasNext() || argIterator.hasNext()) {
      boolean hasParameter = true;
      JSParameterTypeDecorator parameterTypeDecorator = null;
      JSType parameter;
      if (paramIterator.hasNext()) {
        parameter = (parameterTypeDecorator = paramIterator.next()).getSimpleType();
        paramIndex++;
      }
      else if (paramRestType != null) {
        parameter = paramRestType.get();
      }
      else {
        hasParameter = false;
        parameter = null;
      }

      boolean isParameterRest = parameterTypeDecorator != null && parameterTypeDecorator.isRest();

      if (isParameterRest) {
        paramRestType = Ref.create(parameter);
        remainingParametersAreOptional = true;
      }

      if (parameterTypeDecorator != null && parameterTypeDecorator.isOptional()) {
        remainingParametersAreOptional = true;
      }

      boolean hasArgument = true;
      JSType argument;

      JSParameterTypeDecorator argumentTypeDecorator = null;
      if (argIterator.hasNext()) {
        argumentTypeDecorator = argIterator.next();
        argument = getArgumentType(argumentTypeDecorator, isParameterRest);
        argIndex++;
      }
      else if (argRestType != null) {
        argument = argRestType.get();
      }
      else {
        hasArgument = false;
        argument = null;
      }

      if (argumentTypeDecorator != null && argumentTypeDecorator.isRest()) {
        argRestType = Ref.create(argument);
        remainingArgumentsAreOptional = true;
      }

      if (argumentTypeDecorator != null && argumentTypeDecorator.isOptional()) {
        remainingArgumentsAreOptional = true;
      }

      // An argument with no parameter and no rest parameter to take it is acceptable only if an
      // optional or rest argument came before.
      if (!hasParameter) return remainingArgumentsAreOptional;

      JSType parameterRestTuple = getRawRestParameterType(paramRestType);
      JSType restTuple = getRawRestParameterType(argRestType);
      final JSTupleType argRestTuple = restTuple instanceof JSTupleType ? (JSTupleType)restTuple : null;
      // The position inside an argument rest tuple that lines up with the current parameter.
      // Example: arguments (x, ...t) where t is a tuple [A, B] against parameters (p, q, r): at q
      // both indexes are 1, giving position 0 and A; at r the arguments are exhausted, so the
      // argument index stays 1, the parameter index is 2, giving position 1 and B.
      final int tupleIndex = -argIndex + paramIndex;

      // For a rest parameter, the remaining arguments are matched as one tuple; on success the
      // loop continues, otherwise the argument is still checked alone below.
      if (parameterTypeDecorator != null && parameterTypeDecorator.isRest()) {
        if (matchRestTuples(processingContext,
                            argIterator,
                            argRestTuple,
                            parameterRestTuple,
                            tupleIndex,
                            parameter,
                            argumentTypeDecorator,
                            argument)) continue;
      }
      else if (argRestTuple != null && argRestTuple.hasTypeByIndex(tupleIndex)) {
        final boolean result = isAssignableType(parameter, argRestTuple.getTypeByIndex(tupleIndex), processingContext);
        if (result) continue;
        return false;
      }

      // A parameter with no argument is fine when the parameters from here on are optional or
      // rest, or when function types are being assigned rather than called.
      if (!hasArgument) {
        return remainingParametersAreOptional || functionAssignment;
      }
      else if (!isAssignableType(parameter, argument, processingContext)) {
        // When assigning function types, parameters are compared in both directions, unless the
        // assignment comes from JSDoc.
        if (functionAssignment && !jsDocFunctionAssignment && isAssignableType(argument, parameter, processingContext)) continue;
        return false;
      }
    }
    return true;
  }

  /**
   * A rest type gives its iterable type; any other type T is treated as the element and wrapped as
   * an array of T. Example: a rest element of number gives an array of number.
   */
  private static @Nullable JSType getRawRestParameterType(@Nullable Ref<JSType> paramRestType) {
    final JSType type = paramRestType == null ? null : paramRestType.get();
    if (type == null) return null;

    if (type instanceof JSRestTypeImpl) {
      return ((JSRestTypeImpl)type).getIterableType();
    }
    return new JSArrayTypeImpl(type, type.getSource());
  }

  /**
   * A record that comes from a destructuring object is rebuilt member by member with new property
   * flags, keeping names, types and member sources. A spread argument passed to a rest parameter
   * is compared by its component type.
   */
  @Nullable
  private static JSType getArgumentType(@NotNull JSParameterTypeDecorator argumentTypeDecorator, boolean isParameterRest) {
    JSType argument = argumentTypeDecorator.getSimpleType();
    if (argument instanceof JSSimpleRecordTypeImpl && argument.getSourceElement() instanceof JSDestructuringObject) {
      final Collection<JSRecordType.PropertySignature> properties = ((JSSimpleRecordTypeImpl)argument).getProperties();
      StreamEx<JSRecordType.TypeMember> newProperties = StreamEx.of(properties).map(el -> {
        return new JSRecordTypeImpl.PropertySignatureImpl(el.getMemberName(), el.getJSType(), true, true, el.getMemberSource());
      });
      return new JSSimpleRecordTypeImpl(argument.getSource(), newProperties.toList());
    }
    if (argument instanceof JSSpreadType && isParameterRest) {
      argument = ((JSSpreadType)argument).getComponentType();
    }
    return argument;
  }

  /**
   * Collects the argument types that fall into a rest parameter: the lined-up element of an
   * argument tuple (and, for a rest parameter type, all later elements), or the current argument.
   * A single rest argument is compared as an array of its widened type. Otherwise every remaining
   * argument is drained from the shared iterator into a tuple, so the caller's loop sees no more
   * arguments afterwards.
   */
  private static boolean matchRestTuples(@Nullable ProcessingContext processingContext,
                                         @NotNull Iterator<? extends JSParameterTypeDecorator> argIterator,
                                         @Nullable JSTupleType argRestTuple,
                                         @Nullable JSType paramRestType,
                                         int tupleOffset,
                                         @Nullable JSType parameter,
                                         @Nullable JSParameterTypeDecorator argumentTypeDecorator,
                                         @Nullable JSType argument) {
    // Without a rest parameter type there is nothing to match, and the caller falls back to
    // comparing the single argument.
    if (paramRestType == null) return false;

    final List<JSType> argumentTypes = new ArrayList<>();
    if (argRestTuple != null) {
      if (argRestTuple.hasTypeByIndex(tupleOffset)) {
        argumentTypes.add(argRestTuple.getTypeByIndex(tupleOffset));
      }

      if (parameter instanceof JSRestTypeImpl) { // expand rest type into further arguments
        final List<JSType> types = argRestTuple.getTypes();
        for (int i = tupleOffset + 1; i < types.size(); i++) {
          argumentTypes.add(types.get(i));
        }
      }
    }
    else if (argument != null) {
      argumentTypes.add(argument);
    }

    final JSTypeSource source = argument != null ? argument.getSource() : paramRestType.getSource();
    // Example: a rest parameter of string arrays called with a spread whose element type is the
    // literal 'a' compares against an array of the widened type, string.
    if (argumentTypeDecorator != null && argumentTypeDecorator.isRest()) {
      if (argumentTypes.size() == 1) {
        return isAssignableType(
          paramRestType,
          new JSArrayTypeImpl(widenLiteralTypes(argumentTypes.get(0)), source),
          processingContext
        );
      }
    }

    // 0 when the current argument is optional. Otherwise it becomes the tuple position of the
    // first optional drained argument. It stays -1 when none is optional.
    int firstOptional = argumentTypeDecorator != null && argumentTypeDecorator.isOptional() ? 0 : -1;
    // Set to the last collected position so the first drained argument gets the next index.
    // Example: with one collected type, the first drained argument lands at position 1.
    int i = argumentTypes.size() - 1;
    while (argIterator.hasNext()) {
      i++;
      final JSParameterTypeDecorator nextDecorator = argIterator.next();
      if (nextDecorator != null) {
        if (firstOptional == -1 && nextDecorator.isOptional()) {
          firstOptional = i;
        }
        final JSType type = nextDecorator.getInferredType();
        // Rest arguments are recorded as spread elements of the tuple so their element type can
        // fill several positions.
        argumentTypes.add(type != null && nextDecorator.isRest() ? new JSSpreadTypeImpl(type.getSource(), type) : type);
      }
    }

    return isAssignableType(paramRestType, JSCompositeTypeFactory.createTupleType(source, argumentTypes, true, firstOptional, false), processingContext);
  }

  /**
   * Only a trailing spread or rest parameter whose inner type is a tuple is expanded; anything
   * else returns the same list. A rest over an unbounded tuple is also kept as is. A bounded tuple
   * becomes one parameter per element, optional from the tuple's optional start. An unbounded
   * spread becomes one parameter per listed element, spreads unwrapped, with the last marked rest.
   * Example: (...args: [string, number?]) becomes a required string and an optional number.
   */
  private static @NotNull List<JSParameterTypeDecorator> expandByTupleTypes(@NotNull List<JSParameterTypeDecorator> parameters) {
    final JSParameterTypeDecorator lastItem = ContainerUtil.getLastItem(parameters);
    if (lastItem == null) return parameters;

    final JSType type = lastItem.getSimpleType();
    if (!(type instanceof JSSpreadOrRestType)) return parameters;

    final JSType innerType = ((JSSpreadOrRestType)type).getInnerType();
    if (!(innerType instanceof JSTupleType)) return parameters;

    final int maxLength = ((JSTupleType)innerType).getMaxLength();
    if (type instanceof JSRestType && maxLength == Integer.MAX_VALUE) {
      return parameters;
    }

    // The list is copied before the trailing entry is removed, so the caller's list is not
    // changed.
    final List<JSParameterTypeDecorator> expanded = new ArrayList<>(parameters.size());
    expanded.addAll(parameters);

    expanded.remove(expanded.size() - 1);

    if (maxLength != Integer.MAX_VALUE) {
      for (int i = 0; i < maxLength; i++) {
        expanded.add(new JSParameterTypeDecoratorImpl(
          ((JSTupleType)innerType).getTypeByIndex(i),
          i >= ((JSTupleType)innerType).getOptionalStart(),
          false,
          false
        ));
      }
    }
    else {
      final List<JSType> types = ((JSTupleType)innerType).getTypes();
      for (int i = 0; i < types.size(); i++) {
        JSType jsType = types.get(i);
        expanded.add(new JSParameterTypeDecoratorImpl(jsType instanceof JSSpreadType ? ((JSSpreadType)jsType).getComponentType() : jsType,
                                                      false,
                                                      i == types.size() - 1,
                                                      false));
      }
    }
    return expanded;
  }

  /**
   * Visits the start type and decides which types a later substitution should touch. Meeting an
   * outer-generic wrapper, a class expression type, or a named type that is not TypeScript or
   * resolves to a local declaration means all generics are evaluated. Otherwise the ids of generic
   * parameters, generic this types and type parameters enclosing code-based types are collected,
   * and the predicate matches only those. Null means the type holds nothing to substitute.
   */
  public static @Nullable Predicate<JSType> getGenericArgumentsConditionForSubstitution(@NotNull JSType startType) {
    final Ref<Boolean> evaluateAllGenerics = Ref.create(false);
    final List<JSTypeSubstitutor.JSTypeGenericId> genericIds = new ArrayList<>();

    startType.accept(new JSRecursiveTypeVisitor(false) {
      @Override
      public void visitJSType(@NotNull JSType type) {
        // Once all generics are chosen, further types add nothing, so the visit returns early for
        // them.
        if (evaluateAllGenerics.get()) return;

        if (type instanceof JSTypeWithOuterGenerics ||
            type instanceof JSClassExpressionType ||
            (type instanceof JSTypeImpl && !(type.isTypeScript() && !(
              (JSTypeImpl)type).resolveType().isLocal()))
        ) {
          evaluateAllGenerics.set(true);
        }
        else if (type instanceof TypeScriptGenericThisTypeImpl) {
          genericIds.add(((TypeScriptGenericThisTypeImpl)type).getGenericId());
        }
        else if (type instanceof JSGenericParameterImpl) {
          genericIds.add(((JSGenericParameterImpl)type).getGenericId());
        }
        else if (type instanceof JSCodeBasedType) {
          genericIds
            .addAll(ContainerUtil.map(findAllTypeParameters((JSCodeBasedType)type),
                                      t -> t.getGenericId()));
        }
        super.visitJSType(type);
      }
    });

    if (evaluateAllGenerics.get()) return x -> true;

    if (!genericIds.isEmpty()) {
      return x ->
        x instanceof TypeScriptGenericThisTypeImpl
        ? genericIds.contains(((TypeScriptGenericThisTypeImpl)x).getGenericId())
        : (x instanceof JSGenericParameterImpl && genericIds.contains(((JSGenericParameterImpl)x).getGenericId()));
    }
    return null;
  }

  /**
   * A null type, null substitutor or empty substitutor returns the input unchanged. Otherwise the
   * type hierarchy is rewritten by an expand transformer: special named types, any and never are
   * left alone; code-based types mentioning a substituted parameter are expanded first; and each
   * expanded node is replaced according to its kind. A comparing context with a type cache and the
   * call flag is shared by all steps.
   */
  @Contract("!null, _, _, _ -> !null")
  public static JSType applyGenericArguments(@Nullable JSType initialType,
                                             @Nullable JSTypeSubstitutor typeArguments,
                                             final boolean call,
                                             @Nullable final JSGenericTypesEvaluator.GenericErrorReporter report) {
    if (initialType == null || typeArguments == null || typeArguments.isEmpty()) return initialType;

    final PsiElement element = initialType.getSource().getSourceElement();
    final ProcessingContext context = JSTypeComparingContextService.setCallEnvironment(
      JSTypeComparingContextService.createProcessingContextWithCache(element),
      call
    );

    return initialType.transformTypeHierarchy(
      new JSRecursiveExpandTransformer(true) {
        @Override
        protected boolean isIgnored(@NotNull JSType appliedType) {
          return appliedType instanceof JSSpecialNamedTypeImpl || appliedType instanceof JSAnyType ||
                 appliedType instanceof TypeScriptNeverJSTypeImpl;
        }

        @Override
        protected @NotNull JSType expand(@NotNull JSType type) {
          // Code-based types are substituted only when an enclosing type parameter is among the
          // substitutor's ids, so unrelated ones are not evaluated.
          return JSTypeUtils.expandForTypeSubstitutor(type, typeArguments);
        }

        @Override
        protected @NotNull JSType processExpanded(@NotNull JSType type) {
          // If any substitution value has the same resolved id as this application, it is returned
          // with the no-transformation marker so its arguments are not rewritten; otherwise it is
          // transformed further.
          if (type instanceof JSGenericTypeImpl) {
            final boolean applyForArguments = shouldApplyForArguments(type);

            return applyForArguments ? type : JSTypeBaseImpl.getSelfNoTransformationType();
          }
          else if (type instanceof JSTypeWithOuterGenerics) {
            // An outer-generic wrapper whose inner type is local gets the current arguments merged
            // in; an equivalent result is reported with the no-transformation marker.
            final JSTypeWithOuterGenerics remappedType =
              JSTypeUtils.concatGenericsToJSGenericTypeIfNestedLocal((JSTypeWithOuterGenerics)type, typeArguments);

            return remappedType.isEquivalentTo(type, context, false) ? JSTypeBaseImpl
              .getSelfNoTransformationType() : remappedType;
          }
          else if (type instanceof TypeScriptGenericThisTypeImpl &&
                   typeArguments.containsId(((TypeScriptGenericThisTypeImpl)type).getGenericId())) {
            final JSType substitutionType = typeArguments.get(((TypeScriptGenericThisTypeImpl)type).getGenericId());
            final boolean useSelf =
              substitutionType == null
              ||
              substitutionType instanceof TypeScriptGenericThisTypeImpl
              &&
              type.getResolvedTypeId().equals(substitutionType.getResolvedTypeId());
            return useSelf
                   ? JSTypeBaseImpl.getSelfNoTransformationType()
                   : substitutionType;
          }
          else if (type instanceof JSGenericParameterImpl) {
            // A parameter with no substitution falls through to the final return and stays as it
            // is.
            final JSType jsType = typeArguments.get((((JSGenericParameterImpl)type).getGenericId()));
            if (jsType != null) {
              JSType afterProcess = processGenericParameter((JSGenericParameterImpl)type, jsType);
              return afterProcess == type ? JSTypeBaseImpl.getSelfNoTransformationType() : afterProcess;
            }
          }
          else if (type instanceof JSTypeImpl && type.isTypeScript()) {
            JSResolvedTypeInfo resolvedType = ((JSResolvableType)type).resolveType();
            if (resolvedType.isLocal()) {
              return new JSTypeWithOuterGenerics(type, typeArguments);
            }
          }
          else if (type instanceof JSTypeImpl) {
            final JSType jsType = typeArguments.get(new JSTypeSubstitutor.StringGenericId(type.getTypeText()));
            if (jsType != null) {
              if (jsType.isTypeScript()) return type;
              return jsType == type ? JSTypeBaseImpl.getSelfNoTransformationType() : jsType;
            }
          }
          else if (type instanceof JSClassExpressionType) {
            return new JSTypeWithOuterGenerics(type, typeArguments);
          }

          return type;
        }


        // When an error reporter and a constraint exist, the constraint is rewritten by this same
        // transformer, and a replacement not directly assignable to it yields the rewritten
        // constraint instead; the error is reported unless the parameter sits in an optional
        // property signature or the constraint is a keyof type. A different parameter object with
        // the same resolved id is treated as the current one, so the caller returns the
        // no-transformation marker.
        private @NotNull JSType processGenericParameter(@NotNull JSGenericParameterImpl currentType, @NotNull JSType replacement) {
          JSType oldConstraint = currentType.getConstraintType();
          if (report != null && oldConstraint != null) {
            final JSType newConstraint = JSTypeUtils.applyCompositeMapping(oldConstraint, this);

            if (!newConstraint.isDirectlyAssignableType(replacement, context)) {
              final PsiElement sourceElement = currentType.getSource().getSourceElement();
              final TypeScriptPropertySignature propertySignature = PsiTreeUtil
                .getContextOfType(sourceElement, TypeScriptPropertySignature.class);
              if ((propertySignature == null || !propertySignature.isOptional()) &&
                  !(newConstraint instanceof JSKeyofType)) {
                report.error(JavaScriptBundle.message("typescript.validation.cannot.find.best.common.type"));
              }
              return newConstraint;
            }
          }
          return replacement instanceof JSGenericParameterImpl &&
                 replacement != currentType &&
                 replacement.getResolvedTypeId().equals(currentType.getResolvedTypeId()) ? currentType : replacement;
        }

        // True when no substitution value has the same resolved id as the given type.
        public boolean shouldApplyForArguments(@NotNull JSType type) {
          final JSResolvedTypeId ownId = type.getResolvedTypeId();

          return typeArguments.types().stream().noneMatch(subst -> subst != null && Objects.equals(ownId, subst.getResolvedTypeId()));
        }
      });
  }

  /**
   * True when some type parameter in scope of the code-based type meets the condition.
   */
  private static boolean needsExpandingForTypeSubstitutor(@NotNull final JSCodeBasedType type,
                                                          @NotNull final Condition<? super TypeScriptTypeParameter> condition) {
    return ContainerUtil.exists(findAllTypeParameters(type), condition);
  }

  /**
   * Collects type parameters from every enclosing parameter-list owner, starting with the source
   * element itself and moving outward. Example: a method with parameter T inside a class with
   * parameter U gives [T, U].
   */
  private static @NotNull Collection<TypeScriptTypeParameter> findAllTypeParameters(@NotNull final JSCodeBasedType type) {
    final PsiElement sourceElement = type.getSourceElement();

    TypeScriptTypeParameterListOwner parent = PsiTreeUtil.getContextOfType(sourceElement, TypeScriptTypeParameterListOwner.class, false);
    final ArrayList<TypeScriptTypeParameter> result = new ArrayList<>();
    for (; parent != null; parent = PsiTreeUtil.getContextOfType(parent, TypeScriptTypeParameterListOwner.class)) {
      ContainerUtil.addAll(result, parent.getTypeParameters());
    }
    return result;
  }

  public static JSType expandForTypeSubstitutor(@NotNull JSType type, JSTypeSubstitutor typeArguments) {
    return type instanceof JSCodeBasedType &&
           needsExpandingForTypeSubstitutor((JSCodeBasedType)type,
                                            t -> typeArguments.containsId(t.getGenericId()))
           ? type.substitute()
           : type;
  }

  /**
   * Applies only when the wrapper's inner type resolves locally and the substitutor has no entry
   * under its name. The current arguments are combined with the wrapper's own outer arguments; if
   * combining gives back the existing outer arguments, the wrapper itself is returned unchanged.
   */
  private static @NotNull JSTypeWithOuterGenerics concatGenericsToJSGenericTypeIfNestedLocal(@NotNull JSTypeWithOuterGenerics genericType,
                                                                                             @NotNull JSTypeSubstitutor typeArguments) {
    final JSType innerType = genericType.getType();
    if (innerType instanceof JSResolvableType) {
      JSResolvedTypeInfo resolvedType = ((JSResolvableType)innerType).resolveType();
      if (resolvedType.isLocal()) {
        final JSType jsType = typeArguments.get(new JSTypeSubstitutor.StringGenericId(innerType.getTypeText()));
        if (jsType == null) {
          JSTypeSubstitutor newOuterArguments = typeArguments;

          final JSTypeSubstitutor outerArguments = genericType.getOuterArguments();
          if (!outerArguments.isEmpty()) {
            newOuterArguments = JSTypeSubstitutorImpl.combine(newOuterArguments, outerArguments);
            if (newOuterArguments == outerArguments) return genericType;
          }

          return new JSTypeWithOuterGenerics(innerType, newOuterArguments);
        }
      }
    }
    return genericType;
  }

  @Contract("!null, _ -> !null")
  public static JSType applyGenericArguments(@Nullable final JSType _type, @Nullable JSTypeSubstitutor typeArguments) {
    return applyGenericArguments(_type, typeArguments, false, null);
  }

  /** The same, with the type arguments given by the names of their type parameters. */
  public static JSType applyGenericArguments(@Nullable final JSType _type, @Nullable java.util.Map<String, JSType> typeArguments) {
    // A null map becomes a null substitutor, which makes the call return the type unchanged;
    // otherwise each name and type is put in a new substitutor.
    if (typeArguments == null) return applyGenericArguments(_type, (JSTypeSubstitutor)null);
    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    typeArguments.forEach(substitutor::put);
    return applyGenericArguments(_type, substitutor);
  }

  /**
   * Every named type whose text is a key of the map becomes a generic parameter of that name, with
   * its constraint parsed from the mapped string when one is given. A named type in static context
   * is wrapped in a typeof application of the new parameter. Example: the entry T to Foo turns T
   * into a parameter constrained to Foo; T to null gives no constraint.
   */
  @Contract("_,!null, _ -> !null")
  public static @Nullable JSType addJSGenericParameters(@NotNull Project project,
                                                        @Nullable JSType _type,
                                                        @NotNull Map<@NotNull String, @Nullable String> genericParameters) {
    if (_type == null || genericParameters.isEmpty()) return _type;

    return applyCompositeMapping(
      _type,
      t -> {
        final JSType type = t;
        if (type instanceof JSTypeImpl && genericParameters.containsKey(type.getTypeText())) {
          final String typeConstraintString = genericParameters.get(type.getTypeText());
          final JSType typeConstraint = typeConstraintString != null
                                        ? new JSTypeParser(
            typeConstraintString,
            type.getSource()
          ).parse()
                                        : null;
          JSType result = new JSGenericParameterImpl(type.getTypeText(), type.getSource(), typeConstraint);

          if (((JSTypeImpl)type).getJSContext() == JSContext.STATIC) {
            result = new JSApplyTypeofType(result, result.getSource());
          }

          return result;
        }
        return type;
      }
    );
  }

  /**
   * Null passes through; otherwise the function is applied over the whole type hierarchy.
   */
  @Contract("!null, _-> !null")
  public static @Nullable JSType applyCompositeMapping(@Nullable JSType type, @NotNull final com.intellij.util.Function<? super JSType, ? extends JSType> f) {
    return transformTypeHierarchySafe(type, f);
  }

  /**
   * A generic parameter at the top is foreign by definition; otherwise the type is searched with
   * no ids ignored.
   */
  public static boolean hasForeignGenericParameter(@Nullable JSType startType) {
    if (startType == null) return false;

    if (startType instanceof JSGenericParameterImpl) return true;

    return JSTypeUtils.hasForeignGenericParameter(startType, new HashSet<>());
  }

  public static boolean hasForeignGenericParameter(@NotNull JSType startType, @NotNull Set<? extends JSTypeSubstitutor.JSTypeGenericId> startIgnoredIds) {
    return hasForeignGenericParameter(startType, startIgnoredIds, type -> false);
  }
  /**
   * Like the foreign check, but skips the inside of generic applications whose base resolves only
   * to TypeScript interfaces or classes. Example: in Foo of T where Foo is an interface, T is not
   * looked at.
   */
  public static boolean hasSignificantGenericParameter(@NotNull JSType startType, @NotNull Set<? extends JSTypeSubstitutor.JSTypeGenericId> startIgnoredIds) {
    return hasForeignGenericParameter(startType, startIgnoredIds, type -> {
      if (!(type instanceof JSGenericTypeImpl)) return false;

      final JSType inner = ((JSGenericTypeImpl)type).getType();

      if (inner instanceof JSTypeImpl) {
        final JSResolvedTypeInfo info = ((JSTypeImpl)inner).resolveType();
        final Collection<? extends PsiElement> declarations = info.getDeclarations();
        if (declarations.size() > 0) {
          if (ContainerUtil.and(declarations, el -> el instanceof TypeScriptInterfaceClass)) return true;
        }
      }
      return false;
    });
  }

  /**
   * Finds a generic parameter whose id is not ignored. Types that declare their own generic
   * parameters add those ids to the ignored set while their children are visited and remove them
   * after, so the parameters of a generic function type inside the searched type are not foreign.
   * The visitor stops doing work once a result is recorded or the skip predicate matches.
   */
  public static boolean hasForeignGenericParameter(@NotNull JSType startType,
                                                   @NotNull Set<? extends JSTypeSubstitutor.JSTypeGenericId> startIgnoredIds,
                                                   @NotNull Predicate<? super JSType> toSkip) {
    final Ref<Boolean> result = Ref.create();
    final HashSet<JSTypeSubstitutor.JSTypeGenericId> ignoredIds = new HashSet<>(startIgnoredIds);
    JSRecursiveTypeVisitor visitor = new JSRecursiveTypeVisitor(false) {
      @Override
      public void visitJSType(@NotNull JSType currentType) {
        if (!result.isNull() || toSkip.test(currentType)) return;

        if (currentType instanceof JSGenericParameterImpl) {
          if (!ignoredIds.contains(((JSGenericParameterImpl)currentType).getGenericId())) {
            result.set(true);
            return;
          }
        }

        final Collection<JSTypeSubstitutor.JSTypeGenericId> newIgnoredIds = currentType instanceof JSTypeWithGenericParameters ?
                                                                            ((JSTypeWithGenericParameters)currentType).getGenericIds() :
                                                                            Collections.emptySet();
        final boolean hasNewIgnored = !newIgnoredIds.isEmpty();
        if (hasNewIgnored) {
          ignoredIds.addAll(newIgnoredIds);
        }

        super.visitJSType(currentType);
        if (hasNewIgnored) {
          ignoredIds.removeAll(newIgnoredIds);
        }
      }
    };
    // The visitor is called on the start type directly, so the start type itself is tested and not
    // only its children.
    visitor.visitJSType(startType);
    return !result.isNull();
  }

  public static boolean hasGenericParameter(@Nullable JSType type) {
    return hasTypes(type, JSGenericParameterImpl.class);
  }

  public static boolean hasAnyType(@Nullable JSType type) {
    return hasTypes(type, JSAnyType.class);
  }

  /**
   * A type matches when it is an instance of any of the given classes.
   */
  public static boolean hasTypes(@Nullable JSType type, Class<?> @NotNull ... typeClasses) {
    return hasTypes(type, t -> {
      for (Class<?> typeClass : typeClasses) {
        if (typeClass.isInstance(t)) return true;
      }
      return false;
    });
  }

  public static boolean hasTypes(@Nullable JSType type, @NotNull Predicate<? super JSType> condition) {
    return hasTypes(type, false, condition);
  }

  /** Whether the type or a type nested in it meets the condition; with expandTypeOfType, typeof types are looked into too. */
  public static boolean hasTypes(@Nullable JSType type, boolean expandTypeOfType, @NotNull Predicate<? super JSType> condition) {
    // The root is tested first; only then are nested types visited, and descent stops along a
    // branch once a match is recorded.
    if (type == null) return false;
    if (condition.test(type)) return true;

    final Ref<Boolean> result = Ref.create();

    type.acceptChildren(new JSRecursiveTypeVisitor(expandTypeOfType) {
      @Override
      public void visitJSType(@NotNull JSType typeToVisit) {
        if (!result.isNull()) return;

        if (condition.test(typeToVisit)) {
          result.set(true);
          return;
        }

        super.visitJSType(typeToVisit);
      }
    });

    return !result.isNull();
  }


  /**
   * Applies the strict flag to every nested type through a transformer, unlike copyWithStrict,
   * which changes only the top-level type.
   */
  @Contract("!null, _ -> !null")
  public static JSType copyWithStrictRecursive(@Nullable JSType type, final boolean strict) {
    if (type == null) return null;

    return type.transformTypeHierarchy(new JSCopyWithStrictTransformer(strict));
  }

  @Contract("!null, _ -> !null")
  public static JSType copyWithStrict(@Nullable JSType type, final boolean strict) {
    if (type == null) return null;

    return type.copyWithStrict(strict);
  }

  @Contract("!null, _ -> !null")
  public static @Nullable JSType copyWithLanguageOfContext(@Nullable JSType jsType, @NotNull PsiElement context){
    return copyWithLanguageRecursive(jsType, JSTypeSourceFactory.getSourceLanguage(context));
  }

  @Contract("!null, _ -> !null")
  public static @Nullable JSType copyWithLanguageRecursive(@Nullable JSType jsType, @NotNull JSTypeSource.SourceLanguage language){
    return JSTypeBaseImpl.copyWithLanguageRecursive(jsType, language);
  }

  /**
   * Returns only the options that should be added to the set. A non-strict union is split into
   * members, each copied as non-strict. With an empty set, all of them are returned. Otherwise
   * members already present are skipped. Non-TypeScript options are capped: six are added, and the
   * seventh adds a non-strict any instead (if the set lacks one) and ends the loop. Example: eight
   * new JavaScript members give six members and any.
   */
  public static @NotNull List<JSType> addPossibleOption(@NotNull Set<? extends JSType> types, @NotNull JSType newOption) {
    int typesCount = 0;
    final JSTypeSource optionSource = newOption.getSource();
    List<JSType> typesToAdd = newOption instanceof JSUnionType && !optionSource.isStrict()
                              ? ContainerUtil.map(((JSUnionType)newOption).getTypes(), t -> copyWithStrict(t, false))
                              : Collections.singletonList(newOption);

    List<JSType> result = new SmartList<>();
    if (types.isEmpty()) {
      result.addAll(typesToAdd);

      return result;
    }

    for (JSType typeToAdd : typesToAdd) {
      if (types.contains(typeToAdd)) continue;

      if (newOption.isTypeScript() || typesCount <= 5) {
        result.add(typeToAdd);
        typesCount++;
      }
      else {
        final JSAnyType anyType = JSAnyType.getWithLanguage(optionSource.getLanguage(), false);

        if (!types.contains(anyType)) result.add(anyType);
        break;
      }
    }
    return result;
  }

  /** Whether new properties may be defined on a value of the type, resolving it first. */
  public static boolean isNewPropertiesDefinitionAllowed(@Nullable JSType type) {
    return isNewPropertiesDefinitionAllowed(type, true);
  }

  /** Whether the type has a call signature (construct signatures not counted). */
  public static boolean hasFunctionType(@NotNull JSType type) {
    return hasFunctionType(type, false, null);
  }

  /** As the two-argument form, on the resolved (substituted) type when asked. */
  @Nullable
  public static JSNamespace getNamespaceMatchingType(@NotNull JSType type, boolean resolved, boolean forcedExplicitlyDeclared) {
    return getNamespaceMatchingType(resolved ? type.substitute() : type, forcedExplicitlyDeclared);
  }

  /** The named type the type is, unwrapping decorations and generic applications; null when there is none. */
  @Nullable
  public static JSNamedType getNamedType(@NotNull JSType type) {
    // A named type is returned before decorations are removed; otherwise one decoration layer is
    // removed and generic applications are followed down to their base.
    if (type instanceof JSNamedType) return (JSNamedType)type;
    type = unwrapDecorations(type);
    if (type instanceof JSGenericTypeImpl) {
      return getNamedType(((JSGenericTypeImpl)type).getType());
    }
    return null;
  }

  /** As the three-argument form, with the element the types come from handed to the processor. */
  public static boolean processExpandedType(final JSTypeProcessor processor,
                                            final @Nullable JSType type,
                                            final @NotNull JSEvaluateContext context,
                                            final @Nullable PsiElement source) {
    // Every type seen on one expansion step is handed to the processor with complete substitution
    // on and no recursion; the processor's return value is not used.
    return JSTypeUtils.processExpandedType(
      (t) -> {
        processor.process(t, context, source);

        return true;
      },
      type, true, false, false
    );
  }

  /** The type with the given source on it and on every type nested in it. */
  @Contract(value = "!null, _ -> !null")
  public static JSType copyWithNewSourceRecursive(@Nullable JSType type, @NotNull JSTypeSource source) {
    if (type == null) return null;
    // The same source means nothing changes, so the original object is returned.
    if (source == type.getSource()) return type;
    return JSTypeBaseImpl.replaceSourceRecursive(type, source);
  }

  public static boolean processExpandedType(final JSTypeProcessor processor,
                                            final @Nullable JSType type,
                                            final @NotNull JSEvaluateContext context) {
    // Same one-step walk as the four-argument form, without a source element.
    return JSTypeUtils.processExpandedType(
      (t) -> {
        processor.process(t, context);

        return true;
      },
      type, true, false, false
    );
  }

  /**
   * Default walk: plain substitution, full recursion, and only the final types of each expansion
   * go to the processor.
   */
  public static boolean processExpandedType(@NotNull Processor<? super JSType> processor, @Nullable final JSType type) {
    return processExpandedType(processor, type, false, true, true);
  }

  public static boolean processExpandedType(@NotNull Processor<? super JSType> _processor,
                                            @Nullable final JSType type,
                                            boolean completeSubstitute,
                                            boolean recurse,
                                            boolean processOnlyFinalType) {
    return processExpandedType(
      _processor,
      type,
      completeSubstitute,
      recurse,
      processOnlyFinalType,
      null
    );
  }

  /**
   * Creates the set lazily and seeds it with the current type's id, so an expansion leading back
   * to the start type is caught.
   */
  private static Set<JSResolvedTypeId> getOrCreateProcessingSet(@NotNull JSType type, @Nullable Set<JSResolvedTypeId> processedTypeIds) {
    if (processedTypeIds != null) return processedTypeIds;

    final HashSet<JSResolvedTypeId> set = new HashSet<>();
    set.add(type.getResolvedTypeId());
    return set;
  }

  /**
   * Expands a type step by step and feeds types to the processor. A type whose id is already in
   * the set is skipped. Unions and intersections hand over their members, or their resolved form
   * for a strict TypeScript union under complete substitution. Named types follow their typedef or
   * alias. Evaluable types are substituted and wrappers unwrapped. processOnlyFinalType chooses
   * between handing over every step or only the end of each chain. Processor results are not used;
   * true is returned only when the type expanded no further or recursion was off.
   */
  public static boolean processExpandedType(@NotNull Processor<? super JSType> _processor,
                                            @Nullable final JSType type,
                                            boolean completeSubstitute,
                                            boolean recurse,
                                            boolean processOnlyFinalType,
                                            @Nullable Set<JSResolvedTypeId> processedTypeIds) {
    if (type != null && processedTypeIds != null && !processedTypeIds.add(type.getResolvedTypeId())) return false;

    if (type instanceof JSUnionOrIntersectionType) {
      boolean isStrictTypeScript = JSTypeCastUtil.isStrictTypeScriptUnionType((JSUnionOrIntersectionType)type);

      if (isStrictTypeScript && completeSubstitute) {
        JSType resolveUnionType = type.substitute();
        // If substitution leaves the union as it is, its record form is handed over instead.
        if (resolveUnionType == type) resolveUnionType = type.asRecordType();
        _processor.process(resolveUnionType);
      }
      else {
        processedTypeIds = getOrCreateProcessingSet(type, processedTypeIds);
        List<JSType> types = ((JSUnionOrIntersectionType)type).getTypes();

        // Members of an intersection built from an object literal are visited last to first.
        if (type instanceof JSIntersectionType && type.getSourceElement() instanceof JSObjectLiteralExpression) {
          types = ContainerUtil.reverse(types);
        }

        for (JSType jsType : types) {
          if (!processOnlyFinalType) _processor.process(jsType);
          if (recurse) processExpandedType(_processor, jsType, completeSubstitute, true, processOnlyFinalType, processedTypeIds);
        }
      }
      return false;
    }
    else if (type instanceof JSTypeImpl) {
      JSTypeSource typeSource = type.getSource();
      JSType typedefValue = null;

      // The typedef is consulted only for strict sources or JSDoc comments; otherwise the aliased
      // type from resolution is used.
      if (typeSource.isStrict() || typeSource.getSourceElement() instanceof JSDocComment) {
        typedefValue = ((JSTypeImpl)type).getJSTypedef();
      }

      if (typedefValue == null) typedefValue = ((JSTypeImpl)type).resolveType().getAliasedType();

      if (typedefValue != null) {
        // For a TypeScript single type reference, default generic arguments are filled in with an
        // empty argument list; if that produces an application, its substitution replaces the
        // alias value.
        if (typeSource.isTypeScript() && typeSource.getSourceElement() instanceof TypeScriptSingleType) {
          JSType expanded = JSTypeImpl.expandDefaultGenericsForSingleType(type, ContainerUtil.emptyList(), ((JSTypeImpl)type).resolveType().getDeclarations());

          if (expanded instanceof JSGenericTypeImpl) {
            typedefValue = expanded.substitute();
          }
        }

        if (!processOnlyFinalType) _processor.process(typedefValue);
        // Without recursion the walk stops after one expansion step and reports true.
        if (!recurse) return true;
        return JSTypeUtils.processExpandedType(_processor, typedefValue, completeSubstitute, true, processOnlyFinalType, getOrCreateProcessingSet(type, processedTypeIds));
      }
    } else {
      JSType newType = type;
      // Evaluable types and types awaiting substitution are substituted, except evaluable-only
      // types in JavaScript, which are left as they are.
      if ((type instanceof JSEvaluableType || type instanceof JSTypeWithIncompleteSubstitution) &&
          (!(type instanceof JSEvaluableOnlyType) || !type.isJavaScript())) {
        newType = completeSubstitute ? JSTypeWithIncompleteSubstitution.substituteCompletely(type) : type.substitute();
      }
      newType = JSTypeUtils.unwrapType(newType);

      if (type != newType) {
        if (!processOnlyFinalType) _processor.process(newType);
        if (recurse) {
          processExpandedType(_processor, newType, completeSubstitute, true, processOnlyFinalType, getOrCreateProcessingSet(type, processedTypeIds));
        }
        return false;
      }
    }
    if (processOnlyFinalType) _processor.process(type);
    return true;
  }

  /**
   * Null types become non-strict any. Code-based types are substituted first and the check
   * restarts on the result. A string literal type is compatible with any string type on the other
   * side. A non-primitive array is compatible with a primitive array or a generic ActionScript
   * vector. Equivalent types are compatible; outside ActionScript, types each directly assignable
   * to the other also are.
   */
  public static boolean areTypesCompatible(@Nullable JSType type1, @Nullable JSType type2,
                                           @Nullable ProcessingContext processingContext, @Nullable PsiElement psiContext) {
    if (type1 == null) type1 = JSAnyType.get(psiContext, false);
    if (type2 == null) type2 = JSAnyType.get(psiContext, false);

    if (type1 instanceof JSCodeBasedType) {
      JSType substitute = type1.substitute();
      if (substitute != type1) return areTypesCompatible(substitute, type2, processingContext, psiContext);
    }
    if (type2 instanceof JSCodeBasedType) {
      JSType substitute = type2.substitute();
      if (substitute != type2) return areTypesCompatible(type1, substitute, processingContext, psiContext);
    }

    if (type1 instanceof JSStringLiteralTypeImpl) {
      return type2 instanceof JSStringType;
    }

    if (type2 instanceof JSStringLiteralTypeImpl) {
      return type1 instanceof JSStringType;
    }

    if (type1 instanceof JSArrayType && !((JSArrayType)type1).isPrimitive()) {
      if (type2 instanceof JSArrayType && ((JSArrayType)type2).isPrimitive()) {
        return true;
      }
      if (JSGenericTypeImpl.isGenericActionScriptVectorType(type2)) {
        return true;
      }
    }

    if (type2 instanceof JSArrayType && !((JSArrayType)type2).isPrimitive()) {
      if (type1 instanceof JSArrayType && ((JSArrayType)type1).isPrimitive()) {
        return true;
      }
      if (JSGenericTypeImpl.isGenericActionScriptVectorType(type1)) {
        return true;
      }
    }

    final boolean eq = type1.isEquivalentTo(type2, processingContext);

    if (eq) return true;

    // Without a context element, or in ActionScript, types that are not equivalent are not
    // compatible.
    if (psiContext != null && !DialectDetector.isActionScript(psiContext)) {
      return type1.isDirectlyAssignableType(type2, processingContext) &&
             type2.isDirectlyAssignableType(type1, processingContext);
    }

    return false;
  }

  /**
   * An optional TypeScript property signature with a type gives that type widened with undefined.
   * A class gives its static type, and is checked before the general type-owner case so it does
   * not get its instance type. A getter function gives its return type. Other elements give null.
   */
  public static @Nullable JSType getTypeOfElement(@Nullable PsiElement element) {
    if ((element instanceof TypeScriptPropertySignature && ((TypeScriptPropertySignature)element).isOptional() && ((TypeScriptPropertySignature)element).getJSType() != null)) {
      return TypeScriptTypeGuard.wrapWithUndefined(((TypeScriptPropertySignature)element).getJSType(), null);
    }
    if (element instanceof JSClass) {
      return ((JSClass)element).getStaticJSType();
    }
    else if (element instanceof JSTypeOwner) {
      return ((JSTypeOwner)element).getJSType();
    }
    else if (element instanceof JSFunction && ((JSFunction)element).isGetProperty()) {
      return ((JSFunction)element).getReturnType();
    }

    return null;
  }

  /**
   * Only non-TypeScript types are considered, and the matching qualified name must be exactly
   * Vector.
   */
  public static boolean isActionScriptVectorType(@Nullable JSType type) {
    if (type == null || type.getSource().isTypeScript()) return false;

    return "Vector".equals(JSTypeUtils.getQualifiedNameMatchingType(type, false));
  }

  public static @NotNull String defaultValueOfType(@Nullable JSType retType) {
    // A missing type reads as undefined; otherwise the type gives its own default value text.
    if (retType == null) return "undefined";
    return retType.getDefaultValue();
  }

  /**
   * int, uint and Number give 0; Boolean gives false; String gives an empty string literal in
   * quotes; null and every other name give null.
   */
  @Deprecated
  public static @NonNls String defaultValueOfType(@NonNls String retType) {
    if (retType == null) return "null";
    switch (retType) {
      case "int":
      case "uint":
      case "Number":
        return "0";
      case "Boolean":
        return "false";
      case "String":
        return "\"\"";
      default:
        return "null";
    }
  }

  /**
   * Generic applications give their arguments; tuples are read as arrays; arrays give a
   * one-element list of their element type, or of any with the array's strictness when unknown;
   * aliases and constrained generic parameters are followed. Anything else gives null.
   */
  @Nullable
  public static List<JSType> getGenericTypeArguments(@Nullable JSType type) {
    if (type instanceof JSGenericTypeImpl) {
      return ((JSGenericTypeImpl)type).getArguments();
    }
    if (type instanceof JSTupleType) {
      return getGenericTypeArguments(((JSTupleType)type).toArrayType(true));
    }
    if (type instanceof JSArrayType) {
      JSType jsType = ObjectUtils.coalesce(((JSArrayType)type).getType(), JSAnyType.get(type.getSource().getSourceElement(), type.isSourceStrict()));
      return Collections.singletonList(jsType);
    }
    else if (type instanceof JSAliasTypeImpl) {
      return getGenericTypeArguments(((JSAliasTypeImpl)type).getAlias());
    }
    else if (type instanceof JSGenericParameterType) {
      final JSType constraintType = ((JSGenericParameterType)type).getConstraintType();
      if (constraintType != null) {
        return getGenericTypeArguments(constraintType);
      }
    }

    return null;
  }

  @Nullable
  public static JSType getGenericOriginalType(@Nullable JSType genericType) {
    if (genericType instanceof JSGenericTypeImpl) {
      return ((JSGenericTypeImpl)genericType).getType();
    }
    else if (genericType instanceof JSTypeWithOuterGenerics) {
      return ((JSTypeWithOuterGenerics)genericType).getOriginalType();
    }
    return null;
  }

  /**
   * The original is widened, with resolution, unless the expected type contains literal types or
   * the original is an enum literal expected as a string or number. Example: 'a' expected as
   * string becomes string; 'a' expected as 'a' | 'b' is kept.
   */
  @Contract("!null,_->!null")
  public static JSType expandEnumAndLiteralTypeByExpectedType(@Nullable JSType original, @Nullable JSType expectedType) {
    return !containsLiteralTypes(expectedType) && !isEnumLiteralWithContextNumberOrString(original, expectedType)
           ? widenLiteralTypes(original, true)
           : original;
  }

  private static boolean isEnumLiteralWithContextNumberOrString(@Nullable JSType expressionJSType, @Nullable JSType expectedType) {
    return isEnumLiteral(expressionJSType) && (expectedType instanceof JSStringType || expectedType instanceof JSNumberType);
  }

  /**
   * Type-operator-like types count at once. A generic parameter is replaced by its constraint.
   * Otherwise the expanded leaves are searched for a literal type, the result being recorded in
   * the Ref.
   */
  @Contract("null -> false")
  public static boolean containsLiteralTypes(@Nullable JSType type) {
    if (JSTypeCastUtil.isTypeOperatorLikeType(type)) return true;
    if (type instanceof JSGenericParameterImpl) {
      final JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraintType != null) type = constraintType;
    }

    if (type instanceof TypeScriptTypeOperatorJSTypeImpl) return true;

    final Ref<Boolean> hasLiteral = Ref.create(false);
    processExpandedType((t) -> {
      if (isLiteralType(t, true)) {
        hasLiteral.set(true);
        return false;
      }
      return true;
    }, type);

    return hasLiteral.get();
  }

  /**
   * Literal, template literal, keyof and enum literal types count. A conditional type counts when
   * it holds a foreign generic parameter and either branch is literal, and a TypeScript generic
   * parameter counts when its constraint is literal. With expandTypeof the expanded form is tested
   * once more, passing false so this does not repeat.
   */
  public static boolean isLiteralType(@Nullable JSType t, boolean expandTypeof) {
    if (t instanceof JSLiteralType) return true;
    if (t instanceof JSTemplateLiteralType) return true;
    if (t instanceof JSKeyofType) return true;

    if (isEnumLiteral(t)) return true;
    if (t instanceof TypeScriptConditionalTypeJSTypeImpl &&
        hasForeignGenericParameter(t) &&
        (isLiteralType(((TypeScriptConditionalTypeJSTypeImpl)t).getTypeIfTrue(), false) ||
         isLiteralType(((TypeScriptConditionalTypeJSTypeImpl)t).getTypeIfFalse(), false))) {
      return true;
    }

    if (t instanceof TypeScriptGenericParameterImpl) {
      final JSType constraintType = ((TypeScriptGenericParameterImpl)t).getConstraintType();
      if (constraintType != null && isLiteralType(constraintType, false)) return true;
    }

    if (expandTypeof) {
      return isLiteralType(TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(t), false);
    }

    return false;
  }

  @Contract("null -> false")
  public static boolean isEnumLiteral(@Nullable JSType type) {
    // Only resolvable types can be enum literals; resolution decides.
    if (!(type instanceof JSResolvableType)) return false;

    final JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
    return info.isEnumLiteral();
  }

  /**
   * A string type passes; a union of literal-candidate members passes when every member does.
   * Example: string | number fails on the number member.
   */
  @Contract("null, _ -> false")
  public static boolean isStringOrStringUnion(@Nullable JSType type, boolean allowResolve) {
    if (type == null) return false;
    if (allowResolve) type = type.substitute();

    if (type instanceof JSStringType) return true;

    if (isUnionTypeWithLiteralCandidate(type)) {
      return ((JSUnionType)type).getTypes().stream().allMatch(el -> isStringOrStringUnion(el, allowResolve));
    }

    return false;
  }

  /**
   * Unlike the string check, one literal member is enough for the union to pass.
   */
  @Contract("null -> false")
  public static boolean isLiteralOrCompositeWithLiteralType(@Nullable JSType type) {
    if (type == null) return false;

    if (isLiteralType(type, true)) return true;

    if (isUnionTypeWithLiteralCandidate(type)) {
      return ((JSUnionType)type).getTypes().stream().anyMatch(el -> isLiteralOrCompositeWithLiteralType(el));
    }

    return false;
  }

  @Contract("null -> false")
  public static boolean containsLiteralOrEnumOrPrimitiveTypes(@Nullable JSType type) {
    if (type == null) return false;

    final Ref<Boolean> hasLiteralOrPrimitiveOrEnum = Ref.create(false);
    // Every expanded leaf is visited, since the processor always returns true; primitives of
    // string, number, boolean and bigint, literal types, and named types resolving to an enum all
    // set the flag.
    processExpandedType(
      t -> {
        if (t instanceof JSStringType ||
            t instanceof JSNumberType ||
            t instanceof JSBooleanType ||
            t instanceof JSBigIntType ||
            isLiteralType(t, true)
        ) {
          hasLiteralOrPrimitiveOrEnum.set(true);
        }
        if (t instanceof JSTypeImpl) {
          JSResolvedTypeInfo info = ((JSTypeImpl)t).resolveType();
          if (info.isEnum()) hasLiteralOrPrimitiveOrEnum.set(true);
        }
        return true;
      }, type);

    return hasLiteralOrPrimitiveOrEnum.get();
  }

  @Contract("!null->!null")
  public static @Nullable JSType widenLiteralTypes(@Nullable JSType type) {
    return widenLiteralTypes(type, false);
  }

  /**
   * A widening type that allows it widens itself; a union with literal candidates is widened
   * member by member; other types are returned unchanged.
   */
  @Contract("!null,_->!null")
  public static @Nullable JSType widenLiteralTypes(@Nullable JSType type, boolean allowResolve) {
    if (type == null) return null;

    if (type instanceof JSTypeWithWidening && ((JSTypeWithWidening)type).allowWidening()) return ((JSTypeWithWidening)type).widen(allowResolve);

    if (isUnionTypeWithLiteralCandidate(type)) {
      return ((JSUnionType)type)
        .transformTypes(t -> widenLiteralTypes(t, allowResolve));
    }

    return type;
  }

  /**
   * A union qualifies when it contains, at any depth, a string, number, bigint or boolean literal
   * type, or any named type of the JSTypeImpl kind.
   */
  private static boolean isUnionTypeWithLiteralCandidate(@NotNull JSType type) {
    return type instanceof JSUnionType
           && hasTypes(type, JSStringLiteralTypeImpl.class, JSNumberLiteralTypeImpl.class, JSBigIntLiteralTypeImpl.class,
                       JSBooleanLiteralTypeImpl.class, JSTypeImpl.class);
  }

  @Contract("null -> null")
  public static JSType expandEnumLiteralIfNeeded(@Nullable JSType exprType) {
    return exprType;
  }

  /**
   * Literals are widened first. Null and undefined become any, a typeof type becomes a widening of
   * itself, and nested unions, intersections and tuples are flattened by the simple optimizer.
   */
  @Contract("!null->!null")
  public static JSType getApparentType(@Nullable JSType type) {
    type = widenLiteralTypes(type);

    if (type instanceof JSNullType || type instanceof JSUndefinedType) {
      return JSAnyType.get(type.getSource());
    }

    if (type instanceof JSTypeofTypeImpl) return JSWidenType.createWidening(type, null);

    if (hasTypes(type, JSUnionOrIntersectionType.class, JSTupleType.class)) {
      type = simpleOptimizeNestedCompositeTypes(type);
    }

    return type;
  }

  /**
   * A cacheable transformer runs over the whole hierarchy. Unions and intersections are optimized
   * without resolving, and a changed result is transformed again so newly exposed parts are
   * optimized too. Tuples are rebuilt from transformed elements while keeping their names,
   * optional start and readonly flag; the widening flag is passed as the negation of
   * allowWidening.
   */
  public static @NotNull JSType simpleOptimizeNestedCompositeTypes(@NotNull JSType type) {
    final com.intellij.util.Function<JSType, JSType> cacheableTransformation = new JSCacheableTypeTransformerBase() {
      @Override
      public @NotNull JSType fun(@NotNull JSType type) {
        if (type instanceof JSUnionOrIntersectionType) {
          final JSType optimizeTypeIfComposite =
            JSCompositeTypeImpl.optimizeTypeIfComposite(type, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE);
          if (type != optimizeTypeIfComposite) {
            JSType type2 = JSTypeUtils.transformTypeHierarchySafe(optimizeTypeIfComposite, this);
            return type2;
          }
        }
        if (type instanceof JSTupleType) {
          final JSTupleType tupleType = (JSTupleType)type;
          JSType type2 = JSCompositeTypeFactory
            .createTupleType(type.getSource(), ContainerUtil.map(tupleType.getTypes(),
                                                                 t -> JSTypeUtils.transformTypeHierarchySafe(t, this)),
                             tupleType.getNames(), !tupleType.allowWidening(), tupleType.getOptionalStart(), tupleType.isReadonly());
          return type2;
        }
        return type;
      }
    };

    type = JSTypeUtils.transformTypeHierarchySafe(type, cacheableTransformation);
    return type;
  }

  /**
   * Two string types give string unless this is TypeScript and both are literals. TypeScript then
   * uses the composite common type. Elsewhere equivalent types give the first type and different
   * ones give a non-strict any.
   */
  public static JSType getCommonType(@NotNull JSType type1, @NotNull JSType type2, @Nullable DialectOptionHolder holder, boolean allowResolve) {
    final JSTypeSource source = type1.getSource();
    final boolean isTypeScript = holder != null && holder.isTypeScript;

    if (type1 instanceof JSStringType &&
        type2 instanceof JSStringType &&
        !(isTypeScript && type1 instanceof JSStringLiteralTypeImpl && type2 instanceof JSStringLiteralTypeImpl)) {
      return JSNamedTypeFactory.createType("string", source, ((JSStringType)type1).isStaticOrInstance());
    }
    if (isTypeScript) {
      return JSCompositeTypeImpl.getCommonType(type1, type2, null, allowResolve);
    }
    else if (type1.isEquivalentTo(type2, null, allowResolve)) {
      return type1;
    }
    else {
      return JSAnyType.getWithLanguage(source.getLanguage(), false);
    }
  }

  /**
   * Every non-strict TypeScript type in the hierarchy becomes a strict any, anchored at its source
   * element when it has one. Existing any types are kept. The check looks at the substituted,
   * undecorated form, but the unchanged type is returned when no replacement applies.
   */
  public static @NotNull JSType replaceImplicitTypesWithAny(@NotNull JSType type) {
    type = JSTypeUtils.transformTypeHierarchySafe(
      type,
      t -> {
        final JSType toProcess = JSTypeUtils.getValuableType(t);

        if (t instanceof JSAnyType) return t;

        if (!toProcess.isSourceStrict() && toProcess.isTypeScript()) {
          PsiElement sourceElement = toProcess.getSource().getSourceElement();

          return sourceElement != null ? JSAnyType.get(sourceElement, true) : JSAnyType.getWithLanguage(toProcess.getSource().getLanguage(), true);
        }
        return t;
      });
    return type;
  }

  /**
   * Code-based types also count as any here, along with any itself and unions that report
   * themselves as any.
   */
  public static boolean isAnyType(final JSType expressionType) {
    return expressionType instanceof JSAnyType ||
           (expressionType instanceof JSUnionType &&((JSUnionType)expressionType).isAnyType()) ||
           expressionType instanceof JSCodeBasedType;
  }

  /**
   * Upper bound on wrapper layers unwrapType removes, so a chain of wrappers that loops back
   * cannot run forever.
   */
  public static final int MAX_ALIASES_TO_UNWRAP = 10;

  /**
   * Peels wrapper layers until a non-wrapper or the limit. Example: three nested wrappers around
   * string give string; a chain longer than ten stops at the tenth inner layer.
   */
  @Contract("!null->!null;null->null")
  public static JSType unwrapType(@Nullable final JSType topOwnerType) {
    JSType ownerType = topOwnerType;
    for (int i = 0; ownerType instanceof JSWrapperType && i < MAX_ALIASES_TO_UNWRAP; i++) {
      ownerType = ((JSWrapperType)ownerType).getOriginalType();
    }

    return ownerType;
  }

  public static boolean isNullOrUndefinedType(@Nullable JSType type) {
    return type instanceof JSUndefinedType || type instanceof JSNullType;
  }

  /**
   * True only when resolution finds exactly one type alias declaration.
   */
  public static boolean isSingleTypeAlias(@NotNull JSType arrayType) {
    return arrayType instanceof JSResolvableType && ((JSResolvableType)arrayType).resolveType().getDeclarationsOfType(TypeScriptTypeAlias.class).size() == 1;
  }

  /**
   * One generic application is looked through; only AsyncIterableIterator and AsyncGenerator names
   * count, matched by qualified name.
   */
  public static boolean isAsyncIterable(final @Nullable JSType type) {
    boolean isAsyncIterable = false;
    JSType innerType = type;
    if (innerType instanceof JSGenericTypeImpl) {
      innerType = ((JSGenericTypeImpl)innerType).getType();
    }
    if (innerType instanceof JSNamedType) {
      String typeName = ((JSNamedType)innerType).getQualifiedName().getQualifiedName();
      if ("AsyncIterableIterator".equals(typeName) || "AsyncGenerator".equals(typeName)) {
        isAsyncIterable = true;
      }
    }
    return isAsyncIterable;
  }

  /**
   * Only the top level is flattened; a union nested in a member stays as one entry.
   */
  public static void addAllUnionParts(final @NotNull JSType jsType, final @NotNull List<@NotNull JSType> allTypes) {
    if (jsType instanceof JSUnionType) {
      allTypes.addAll(((JSUnionType)jsType).getTypes());
    }
    else {
      allTypes.add(jsType);
    }
  }

  /**
   * In the ECMA4 dialect types are folded pairwise with getCommonType, stopping once the result is
   * any and falling back to a non-strict any when nothing was found. Every other dialect, and a
   * null context, uses the TypeScript rules.
   */
  public static @NotNull JSType getCommonType(final @NotNull Collection<? extends TypeProvider> providers,
                                              final @Nullable PsiElement context,
                                              boolean allowResolve) {
    final DialectOptionHolder holder = context == null ? null : DialectDetector.dialectOfElement(context);

    if (holder != null && holder.isECMA4) {
      JSType commonType = null;

      for (TypeProvider provider : providers) {
        final JSType exprType = provider.getType();
        commonType = commonType != null && exprType != null ? JSTypeUtils.getCommonType(commonType, exprType, holder, allowResolve) : exprType;

        if (commonType instanceof JSAnyType) break;
      }
      if (commonType == null) commonType = JSAnyType.get(context, false);

      return commonType;
    }

    return JSTypeUtils.getTypeScriptCommonType(providers, context, allowResolve);
  }

  /**
   * An any type from any provider is returned at once. If a plain string type is present, string
   * literal types are dropped so the result is not a union of string with its literals. Example:
   * 'a' and string give string.
   */
  public static @NotNull JSType getTypeScriptCommonType(final @NotNull Collection<? extends TypeProvider> providers,
                                                        final @Nullable PsiElement context,
                                                        boolean allowResolve) {
    List<JSType> types = new ArrayList<>(providers.size());
    boolean hasStringType = false;

    for (TypeProvider provider : providers) {
      final JSType type = provider.getType();

      if (type instanceof JSAnyType) return type;

      types.add(type);

      if (type instanceof JSStringType && !(type instanceof JSStringLiteralTypeImpl)) {
        hasStringType = true;
      }
    }

    if (hasStringType) {
      types = ContainerUtil.filter(types, t -> !(t instanceof JSStringLiteralTypeImpl));
    }

    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(context, true);
    final JSType commonType = JSCompositeTypeImpl.getCommonType(types, source, allowResolve);

    return commonType;
  }

  /**
   * A missing target type accepts every value.
   */
  private static boolean isAssignableType(@Nullable JSType thisType, @Nullable JSType elementType, ProcessingContext processingContext) {
    return thisType == null ||
           thisType.isDirectlyAssignableType(elementType,
                                             processingContext);
  }

  /**
   * Each type becomes a required, non-rest parameter decorator, with the fourth flag set to true.
   */
  public static List<JSParameterTypeDecorator> getParameterTypeDecorators(final List<? extends JSType> parameters) {
    List<JSParameterTypeDecorator> decorators = new ArrayList<>(parameters.size());
    for (JSType parameter : parameters) {
      decorators.add(new JSParameterTypeDecoratorImpl(parameter, false, false, true));
    }
    return decorators;
  }

  /**
   * Both static gives static; otherwise either instance gives instance; everything else gives
   * unknown. Example: static with unknown gives unknown.
   */
  public static @NotNull JSContext combineJSContexts(@NotNull JSContext f, @NotNull JSContext g){
    return f == JSContext.STATIC && g == JSContext.STATIC
           ? JSContext.STATIC
           : f == JSContext.INSTANCE || g == JSContext.INSTANCE
             ? JSContext.INSTANCE
             : JSContext.UNKNOWN;
  }

  /**
   * Caches keyed on this dependency are dropped on every PSI modification.
   */
  public static @NotNull Object getTypeInvalidationDependency() {
    return PsiModificationTracker.MODIFICATION_COUNT;
  }

  /**
   * Copies the map entries into pairs in the map's iteration order and builds the record from
   * them.
   */
  @Nullable
  public static JSRecordType buildRecordTypeFromProperties(final @NotNull Project project,
                                                           final @NotNull Map<JSQualifiedName, String> properties,
                                                           final @NotNull Set<JSQualifiedName> optional,
                                                           final @NotNull JSTypeSource typeSource)  {

    final List<Pair<JSQualifiedName, String>> list = new ArrayList<>(properties.size());
    for (Map.Entry<JSQualifiedName, String> entry : properties.entrySet()) {
      list.add(Pair.create(entry.getKey(), entry.getValue()));
    }

    return buildRecordTypeFromQualifiedNames(project, list, optional, typeSource);
  }

  /**
   * Builds a tree keyed by name components, parses each leaf type as a parameter type, and turns
   * the tree into nested records. Example: a.b with string and a.c with number give a record with
   * member a holding members b and c. With no properties the root has no children and no type, so
   * null is returned.
   */
  @Nullable
  public static JSRecordType buildRecordTypeFromQualifiedNames(final @NotNull Project project,
                                                               final @NotNull Collection<? extends Pair<JSQualifiedName, String>> qualifiedNames,
                                                               final @NotNull Set<JSQualifiedName> optional,
                                                               final @NotNull JSTypeSource typeSource){
    RecordTypeNode root = new RecordTypeNode();

    for (Pair<JSQualifiedName, String> property : qualifiedNames) {
      final List<String> components = property.getFirst().toComponents();
      RecordTypeNode currentPath = root;

      for (int i = 0; i < components.size(); i++) {
        String component = components.get(i);
        RecordTypeNode child = currentPath.myChildren.get(component);

        if (child == null) {
          child = new RecordTypeNode();
          // Optionality is decided only when a node is first created, from whether the full name
          // being added is in the optional set; intermediate nodes take it from the first property
          // that creates them.
          child.myOptional = optional.contains(property.getFirst());
          currentPath.myChildren.put(component, child);
        }
        currentPath = child;

        if (i == components.size() - 1) {
          final String typeString = property.getSecond();

          // An empty or null type string leaves the node's type null.
          if (!StringUtil.isEmpty(typeString)) {
            final JSTypeParser parser = new JSTypeParser(typeString, typeSource);
            final JSParameterTypeDecorator decorator = parser.parseParameterType();

            if (decorator != null) {
              currentPath.myType = decorator.getSimpleType();
              // Optionality from the parsed type is combined with the flag from the set, so either
              // source makes the member optional.
              currentPath.myOptional |= decorator.isOptional();
            }
          }
        }
      }
    }
    return (JSRecordType)buildTypeFromRecordTypeNode(root, typeSource);
  }

  @Nullable
  private static JSType buildTypeFromRecordTypeNode(@NotNull RecordTypeNode node, @NotNull JSTypeSource typeSource) {
    // A leaf gives its parsed type; a node with children becomes a record and its own parsed type
    // is not used.
    if (node.myChildren.isEmpty()) return node.myType;

    final List<JSRecordType.TypeMember> typeMembers = new ArrayList<>(node.myChildren.size());
    for (Map.Entry<String, RecordTypeNode> entry : node.myChildren.entrySet()) {
      final RecordTypeNode childNode = entry.getValue();
      final JSType type = buildTypeFromRecordTypeNode(childNode, typeSource);

      typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(entry.getKey(), type, childNode.myOptional, false));
    }

    return new JSRecordTypeImpl(typeSource, typeMembers);
  }

  /**
   * One node per name component: child nodes in insertion order, whether the member is optional,
   * and the parsed type for a leaf.
   */
  private static class RecordTypeNode {
    Map<String, RecordTypeNode> myChildren = new LinkedHashMap<>();
    boolean myOptional;
    JSType myType;
  }

  @Contract("!null,_ -> !null; null,_ -> null")
  public static JSType transformTypeHierarchySafe(@Nullable JSType type, @NotNull com.intellij.util.Function<? super JSType, ? extends JSType> transformation) {
    if (type == null) return null;

    return type.transformTypeHierarchy(transformation::fun);
  }

  /**
   * True for unions, intersections, ordinary function types and keyof types.
   */
  public static boolean isNeedWrapTypeForSerialization(@Nullable JSType type) {
    return type instanceof JSUnionOrIntersectionType || type instanceof JSFunctionTypeImpl || type instanceof JSKeyofType;
  }

  /**
   * Only local namespaces have a scope: a file source element is its own scope, any other gives
   * its lexical scope or file, and no source element gives null.
   */
  public static @Nullable PsiElement getLocalScopeFromSource(@NotNull JSNamespace namespace) {
    if (!namespace.isLocal()) return null;
    PsiElement sourceElement = namespace.getSource().getSourceElement();
    if (sourceElement instanceof PsiFile) return sourceElement;
    return sourceElement != null ? JSUseScopeProvider.getLexicalScopeOrFile(sourceElement) : null;
  }

  /**
   * Null and undefined members are removed by optimization. If what remains is still null or
   * undefined, never is returned. Example: string | null gives string.
   */
  @Contract("null -> null; !null -> !null")
  public static @Nullable JSType removeNullableComponents(@Nullable JSType jsType) {
    if (jsType == null) return null;

    JSType optimized = JSCompositeTypeImpl.optimizeTypeIfComposite(jsType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED);

    if (isNullOrUndefinedType(optimized)) {
      return new TypeScriptNeverJSTypeImpl(optimized.getSource());
    }
    return optimized;
  }

  /**
   * Falsy members are removed; if the remainder is still falsy, never is returned.
   */
  @Contract("null -> null; !null -> !null")
  public static @Nullable JSType removeFalsyComponents(@Nullable JSType jsType) {
    if (jsType == null) return null;

    JSType optimized = JSCompositeTypeImpl.optimizeTypeIfComposite(jsType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_FALSY);

    if (JSTypeCastUtil.isFalsy(optimized)) {
      return new TypeScriptNeverJSTypeImpl(optimized.getSource());
    }
    return optimized;
  }

  /**
   * A local namespace passes. Otherwise the name must be top level, with no parent, and equal to
   * the name of its named source element, and that element must have a lexical scope.
   */
  public static boolean isLocalOrFromSource(@NotNull JSNamespace namespace) {
    if (namespace.isLocal()) return true;
    final JSQualifiedName qualifiedName = namespace.getQualifiedName();
    if (qualifiedName == null || qualifiedName.getParent() != null) return false;
    final PsiElement sourceElement = namespace.getSourceElement();
    if (sourceElement instanceof JSNamedElement) {
      if (qualifiedName.getName().equals(((JSNamedElement)sourceElement).getName()) &&
          JSUseScopeProvider.getLexicalScope(sourceElement) != null) {
        return true;
      }
    }
    return false;
  }
}

/*
 * Static helpers for the JavaScript/TypeScript type model: they turn type strings into JSType
 * objects and back, classify types (instance, array-like, promise, iterable, literal, enum), pull
 * component types out of arrays, tuples, generics and iterator protocols, apply generic
 * substitutions, and check argument lists against parameter lists. Most methods first unwrap their
 * input (substitute, strip decorations, peel wrappers) and then either test its concrete class or
 * walk its structure with type transformers and visitors. Results therefore depend on the type's
 * source strictness and language. The class keeps no mutable state; its only static values are an
 * immutable name set and a limit on wrapper unwrapping.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeSignatureChooser;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.impl.ES6ReferenceListImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluatorBase;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.stubs.JSGenericsIndex;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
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
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionType;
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
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpreadType;
import com.intellij.lang.javascript.psi.types.JSSpreadTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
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
import com.intellij.lang.javascript.psi.types.JSWidenType;
import com.intellij.lang.javascript.psi.types.JSWrapperType;
import com.intellij.lang.javascript.psi.types.TypeScriptConditionalTypeGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptConditionalTypeJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptJSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeOperatorJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypePredicateTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyTypeofType;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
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
import com.intellij.util.Function;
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
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static helpers and two constants; the private constructor further down keeps it from
 * being instantiated.
 */
public class JSTypeUtils {

  /**
   * Base names that isPromiseOrPromiseLike accepts; a named type counts as promise-like only when
   * its name is one of these two.
   */
  private static final Set<String> PROMISE_LIKE_NAMES = ContainerUtil.immutableSet("Promise", "PromiseLike");

  /**
   * Upper bound on how many JSWrapperType layers unwrapType peels, so that loop ends even if each
   * original type is yet another wrapper.
   */
  public static final int MAX_ALIASES_TO_UNWRAP = 10;

  /**
   * Maps an element that may come from a completion copy back to the original tree. Implicit
   * variables are returned unchanged. Next the completion original is preferred, and failing that
   * the element at the same start offset in the original file is looked up, which can be null when
   * nothing sits at that offset.
   */
  public static @Nullable PsiElement getScopeInOriginalTree(@NotNull PsiElement scope) {
    if (scope instanceof ImplicitJSVariableImpl) return scope;
    PsiElement originalElement = CompletionUtilCoreImpl.getOriginalElement(scope);
    if (originalElement != null) return originalElement;
    // The offset fallback relies on the copy and the original file sharing text offsets at the
    // scope's start.
    PsiElement someElementAtOriginalTree = scope.getContainingFile().getOriginalFile().findElementAt(scope.getTextRange().getStartOffset());
    return someElementAtOriginalTree;
  }

  private JSTypeUtils() {
  }

  /**
   * Only the ActionScript integer names int and uint become Number; any other string, including
   * null, comes back unchanged.
   */
  public static String transformActionScriptSpecificTypesIntoEcma(String type) {
    if ("int".equals(type) || "uint".equals(type)) {
      type = "Number";
    }
    return type;
  }

  /**
   * True only for a namespace in INSTANCE context that is not itself a declaration; null and
   * non-namespace types fail the instanceof test.
   */
  public static boolean isInstanceType(@Nullable JSType type) {
    return type instanceof JSNamespace && ((JSNamespace)type).getJSContext() == JSContext.INSTANCE && !((JSNamespace)type).isDeclaration();
  }

  /**
   * Unlike isInstanceType, this substitutes and strips one decoration first, and does not reject
   * declarations, so an INSTANCE-context declaration namespace also passes.
   */
  public static boolean isInstanceOrPrototype(@Nullable JSType type) {
    type = JSTypeUtils.getValuableType(type);
    return type instanceof JSNamespace && ((JSNamespace)type).getJSContext() == JSContext.INSTANCE;
  }

  /**
   * Decides whether assigning an unknown property on a value of this type is accepted. A null type
   * is unknown and accepted. The order of checks matters: broad types (any, Object, arrays,
   * tuples, functions, map-like generics) accept first, then any non-strict source accepts, and
   * only then are strict instance types rejected. After that, fresh object literals accept and
   * JavaScript record types written in doc comments or implicit elements reject.
   */
  public static boolean isNewPropertiesDefinitionAllowed(@Nullable JSType type, boolean allowResolve) {
    if (type == null) return true;
    // With allowResolve the type is substituted before classification, so code-based types are
    // judged by what they evaluate to; without it the raw type is classified.
    type = allowResolve ? type.substitute() : type;
    type = JSTypeUtils.unwrapDecorations(type);
    if (type instanceof JSAnyType ||
        type instanceof JSObjectType ||
        type instanceof JSArrayType ||
        type instanceof JSTupleType ||
        type instanceof JSPrimitiveFunctionType ||
        type instanceof JSFunctionTypeImpl ||
        isMapType(type)) {
      return true;
    }

    // Because this test runs before isInstanceType, an inferred (non-strict) instance type still
    // accepts new properties; only declared instance types reach the rejection below.
    if (!type.isSourceStrict()) return true;

    if (isInstanceType(type)) {
      return false;
    }

    if (type instanceof JSFreshObjectLiteralType) {
      return true;
    }

    // Reached only by strict types that are neither broad, instance nor fresh literal; other
    // record types fall through to the final true.
    if(type instanceof JSRecordType &&
       type.isJavaScript() &&
       (type.getSourceElement() instanceof PsiComment || type.getSourceElement() instanceof JSImplicitElement)) {
      return false; // not allow any access in JSDoc to not existing property
    }
    return true;
  }

  /**
   * A decorated type is unwrapped one level through getOriginalType. isRestrictiveType is false
   * for null, so the && guards the getSource call.
   */
  public static boolean isStrictType(@Nullable JSType type) {
    if (type instanceof JSDecoratedType) type = ((JSDecoratedType)type).getOriginalType();
    return isRestrictiveType(type) && type.getSource().isStrict();
  }

  /**
   * Restrictive means anything except null, any, a union that reports isAnyType, and the Object
   * type.
   */
  @Contract("null -> false")
  public static boolean isRestrictiveType(@Nullable JSType type) {
    return type != null && !(type instanceof JSAnyType) && !(type instanceof JSUnionType && ((JSUnionType)type).isAnyType()) &&
           !(type instanceof JSObjectType);
  }

  /**
   * ECMA-sourced types are rendered as their simple type text; all other sources go through
   * JSTypeSerializer into a fresh builder. Null in gives null out.
   */
  @Nullable
  @Contract("null -> null; !null -> !null")
  public static String serializeType(@Nullable JSType type) {
    if (type == null) return null;

    if (type.getSource().isEcma()) {
      return type.getTypeText(JSType.TypeTextFormat.SIMPLE);
    }

    StringBuilder builder = new StringBuilder();
    JSTypeSerializer.TYPE_SERIALIZER.write(type, builder);
    return builder.toString();
  }

  /**
   * Delegates to createType(typeString, source) with no comment allowed after the type; an empty
   * string returns null from there.
   */
  @Nullable
  @Contract("null, _ -> null; !null, _ -> !null")
  public static JSType parseSerializedOrJSDocType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return createType(typeString, source);
  }

  /**
   * Same delegation as parseSerializedOrJSDocType: createType without comment allowance, null for
   * null or empty input.
   */
  @Nullable
  @Contract("null, _ -> null; !null, _ -> !null")
  public static JSType parseSerializedType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return createType(typeString, source);
  }

  /**
   * Builds the parser in JSDoc mode (third constructor argument true) and parses without allowing
   * a trailing comment; null or empty text returns null before any parsing.
   */
  @Nullable
  public static JSType createTypeFromJSDoc(@Nullable String typeString, @NotNull JSTypeSource source) {
    if (StringUtil.isEmpty(typeString)) return null;
    JSTypeParser parser = new JSTypeParser(typeString, source, true);
    return parser.parse(false);
  }

  @Nullable
  public static JSType createType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return createType(typeString, source, false);
  }

  /**
   * Non-JSDoc parser; allowCommentAfterType is passed straight to parse. Null or empty text yields
   * null.
   */
  @Nullable
  public static JSType createType(@Nullable String typeString, @NotNull JSTypeSource source, boolean allowCommentAfterType) {
    if (StringUtil.isEmpty(typeString)) return null;
    JSTypeParser parser = new JSTypeParser(typeString, source);
    return parser.parse(allowCommentAfterType);
  }

  @Nullable
  public static JSParameterTypeDecorator createParameterType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return createParameterType(typeString, source, false, false);
  }

  /**
   * Like createType but returns a parameter decorator from parseParameterType; isFromJSDoc picks
   * the parser mode. Null or empty text yields null.
   */
  @Nullable
  public static JSParameterTypeDecorator createParameterType(@Nullable String typeString, @NotNull JSTypeSource source,
                                                             boolean allowCommentAfterType,
                                                             boolean isFromJSDoc) {
    if (StringUtil.isEmpty(typeString)) return null;
    JSTypeParser parser = new JSTypeParser(typeString, source, isFromJSDoc);
    return parser.parseParameterType(allowCommentAfterType);
  }

  /**
   * Alias and other expandable forms are expanded by expandAndOptimizeTypeRecursive first. Arrays,
   * generic arrays and tuples qualify directly; a generic parameter qualifies only when it has a
   * constraint that isIterableCollectionType accepts. Any other type, or null, gives false.
   */
  @Contract("null -> false")
  public static boolean isArrayLikeType(@Nullable JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type instanceof JSArrayType || type instanceof JSGenericTypeImpl && JSArrayType.isGenericArray((JSGenericTypeImpl)type) || type instanceof JSTupleType) {
      return true;
    }

    if (type instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      return constraintType != null && isIterableCollectionType(constraintType);
    }

    return false;
  }

  /**
   * Checks run from cheapest to most costly: indexable without indexers, typed-array names,
   * IArguments, and finally conversion to a record type that must have a [Symbol.iterator]
   * property.
   */
  public static boolean isIterableCollectionType(@NotNull JSType type) {
    if (JSTypeUtils.isIndexableType(type)) return true;
    if (JSNamedType.isNamedTypeWithNames(type, JSCommonTypeNames.TYPED_ARRAY_NAMES)) return true;
    if (JSNamedType.isNamedTypeWithName(type, "IArguments")) return true;
    JSRecordType recordType = type.asRecordType();
    return recordType.hasProperty("[Symbol.iterator]");
  }

  /**
   * Indexers are excluded, so an object type with only an index signature is not indexable here.
   */
  public static boolean isIndexableType(@NotNull JSType type) {
    return getIndexableComponentType(type, false) != null;
  }

  /**
   * Accepts only a generic with exactly two arguments whose named base has simple text Array,
   * Object, Map or WeakMap; e.g. Map<string, number> passes while Array<T>, having one argument,
   * fails the size test.
   */
  public static boolean isMapType(@NotNull JSType type) {
    if (!(type instanceof JSGenericTypeImpl && ((JSGenericTypeImpl)type).getArguments().size() == 2)) return false;
    JSType baseType = ((JSGenericTypeImpl)type).getType();
    if (!(baseType instanceof JSNamedType)) return false;
    String typeText = baseType.getTypeText(JSType.TypeTextFormat.SIMPLE);
    return "Array".equals(typeText) || "Object".equals(typeText) || "Map".equals(typeText) || "WeakMap".equals(typeText);
  }

  /**
   * Substitutes and strips one decoration, then compares the qualified name; since
   * getQualifiedNameMatchingType recurses into a generic's base, Promise<number> matches as well
   * as a bare Promise.
   */
  public static boolean isExactlyPromiseLikeType(@Nullable JSType type) {
    type = JSTypeUtils.getValuableType(type);
    if (type == null) return false;
    String qualifiedName = JSTypeUtils.getQualifiedNameMatchingType(type, false);
    return "Promise".equals(qualifiedName) || "PromiseLike".equals(qualifiedName);
  }

  /**
   * After substitution, accepts a promise type, a generic with a promise base, or a union whose
   * members all pass recursively or are non-strict any. E.g. Promise<A> | inferred any passes,
   * while Promise<A> | string fails because string matches neither branch.
   */
  public static boolean isPromiseLikeType(@Nullable JSType type) {
    if (type == null) return false;
    type = type.substitute();
    if (isExactlyPromiseLikeType(type)) return true;
    if (type instanceof JSGenericTypeImpl && isExactlyPromiseLikeType(((JSGenericTypeImpl)type).getType())) return true;
    return type instanceof JSUnionType &&
           ((JSUnionType)type).getTypes().stream()
             .allMatch(type1 -> type1 instanceof JSAnyType && !type1.isSourceStrict() || isPromiseLikeType(type1));
  }

  /**
   * Builds Promise<jsType>, with the Promise name created as explicitly declared at the source's
   * element.
   */
  @NotNull
  public static JSType wrapInPromiseType(@NotNull JSType jsType, @NotNull JSTypeSource typeSource) {
    JSType promiseType = JSNamedTypeFactory.createExplicitlyDeclaredType("Promise", typeSource.getSourceElement());
    return new JSGenericTypeImpl(typeSource, promiseType, jsType);
  }

  /**
   * Returns T for Promise<T> or PromiseLike<T> directly. Otherwise a generic type contributes a
   * substitutor built from its arguments and its base type is searched instead. A promise base
   * left after that yields null, and anything else is resolved through its class hierarchy; e.g.
   * for class MyP<T> extends Promise<T>, MyP<string> gives string.
   */
  @Nullable
  public static JSType getPromiseComponentTypeOrNull(@NotNull JSType type) {
    JSType promiseArg = getIfGenericPromise(type);
    if (promiseArg != null) return promiseArg;

    JSTypeSubstitutor externalSubstitutor = JSTypeSubstitutor.EMPTY;
    if (type instanceof JSGenericTypeImpl) {
      externalSubstitutor = getSubstitutorFromType((JSGenericTypeImpl)type);
      type = ((JSGenericTypeImpl)type).getType();
    }

    // A bare Promise or PromiseLike here has no argument to recover, so the hierarchy search is
    // skipped.
    if (isPromiseOrPromiseLike(type)) return null;

    return processPromiseInHierarchy(type, externalSubstitutor);
  }

  /**
   * Visits each class the type resolves to and walks its hierarchy with the outer substitutor. The
   * first promise-like ancestor that yields a generic argument sets the result and stops the walk.
   * Classes are tried in declaration order and the first hit wins; null when no class yields one.
   */
  @Nullable
  private static JSType processPromiseInHierarchy(@NotNull JSType type, @NotNull JSTypeSubstitutor externalSubstitutor) {
    if (!(type instanceof JSResolvableType)) return null;

    JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
    for (JSClass aClass : info.getDeclarationsOfType(JSClass.class)) {
      Ref<JSType> result = Ref.create(null);
      JSClassUtils.JSClassHierarchyProcessor processor = (aClass1, typeSubstitutor, fromImplements, isStatic, depth) -> {
        JSType jsType = aClass1.getJSType();
        if (isPromiseOrPromiseLike(jsType)) {
          // An ancestor that declares type parameters is rebuilt as generic over its own
          // parameters so that the hierarchy substitutor has parameters to replace; without this,
          // getIfGenericPromise would see a non-generic type and return null.
          if (aClass1 instanceof TypeScriptTypeParameterListOwner) {
            jsType = JSTypeUtils.createNotSubstitutedGenericType((TypeScriptTypeParameterListOwner)aClass1, jsType);
          }
          JSType genericType = applyGenericArguments(jsType, typeSubstitutor);
          JSType promiseType = getIfGenericPromise(genericType);
          if (promiseType != null) {
            result.set(promiseType);
            return false; //stop hierarchy processing, result is set
          }
        }
        return true;
      };

      JSClassUtils.processClassesInHierarchy(aClass, true, processor, Conditions.alwaysTrue(), externalSubstitutor);
      if (!result.isNull()) return result.get();
    }
    return null;
  }

  /**
   * Produces Owner<P1..Pn> whose arguments are the owner's own type parameters as generic
   * parameter types, each sourced from its declaration; e.g. for Foo<A, B> the result is Foo<A, B>
   * with A and B left unresolved.
   */
  @NotNull
  public static JSGenericTypeImpl createNotSubstitutedGenericType(@NotNull TypeScriptTypeParameterListOwner aClass1,
                                                                  @NotNull JSType jsType) {
    return new JSGenericTypeImpl(jsType.getSource(), jsType,
                                 ContainerUtil.map(aClass1.getTypeParameters(), p ->
                                   new JSGenericParameterImpl(p.getGenericId(), JSTypeSourceFactory.createTypeSource(p, true), false)));
  }

  /**
   * Returns the first non-empty substitutor among the type-parameter owners the base resolves to.
   * EMPTY comes back when the base cannot be resolved or no owner maps any argument.
   */
  @NotNull
  private static JSTypeSubstitutor getSubstitutorFromType(@NotNull JSGenericTypeImpl type) {
    JSType inner = type.getType();
    if (!(inner instanceof JSResolvableType)) return JSTypeSubstitutor.EMPTY;

    for (TypeScriptTypeParameterListOwner owner : ((JSResolvableType)inner).resolveType().getDeclarationsOfType(TypeScriptTypeParameterListOwner.class)) {
      JSTypeSubstitutor typeSubstitutor = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(owner, type);
      if (typeSubstitutor != null && !typeSubstitutor.isEmpty()) return typeSubstitutor;
    }

    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * Only generic types are considered; the hierarchy flag lets a subclass of Promise be recognised
   * through its ancestors.
   */
  @Nullable
  private static JSType getIfGenericPromise(@NotNull JSType type) {
    if (!(type instanceof JSGenericTypeImpl)) return null;
    return getSingleGenericArgTypeFromGenericType(((JSGenericTypeImpl)type), JSTypeUtils::isPromiseOrPromiseLike, true);
  }

  private static boolean isPromiseOrPromiseLike(JSType el) {
    return JSNamedType.isNamedTypeWithNames(el, PROMISE_LIKE_NAMES);
  }

  /**
   * Default form that also consults numeric and string index signatures of record types.
   */
  public static JSType getIndexableComponentType(@Nullable JSType type) {
    return getIndexableComponentType(type, true);
  }

  /**
   * Arrays give their element type, tuples are converted to arrays first, generics whose base is
   * in the single-component list give their argument, record types give an indexer's member type
   * when includeIndexers is set, and spreads give their component. Any other type, including null,
   * gives null.
   */
  @Nullable
  public static JSType getIndexableComponentType(@Nullable JSType type, boolean includeIndexers) {
    if (type instanceof JSArrayType) {
      // An array without a known element type yields a non-strict any of the array's source
      // language.
      return ObjectUtils.coalesce(((JSArrayType)type).getType(), JSAnyType.getWithLanguage(type.getSource().getLanguage(), false));
    }

    if (type instanceof JSTupleType) {
      // Passing false is harmless here because the converted value is an array and never reaches
      // the indexer branch.
      return getIndexableComponentType(((JSTupleType)type).toArrayType(true), false);
    }

    if (type instanceof JSGenericTypeImpl) {
      return getSingleGenericArgTypeFromGenericType(((JSGenericTypeImpl)type), JSTypeUtils::isSingleGenericComponentType, true);
    }

    if (type instanceof JSRecordType && includeIndexers) {
      JSRecordType recordType = (JSRecordType)type;
      // The numeric indexer wins over the string one: for {[i: number]: A; [k: string]: B} the
      // result is A.
      JSRecordType.IndexSignature indexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC);
      if (indexer == null) {
        indexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.STRING);
      }

      if (indexer != null) {
        return indexer.getMemberType();
      }
    }
    else if (type instanceof JSSpreadType) {
      return ((JSSpreadType)type).getComponentType();
    }

    return null;
  }

  /**
   * When the base itself is accepted, Generator and AsyncGenerator give their first argument, a
   * TypeScript base with more than one argument gives null, and otherwise the last argument is
   * returned. Examples: Array<X> gives X; Generator<Y, R, N> gives Y; a JSDoc Object<K, V> gives
   * V. If the base is not accepted and traversal is allowed, the class hierarchy is searched.
   */
  @Nullable
  public static JSType getSingleGenericArgTypeFromGenericType(@NotNull JSGenericTypeImpl genericType,
                                                              @NotNull Predicate<? super JSType> acceptType,
                                                              boolean traverseClassHierarchy) {
    JSType baseType = genericType.getType();

    if (!(baseType instanceof JSNamedType)) return null;
    List<JSType> genericArguments = genericType.getArguments();
    if (genericArguments.isEmpty()) return null;

    if (acceptType.test(baseType)) {
      if (isNewKindGenerator(baseType)) {
        return ContainerUtil.getFirstItem(genericArguments);
      }
      return genericArguments.size() != 1 && baseType.isTypeScript() ? null : genericArguments.get(genericArguments.size() - 1);
    }

    if (!traverseClassHierarchy) return null;
    if (!(baseType instanceof JSResolvableType)) return null;

    JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType)baseType).resolveType();
    JSClass sourceElement = resolvedTypeInfo.getDeclarationOfType(JSClass.class);
    if (sourceElement == null) return null;

    // Maps the declaring class's type parameters to the given arguments, so ancestors' parameters
    // can be expressed through them; non-TypeScript classes get an empty substitutor.
    JSTypeSubstitutor typeArguments =
      sourceElement instanceof TypeScriptTypeParameterListOwner ? TypeScriptGenericTypesEvaluator
        .getSubstitutorForTypeArguments((TypeScriptTypeParameterListOwner)sourceElement, genericArguments)
                                                                : JSTypeSubstitutor.EMPTY;

    Ref<JSType> indexerType = new Ref<>();

    JSClassUtils.processClassesInHierarchy(sourceElement, true, (klass, typeSubstitutor, fromImplements, fromStaticContext, depth) -> {
      // The starting class was already tested through its base above, so only other ancestors with
      // type parameters and a qualified name are examined.
      if (klass instanceof TypeScriptTypeParameterListOwner && klass != sourceElement) {
        String qualifiedName = klass.getQualifiedName();
        if (qualifiedName == null) {
          return true;
        }

        JSType type = klass.getJSType();

        if (acceptType.test(type)) {
          TypeScriptTypeParameter[] parameters = ((TypeScriptTypeParameterListOwner)klass).getTypeParameters();

          if (parameters.length == 0) return true;

          List<JSType> generics = TypeScriptGenericTypesEvaluator.buildGenericParameters(parameters);
          if (generics.size() == 0) return true;

          // The ancestor's first type parameter, mapped through the hierarchy substitutor, becomes
          // the component; e.g. for class Bag<T> extends Array<T>, Bag<string> yields string.
          indexerType.set(applyGenericArguments(generics.get(0), typeSubstitutor));
          return false;
        }
      }
      return true;
    }, Conditions.alwaysTrue(), typeArguments);

    return indexerType.get();
  }

  /**
   * Only JSTypeImpl instances are checked, by their resolved text being exactly Generator or
   * AsyncGenerator.
   */
  private static boolean isNewKindGenerator(JSType type) {
    if (!(type instanceof JSTypeImpl)) {
      return false;
    }

    String typeText = ((JSTypeImpl)type).getResolvedTypeText();
    return "AsyncGenerator".equals(typeText) || "Generator".equals(typeText);
  }

  /**
   * Whitelist of base names whose element type is a type argument. The simple text must match
   * exactly, so a name qualified with a namespace prefix is not accepted.
   */
  private static boolean isSingleGenericComponentType(@NotNull JSType baseType) {
    String s = baseType.getTypeText(JSType.TypeTextFormat.SIMPLE);
    switch (s) {
      case "Vector":
      case "Array":
      case "Object":
      case "ReadonlyArray":
      case "ArrayLike":
      case "Iterable":
      case "AsyncIterable":
      case "Iterator":
      case "Generator":
      case "AsyncIterator":
      case "AsyncGenerator":
      case "IterableIterator":
      case "AsyncIterableIterator":
      case "Set":
      case "WeakSet":
        return true;
      default:
        return false;
    }
  }

  /**
   * Allows both synchronous and asynchronous iteration.
   */
  @Nullable
  public static JSType getIterableComponentType(@NotNull JSType type) {
    return JSTypeUtils.getIterableComponentType(type, true, true);
  }

  /**
   * Order of attempts: indexable without indexers, then the sync iterator protocol, then the async
   * one, and finally index signatures. So an object with both [Symbol.iterator] and an index
   * signature yields the iterator's element type.
   */
  @Nullable
  public static JSType getIterableComponentType(@NotNull JSType type, boolean allowAsyncIterable, boolean allowNonAsyncIterable) {
    JSType realType = type.substitute();
    JSType componentType = JSTypeUtils.getIndexableComponentType(realType, false);
    if (componentType == null) {
      JSRecordType recordType = realType.asRecordType();
      JSType genericType = allowNonAsyncIterable ? getIteratorComponentType(recordType) : null;
      if (genericType != null) return genericType;

      genericType = allowAsyncIterable ? getAsyncIteratorComponentType(recordType) : null;
      if (genericType != null) return genericType;

      return JSTypeUtils.getIndexableComponentType(realType, true);
    }
    return componentType;
  }

  /**
   * Looks for [Symbol.iterator] returning Iterator, IterableIterator or Generator.
   */
  @Nullable
  public static JSType getIteratorComponentType(JSRecordType recordType) {
    return getCustomIteratorComponentType(recordType, "[Symbol.iterator]", "Iterator", "IterableIterator", "Generator");
  }

  @Nullable
  private static JSType getAsyncIteratorComponentType(JSRecordType recordType) {
    return getCustomIteratorComponentType(recordType, "[Symbol.asyncIterator]", "AsyncIterator", "AsyncIterableIterator", "AsyncGenerator");
  }

  /**
   * Finds the symbol-named property, takes a function's return type, substitutes return-wrapper
   * types, and accepts a generic whose qualified name is in the allowed list, returning its first
   * argument. E.g. [Symbol.iterator](): Iterator<number> gives number; any other shape gives null.
   */
  @Nullable
  private static JSType getCustomIteratorComponentType(JSRecordType recordType, String iteratorSymbol, String... iteratorClassNames) {
    JSRecordType.PropertySignature propertySignature = recordType.findPropertySignature(iteratorSymbol);
    if (propertySignature == null) return null;

    JSType iteratorType = propertySignature.getJSType();

    if (iteratorType instanceof JSFunctionTypeImpl) {
      iteratorType = ((JSFunctionTypeImpl)iteratorType).getReturnType();
    }

    if (iteratorType instanceof JSFunctionReturnWrapperType) {
      iteratorType = iteratorType.substitute();
    }

    if (iteratorType instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)iteratorType;
      String typeName = getQualifiedNameMatchingType(iteratorType, false);
      if (ArrayUtil.contains(typeName, iteratorClassNames)) {
        return ContainerUtil.getFirstItem(genericType.getArguments());
      }
    }
    return null;
  }

  /**
   * Number accepts int, uint and Number; int and uint accept only each other; Object accepts
   * everything. Special named types, undefined, null and void need an equivalent right side, and a
   * union accepts when any member does. Any other left type accepts any right side except null,
   * any, Object, undefined, null type and void.
   */
  public static boolean typeCanBeAssignedWithoutCoercion(@NotNull JSType lOpType, @Nullable JSType rOpType) {
    if (lOpType instanceof JSNumberType) {
      return rOpType instanceof JSIntType || rOpType instanceof JSNumberType || rOpType instanceof JSUintType;
    }

    if (lOpType instanceof JSIntType || lOpType instanceof JSUintType) {
      return rOpType instanceof JSIntType || rOpType instanceof JSUintType;
    }

    if (lOpType instanceof JSObjectType) {
      return true;
    }

    if (lOpType instanceof JSSpecialNamedTypeImpl ||
        lOpType instanceof JSUndefinedType ||
        lOpType instanceof JSNullType ||
        lOpType instanceof JSVoidType) {
      return lOpType.isEquivalentTo(rOpType, null);
    }

    if (lOpType instanceof JSUnionType) {
      boolean anyTypeCanBeAssignedWithoutCoercion = false;
      for (JSType lOpTypePart : ((JSUnionType)lOpType).getTypes()) {
        // |= does not short-circuit, so every union member is checked, and the result is true as
        // soon as one accepted.
        anyTypeCanBeAssignedWithoutCoercion |= typeCanBeAssignedWithoutCoercion(lOpTypePart, rOpType);
      }
      return anyTypeCanBeAssignedWithoutCoercion;
    }

    return !(rOpType == null ||
             rOpType instanceof JSAnyType ||
             rOpType instanceof JSObjectType ||
             rOpType instanceof JSUndefinedType ||
             rOpType instanceof JSNullType ||
             rOpType instanceof JSVoidType);
  }

  /**
   * Parses the text as a TypeScript-sourced type and returns its qualified name; the input string
   * is returned unchanged when parsing fails or no name applies.
   */
  @NotNull
  public static String getTypeMatchingNamespace(@NotNull String type) {
    JSType jsType = JSTypeUtils.createType(type, JSTypeSource.EMPTY_TS);
    if (jsType == null) return type;
    String s = getQualifiedNameMatchingType(jsType, false);
    return s == null ? type : s;
  }

  /**
   * Decorations are stripped, and outer-generic wrappers and generic types recurse into their
   * base. Primitives map to their wrapper names (string to String, number to Number, bigint to
   * BigInt, boolean and type predicates to Boolean). Null and undefined have no name, generic
   * parameters use their constraint, functions use getFunctionTypeName, tuples are Array, and
   * named types use their text. resolved picks RESOLVED over SIMPLE text.
   */
  @Nullable
  public static String getQualifiedNameMatchingType(@NotNull JSType type, boolean resolved) {
    type = JSTypeUtils.unwrapDecorations(type);
    if (type instanceof JSTypeWithOuterGenerics) {
      return getQualifiedNameMatchingType(((JSTypeWithOuterGenerics)type).getOriginalType(), resolved);
    }
    if (type instanceof JSGenericTypeImpl) {
      return getQualifiedNameMatchingType(((JSGenericTypeImpl)type).getType(), resolved);
    }
    else if (type instanceof JSArrayType && !((JSArrayType)type).isPrimitive()) {
      return ((JSArrayType)type).getTypeName();
    }
    else if (type instanceof JSNullType || type instanceof JSUndefinedType) {
      return null;
    }
    else if (type instanceof JSStringType) {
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
      JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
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
      String text = type.getTypeText(resolved ? JSType.TypeTextFormat.RESOLVED : JSType.TypeTextFormat.SIMPLE);
      // Removes every occurrence of prototype. from the text, e.g. A.prototype.B becomes A.B.
      return StringUtil.replace(text, "prototype.", "");
    }
    return null;
  }

  /**
   * Returns Function unless the tsconfig for this file enables strictBindCallApply, in which case
   * newable selects NewableFunction over CallableFunction. A null scope or a file without a config
   * gives Function.
   */
  public static @NotNull String getFunctionTypeName(@Nullable PsiFile scope, boolean newable) {
    TypeScriptConfig config = scope == null ? null : TypeScriptConfigUtil.getConfigForPsiFile(scope);
    return config != null && config.strictBindCallApply() ?
           newable ? "NewableFunction" : "CallableFunction" :
           "Function";
  }

  /**
   * For a generic type, the base's namespace is wrapped with the type arguments found for that
   * class in the hierarchy, so its members later see concrete arguments; with no source element,
   * no name or an empty substitutor the plain namespace is returned. Generic parameters use their
   * constraint, and forcedExplicitlyDeclared returns a strict copy.
   */
  @Nullable
  public static JSNamespace getNamespaceMatchingType(@NotNull JSType type, boolean forcedExplicitlyDeclared) {
    type = JSTypeUtils.unwrapDecorations(type);
    if (type instanceof JSGenericTypeImpl) {
      JSNamespace namespace = getNamespaceMatchingType(((JSGenericTypeImpl)type).getType(), forcedExplicitlyDeclared);
      if (namespace == null) return null;
      PsiElement sourceElement = type.getSource().getSourceElement();
      JSQualifiedName name = namespace.getQualifiedName();
      if (sourceElement == null || name == null) return namespace;
      JSTypeSubstitutor typeSubstitutor = JSGenericTypesEvaluatorBase.findTypeArgumentsForClassInHierarchy(type, name, sourceElement);
      if (typeSubstitutor.isEmpty()) return namespace;
      return new JSTypeWithOuterGenerics(namespace, typeSubstitutor);
    }
    if (type instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraintType == null) return null;
      return getNamespaceMatchingType(constraintType, forcedExplicitlyDeclared);
    }
    if (type instanceof JSNamespace) return (JSNamespace)(forcedExplicitlyDeclared ? type.copyWithStrict(true) : type);

    return null;
  }

  /**
   * True when at least one function or, if asked, constructor signature is produced.
   */
  public static boolean hasFunctionType(@NotNull JSType _type, boolean includeConstructorSignatures, @Nullable PsiElement context) {
    return getFunctionType(_type, includeConstructorSignatures, context).findAny().isPresent();
  }

  /**
   * A null type gives an empty stream; the processing context comes from the comparing-context
   * service's cache for the given PSI context.
   */
  @NotNull
  public static Stream<JSType> getFunctionType(@Nullable JSType type, boolean includeConstructorSignatures, @Nullable PsiElement context) {
    if (type == null) return Stream.empty();
    ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(context);
    return type.getFunctionTypes(processingContext, includeConstructorSignatures);
  }

  /**
   * Each pack holds one union member's call signatures. All packs must be non-empty and contain
   * only function types, and at most one pack may be overloaded; otherwise null. Every single
   * signature of the other packs is combined into each signature of the overloaded (or first)
   * pack. E.g. packs [[f1, f2], [g]] give [combine(f1, g), combine(f2, g)].
   */
  @Nullable
  public static Stream<JSType> getMergedUnionSignatureType(@NotNull List<List<JSType>> overloadPacks) {
    int indexWithOverloads = -1;
    for (int i = 0; i < overloadPacks.size(); i++) {
      List<JSType> overloadPack = overloadPacks.get(i);
      if (overloadPack.size() > 1) {
        // A second pack with more than one signature ends the merge with null.
        if (indexWithOverloads != -1) return null;
        indexWithOverloads = i;
      }
      if (overloadPack.isEmpty() || overloadPack.stream().anyMatch(f -> !(f instanceof JSFunctionType))) {
        return null;
      }
    }
    List<JSType> masterList = overloadPacks.get(indexWithOverloads == -1 ? 0 : indexWithOverloads);
    List<JSType> results = new ArrayList<>(masterList);
    for (List<JSType> pack : overloadPacks) {
      if (pack == masterList) continue;
      // Holds because only the master pack may contain more than one signature, as checked in the
      // first loop.
      assert pack.size() == 1;
      JSType signature = pack.get(0);
      if (!(signature instanceof JSFunctionType)) return null;
      // A generic signature is merged only if every result so far is also generic; mixing generic
      // and non-generic signatures gives null.
      if (((JSFunctionType)signature).hasGenericArguments() &&
          results.stream().anyMatch(f -> !(f instanceof JSFunctionType) || !((JSFunctionType)f).hasGenericArguments())) return null;
      results = ContainerUtil.map(results, (sig) -> combineSignaturesOfUnionMembers((JSFunctionType)sig, ((JSFunctionType)signature)));
    }
    return results.stream();
  }

  /**
   * Simple heuristic for union of two callations
   */
  @NotNull
  private static JSType combineSignaturesOfUnionMembers(@NotNull JSFunctionType left, @NotNull JSFunctionType right) {
    List<JSParameterTypeDecorator> leftParameters = left.getParameters();
    List<JSParameterTypeDecorator> rightParameters = right.getParameters();
    JSFunctionType longest = leftParameters.size() >= rightParameters.size() ? left : right;
    List<JSParameterTypeDecorator> longestParameters = longest == left ? leftParameters : rightParameters;
    List<JSParameterTypeDecorator> shorterParameters = longest == right ? leftParameters : rightParameters;
    JSFunctionType shorter = longest == left ? right : left;

    int longestCount = longestParameters.size();
    boolean eitherHasEffectiveRest = hasEffectiveRestParameter(left) || hasEffectiveRestParameter(right);
    boolean needsExtraRestElement = eitherHasEffectiveRest && !hasEffectiveRestParameter(longest);

    int size = longestCount + (needsExtraRestElement ? 1 : 0);
    List<JSParameterTypeDecorator> params = new ArrayList<>(size);

    JSTypeSource typeSource = left.getSource();
    for (int i = 0; i < longestCount; i++) {
      JSParameterTypeDecorator longestParamType = longestParameters.get(i);
      // Once the shorter list runs out, its rest parameter's type covers the remaining positions;
      // without a rest the longer list's type is used alone.
      JSParameterTypeDecorator shorterParamType = shorterParameters.size() > i
                                                  ? shorterParameters.get(i)
                                                  : hasEffectiveRestParameter(shorter)
                                                    ? shorterParameters.get(shorterParameters.size() - 1)
                                                    : null;
      JSType unionParamType = shorterParamType == null ? longestParamType.getSimpleType()
                                                       : JSCompositeTypeFactory.createIntersectionType(Arrays.asList(longestParamType.getSimpleType(), shorterParamType.getSimpleType()), typeSource);
      // The last position is made rest only when the longer signature already has one; otherwise a
      // separate rest element is appended below.
      boolean isRestParam = eitherHasEffectiveRest && !needsExtraRestElement && i == longestCount - 1;
      // A position is optional only when it lies beyond the required prefix of both signatures.
      boolean isOptional = i >= getMinArgumentCount(longest) && i >= getMinArgumentCount(shorter);

      String leftName = leftParameters.size() > i ? leftParameters.get(i).getName() : null;
      String rightName = rightParameters.size() > i ? rightParameters.get(i).getName() : null;
      // A shared name, or the only available one, is kept; two different names, or none, fall back
      // to arg plus the index, e.g. arg1.
      String paramName = leftName != null && (Objects.equals(leftName, rightName) || rightName == null) ? leftName
                                                                                                        : leftName == null && rightName != null ? rightName : "arg" + i;

      params.add(new JSParameterTypeDecoratorImpl(paramName, unionParamType, isOptional, isRestParam, false));
    }
    if (needsExtraRestElement) {
      // The appended rest element takes the shorter signature's last parameter type, or any when
      // it has none.
      params.add(new JSParameterTypeDecoratorImpl(typeOrAny(shorterParameters.get(shorterParameters.size() - 1).getSimpleType(), typeSource), false, true, false));
    }
    // Generic declarations and the this type are taken from the left signature only.
    return new TypeScriptJSFunctionTypeImpl(typeSource,
                                            left instanceof TypeScriptJSFunctionTypeImpl
                                            ? ((TypeScriptJSFunctionTypeImpl)left).getGenericDeclarations()
                                            : ContainerUtil.emptyList(),
                                            params,
                                            left.getThisType(),
                                            JSCompositeTypeFactory.createUnionType(typeSource, left.getReturnType(), right.getReturnType()));
  }

  @NotNull
  private static JSType typeOrAny(@Nullable JSType unionParamType, @NotNull JSTypeSource source) {
    JSType type = unionParamType == null ? JSAnyType.get(source) : unionParamType;
    return type;
  }

  /**
   * Counts the leading required parameters up to the first optional or rest one; e.g. (a, b?, c)
   * gives 1.
   */
  private static int getMinArgumentCount(JSFunctionType type) {
    int i = 0;
    for (JSParameterTypeDecorator parameter : type.getParameters()) {
      if (parameter.isRest() || parameter.isOptional()) break;
      i++;
    }
    return i;
  }

  /**
   * True when any parameter is flagged rest, wherever it stands in the list.
   */
  private static boolean hasEffectiveRestParameter(JSFunctionType left) {
    return left.getParameters().stream().anyMatch(p -> p.isRest());
  }

  /**
   * In non-strict mode null and undefined members are dropped; null entries are always filtered
   * out.
   */
  @NotNull
  public static Stream<JSType> collectValidConstituents(JSUnionOrIntersectionType compositeType, boolean strict) {
    Stream<JSType> stream = compositeType.getTypes()
      .stream()
      .filter(el -> strict || !(el instanceof JSUndefinedType || el instanceof JSNullType))
      .filter(el -> el != null);
    return stream;
  }

  /**
   * Mixin constructors are set aside and their return types collected. When both mixins and
   * ordinary functions exist, each ordinary function's return type is intersected with the
   * intersection of all mixin return types; the mixin constructors themselves are dropped and
   * non-function types come first. Otherwise the input order is returned unchanged.
   */
  @NotNull
  public static Stream<JSType> mergeWithMixins(@NotNull List<JSType> originalTypes) {
    List<JSFunctionType> functionTypes = new SmartList<>();
    List<JSType> mixinReturnTypes = new SmartList<>();
    List<JSType> nonFunctionTypes = new SmartList<>();
    for (JSType type : originalTypes) {
      if (type instanceof JSFunctionType) {
        JSFunctionType functionType = (JSFunctionType)type;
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
    if (mixinReturnTypes.size() != 0 && functionTypes.size() != 0) {
      Stream<JSType> functionWithMixin = functionTypes.stream().map((el) -> {
        JSType mixinType = JSCompositeTypeFactory.createIntersectionType(mixinReturnTypes, el.getSource());
        // nonNull keeps a function without a return type from adding null, so its new return type
        // is just the mixins.
        JSType newReturnType = JSCompositeTypeFactory.createIntersectionType(StreamEx.of(mixinType, el.getReturnType()).nonNull().toList(), el.getSource());
        return el.copyWithReturnType(newReturnType);
      });

      return Stream.concat(nonFunctionTypes.stream(), functionWithMixin);
    }
    return originalTypes.stream();
  }

  /**
   * Resolves the type's qualified name through the dialect's import handler at the type's source
   * element and keeps only TypeScript interfaces; an empty list comes back when there is no source
   * element or name.
   */
  @NotNull
  public static Collection<TypeScriptInterface> getTypeScriptInterfaceInJavaScriptContext(@NotNull JSType type) {
    PsiElement sourceElement = type.getSource().getSourceElement();
    String qName = getQualifiedNameMatchingType(type, false);
    if (sourceElement == null || qName == null) {
      return ContainerUtil.emptyList();
    }
    JSTypeResolveResult result = JSDialectSpecificHandlersFactory.forElement(sourceElement).
      getImportHandler().resolveTypeName(qName, sourceElement);

    return ContainerUtil.mapNotNull(result.getElements(), TypeScriptUtil.TYPESCRIPT_INTERFACE_FILTER);
  }

  /**
   * A top-level any or non-strict type answers at once; otherwise the expanded final types are
   * walked with recursion and any one that is any or non-strict sets the flag.
   */
  public static boolean hasAnyTypeOrNotStrictType(@NotNull JSType type) {
    if (type instanceof JSAnyType || !type.isSourceStrict()) return true;
    Ref<Boolean> ref = Ref.create();
    processExpandedType((el) -> {
                          if (!(el instanceof JSAnyType) && el.isSourceStrict()) return true;
                          ref.set(Boolean.TRUE);
                          return false;
                        },
                        type, false, true, true
    );

    return !ref.isNull();
  }

  /**
   * Uses the call item carried by the apply-call element.
   */
  @Nullable
  public static JSType tryGetReturnType(@NotNull JSType functionType, @NotNull JSApplyCallElement applyCallElement) {
    JSCallItem callItem = applyCallElement.getCallItem();
    return getReturnType(functionType, callItem);
  }

  /**
   * Constructor signatures are gathered only for new expressions; the signature chooser then picks
   * among the candidates for this call and returns the applied return type.
   */
  @Nullable
  public static JSType getReturnType(@NotNull JSType startFunction, @NotNull final JSCallItem callItem) {
    boolean includeConstructors = callItem.isNewExpression();
    List<JSType> candidates = getFunctionType(startFunction, includeConstructors, callItem.getPsiContext()).collect(Collectors.toList());

    JSTypeSignatureChooser chooser = new JSTypeSignatureChooser(callItem);
    return chooser.resolveOverloadsReturnTypeWithApplying(candidates);
  }

  /**
   * For a function type, the new type is preferred when constructors are included and present,
   * else the return type; non-function types, including null, come back as given.
   */
  @Nullable
  public static JSType getNewOrReturnType(@Nullable JSType rawType, boolean includeConstructors) {
    if (rawType instanceof JSFunctionType) {
      JSFunctionType functionType = (JSFunctionType)rawType;
      if (includeConstructors) {
        JSType type = functionType.getNewType();
        if (type != null) return type;
      }
      return functionType.getReturnType();
    }
    return rawType;
  }

  public static boolean hasTypeArguments(@NotNull JSCallItem callItem) {
    return callItem.getTypeArguments().length > 0;
  }

  @NotNull
  public static List<JSType> chooseOverloadFunctionTypes(@NotNull List<? extends JSType> candidates,
                                                         @NotNull JSCallItem callItem,
                                                         boolean applyGenerics) {
    return new JSTypeSignatureChooser(callItem).resolveOverloadsWithApplying(candidates, applyGenerics);
  }

  /**
   * Looks up the generic parameter names declared for the named type in the generics index; only
   * when their count matches the given generics are they mapped by position and applied to
   * resultType. E.g. names [K, V] with [string, number] map K to string and V to number; any other
   * case returns resultType unchanged.
   */
  public static JSType applyJSGenericsForType(@NotNull List<JSType> generics,
                                              @NotNull JSType type,
                                              @NotNull PsiFile scope,
                                              @Nullable JSType resultType) {
    List<String> genericParameters = type instanceof JSNamedType ? JSGenericsIndex
      .findGenericParameters(type.getResolvedTypeText(), scope) : null;

    if (genericParameters != null && genericParameters.size() == generics.size()) {
      JSTypeSubstitutor map = new JSTypeSubstitutor(ContainerUtil.newHashMap(genericParameters, generics));
      resultType = applyGenericArguments(resultType, map);
    }

    return resultType;
  }

  /**
   * Substitutes and strips one decoration layer.
   */
  @Nullable
  @Contract("!null -> !null")
  public static JSType getValuableType(@Nullable JSType type) {
    return getValuableType(type, true);
  }

  /**
   * Substitution always happens; expandDecorators only controls the decoration unwrapping
   * afterwards.
   */
  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType getValuableType(@Nullable JSType type, boolean expandDecorators) {
    if (type == null) return null;
    JSType expanded = type.substitute();
    return expandDecorators ? unwrapDecorations(expanded) : expanded;
  }

  /**
   * Only JSDecoratedTypeImpl is unwrapped, and just one layer; other types return as given.
   */
  @Nullable
  @Contract("!null -> !null")
  public static JSType unwrapDecorations(@Nullable JSType type) {
    if (type instanceof JSDecoratedTypeImpl) {
      return ((JSDecoratedTypeImpl)type).getType();
    }
    return type;
  }

  /**
   * getValuableType has already substituted; TypeScript-sourced results are substituted once more.
   */
  @Deprecated
  @Contract("!null -> !null")
  public static JSType resolveType(@Nullable JSType type) {
    type = JSTypeUtils.getValuableType(type);
    if (type != null && type.getSource().getLanguage() == JSTypeSource.SourceLanguage.TS) {
      return type.substitute();
    }
    return type;
  }

  /**
   * Walks parameters and arguments in step. Once a list runs out, the rest type seen earlier in it
   * keeps standing in for later positions. Null arguments means none are known and matches only an
   * empty parameter list. functionAssignment compares two signatures and, outside JSDoc, also
   * accepts the reverse direction per position. The result is true once both lists are used up
   * without a failed position.
   */
  public static boolean areArgumentsAssignable(@NotNull List<JSParameterTypeDecorator> parameters,
                                               @Nullable List<JSParameterTypeDecorator> arguments,
                                               @Nullable ProcessingContext processingContext,
                                               boolean functionAssignment,
                                               boolean jsDocFunctionAssignment,
                                               boolean typescript) {
    if (arguments == null) {
      return parameters.isEmpty();
    }

    // A trailing spread of a tuple is expanded into separate arguments first, so the arity check
    // below counts them.
    arguments = JSTypeUtils.spreadArguments(arguments);

    if (typescript && !functionAssignment) {
      // For plain TypeScript calls the argument count must fall within the parameters' bounds;
      // e.g. (a, b?) allows one or two arguments, so three fail here.
      int min = TypeScriptSignatureChooser.getMinArgumentCount(parameters);
      int max = TypeScriptSignatureChooser.getMaxArgumentCount(parameters);
      int argumentSize = arguments.size();
      if (min > argumentSize || argumentSize > max) {
        return false;
      }
    }

    Iterator<JSParameterTypeDecorator> paramIterator = parameters.iterator();
    Iterator<JSParameterTypeDecorator> argIterator = arguments.iterator();
    // These stay null until a rest element is met; a Ref holding null still marks that a rest was
    // seen.
    Ref<JSType> paramRestType = null;
    Ref<JSType> argRestType = null;
    boolean remainingArgumentsAreOptional = false;
    boolean remainingParametersAreOptional = false;
    // Both indices start at -1 and grow only when their list yields an element, so their
    // difference gives the position inside a rest tuple.
    int paramIndex = -1;
    int argIndex = -1;

    do {
      // Both lists are exhausted. For a non-TypeScript signature assignment, fail when the
      // parameter side has no optional or rest slot left but the argument side had optional
      // members, or, for JSDoc, a rest.
      if (!paramIterator.hasNext() && !argIterator.hasNext()) {
        if (!typescript && functionAssignment && !remainingParametersAreOptional && paramRestType == null &&
            (remainingArgumentsAreOptional || jsDocFunctionAssignment && argRestType != null)) {
          return false;
        }
        return true;
      }

      JSParameterTypeDecorator parameterTypeDecorator = null;

      boolean hasParameter = true;
      JSType parameter;
      if (paramIterator.hasNext()) {
        parameterTypeDecorator = paramIterator.next();
        ++paramIndex;
        parameter = parameterTypeDecorator.getSimpleType();
      }
      else {
        // After the parameter list ends, a rest parameter seen earlier keeps matching further
        // arguments; without one, hasParameter becomes false.
        if (paramRestType != null) {
          parameter = paramRestType.get();
        }
        else {
          parameter = null;
          hasParameter = false;
        }
      }

      // A rest or optional parameter marks every later parameter optional; the flag is never
      // reset.
      boolean isParameterRest = parameterTypeDecorator != null && parameterTypeDecorator.isRest();
      if (isParameterRest) {
        paramRestType = Ref.create(parameter);
        remainingParametersAreOptional = true;
      }
      if (parameterTypeDecorator != null && parameterTypeDecorator.isOptional()) {
        remainingParametersAreOptional = true;
      }

      JSParameterTypeDecorator argumentTypeDecorator = null;
      boolean hasArgument = true;
      JSType argument;
      if (argIterator.hasNext()) {
        argumentTypeDecorator = argIterator.next();
        // Spreads are unwrapped to their component only when matched against a rest parameter.
        argument = getArgumentType(argumentTypeDecorator, isParameterRest);
        ++argIndex;
      }
      else {
        if (argRestType != null) {
          argument = argRestType.get();
        }
        else {
          hasArgument = false;
          argument = null;
        }
      }

      if (argumentTypeDecorator != null && argumentTypeDecorator.isRest()) {
        argRestType = Ref.create(argument);
        remainingArgumentsAreOptional = true;
      }
      if (argumentTypeDecorator != null && argumentTypeDecorator.isOptional()) {
        remainingArgumentsAreOptional = true;
      }

      // Extra arguments with no parameter left are tolerated for JavaScript signature assignment
      // or when the remaining arguments are optional.
      if (!hasParameter) return functionAssignment && !typescript || remainingArgumentsAreOptional;
      // Missing arguments are fine when the remaining parameters are optional or in a TypeScript
      // signature assignment.
      if (!hasArgument) return remainingParametersAreOptional || functionAssignment && typescript;

      JSType parameterRestTuple = getRawRestParameterType(paramRestType);
      JSType restTuple = getRawRestParameterType(argRestType);
      JSTupleType argRestTuple = restTuple instanceof JSTupleType ? (JSTupleType)restTuple : null;
      if (parameterRestTuple instanceof JSTupleType) {
        // E.g. parameters (a, ...rest) whose rest type is a tuple [X, Y], with arguments (p, q,
        // r): q gets offset 1 - 1 = 0 and is checked against X, then the parameter list is
        // exhausted so paramIndex stays 1 and r gets offset 1 and is checked against Y.
        int tupleOffset = argIndex - paramIndex;
        if (checkTuple(processingContext, argRestTuple, (JSTupleType)parameterRestTuple, argument, tupleOffset)) {
          // A tuple match settles this position; on failure the more general checks below still
          // get a chance.
          continue;
        }
      }

      // The offset passed here is paramIndex - argIndex, the reverse of the one used for
      // checkTuple above. This call may consume the rest of argIterator.
      if (matchRestTuples(processingContext, argIterator, argRestTuple, parameterRestTuple, -argIndex + paramIndex, parameterTypeDecorator, parameter,
                          argumentTypeDecorator, argument)) {
        continue;
      }

      // Plain assignability first; for non-JSDoc signature assignment a failure is retried with
      // the roles swapped, so a position passes if either direction holds.
      if (!isAssignableType(parameter, argument, processingContext)) {
        if (functionAssignment && !jsDocFunctionAssignment) {
          if (!isAssignableType(argument, parameter, processingContext)) {
            return false;
          }
        }
        else {
          return false;
        }
      }
    }
    while (true);
  }

  /**
   * A JSRestTypeImpl gives its iterable type; any other element type T becomes T[]; a missing ref
   * or type gives null.
   */
  @Nullable
  private static JSType getRawRestParameterType(@Nullable Ref<JSType> paramRestType) {
    JSType type = paramRestType == null ? null : paramRestType.get();
    if (type == null) return null;
    if (type instanceof JSRestTypeImpl) {
      return ((JSRestTypeImpl)type).getIterableType();
    }
    return new JSArrayTypeImpl(type, type.getSource());
  }

  /**
   * An object destructuring pattern's properties are recreated with the optional flag set, and a
   * spread argument is unwrapped only against a rest parameter; other arguments return as
   * declared.
   */
  @Nullable
  private static JSType getArgumentType(@NotNull JSParameterTypeDecorator argumentTypeDecorator, boolean isParameterRest) {
    JSType argument = argumentTypeDecorator.getSimpleType();
    if (argument instanceof JSSimpleRecordTypeImpl && argument.getSourceElement() instanceof JSDestructuringObject) {
      Collection<JSRecordType.PropertySignature> properties = ((JSSimpleRecordTypeImpl)argument).getProperties();
      StreamEx<JSRecordType.TypeMember>
        newProperties = StreamEx.of(properties).map(el -> new JSRecordTypeImpl.PropertySignatureImpl(el.getMemberName(), el.getJSType(), true, true,
                                                                                                     el.getMemberSource()));
      return new JSSimpleRecordTypeImpl(argument.getSource(), newProperties.toList());
    }

    if (argument instanceof JSSpreadType && isParameterRest) {
      argument = ((JSSpreadType)argument).getComponentType();
    }

    return argument;
  }

  private static boolean checkTuple(@Nullable ProcessingContext processingContext,
                                    @Nullable JSTupleType argRestType,
                                    @NotNull JSTupleType parameter,
                                    @Nullable JSType argument,
                                    int tupleOffset) {
    // First tries the single argument at the tuple position, unwrapping a spread.
    if (parameter.hasTypeByIndex(tupleOffset) &&
        isAssignableType(parameter.getTypeByIndex(tupleOffset),
                         argument instanceof JSSpreadType ? ((JSSpreadType)argument).getComponentType() : argument,
                         processingContext)) {
      return true;
    }
    // Otherwise every element of the argument rest tuple must fit consecutive positions starting
    // at the offset; e.g. parameter tuple [A, B, C] with offset 1 and argument tuple [B, C] checks
    // positions 1 and 2.
    if (argRestType != null) {
      int offset = -1;
      boolean fail = false;
      for (JSType type : argRestType.getTypes()) {
        ++offset;
        if (type instanceof JSSpreadType) {
          type = ((JSSpreadType)type).getComponentType();
        }

        if (!parameter.hasTypeByIndex(tupleOffset + offset) ||
            !isAssignableType(parameter.getTypeByIndex(tupleOffset + offset), type, processingContext)) {
          fail = true;
          break;
        }
      }
      if (!fail) {
        return true;
      }
    }
    return false;
  }

  /**
   * Handles rest parameters typed by a generic parameter that is conditional or constrained to an
   * iterable collection. The remaining argument types are gathered into one tuple, or an array for
   * a single rest argument, and checked against that generic. For other rest parameters and
   * non-rest ones, tuple elements are compared by position. Returns false when nothing applies so
   * the caller falls back to plain checks.
   */
  private static boolean matchRestTuples(@Nullable ProcessingContext processingContext,
                                         @NotNull Iterator<? extends JSParameterTypeDecorator> argIterator,
                                         JSTupleType argRestTuple, @Nullable JSType paramRestType,
                                         int tupleOffset,
                                         @Nullable JSParameterTypeDecorator parameterTypeDecorator,
                                         @Nullable JSType parameter,
                                         @Nullable JSParameterTypeDecorator argumentTypeDecorator,
                                         @Nullable JSType argument) {
    if (parameterTypeDecorator == null) return false;

    if (parameterTypeDecorator.isRest()) {
      if (paramRestType instanceof JSGenericParameterImpl) {
        JSType constraintType = ((JSGenericParameterImpl)paramRestType).getConstraintType();
        if ((paramRestType instanceof TypeScriptConditionalTypeGenericParameterImpl) ||
            (constraintType != null && isIterableCollectionType(constraintType))) {
          List<JSType> argumentTypes = new ArrayList<>();
          if (argRestTuple != null) {
            if (argRestTuple.hasTypeByIndex(tupleOffset)) {
              argumentTypes.add(argRestTuple.getTypeByIndex(tupleOffset));
            }
            if (parameter instanceof JSRestTypeImpl) {
              List<JSType> types = argRestTuple.getTypes();
              for (int i = tupleOffset + 1; i < types.size(); i++) {
                argumentTypes.add(types.get(i));
              }
            }
          }
          else {
            argumentTypes.add(argument);
          }
          JSTypeSource source = argument != null ? argument.getSource() : paramRestType.getSource();
          if (argumentTypeDecorator != null && argumentTypeDecorator.isRest() && argumentTypes.size() == 1) {
            // A single rest argument becomes an array of its widened element; e.g. a rest argument
            // of literal type "a" is checked as string[].
            return isAssignableType(paramRestType, new JSArrayTypeImpl(widenLiteralTypes(argumentTypes.get(0)), source), processingContext);
          }
          else {
            // Records the index of the first optional argument as the tuple's optional start: 0
            // when the current argument is optional, -1 when none is.
            int firstOptional = (argumentTypeDecorator != null && argumentTypeDecorator.isOptional()) ? 0 : -1;
            int i = argumentTypes.size() - 1;
            // Drains the shared argument iterator, so after this call the main loop sees the
            // argument list as finished.
            while (argIterator.hasNext()) {
              ++i;
              JSParameterTypeDecorator nextDecorator = argIterator.next();
              if (nextDecorator != null) {
                if (firstOptional == -1 && nextDecorator.isOptional()) {
                  firstOptional = i;
                }
                JSType type = nextDecorator.getInferredType();
                // Rest arguments enter the tuple as spread elements of their inferred type.
                argumentTypes.add((type != null && nextDecorator.isRest()) ? new JSSpreadTypeImpl(type.getSource(), type) : type);
              }
            }
            return isAssignableType(paramRestType,
                                    JSCompositeTypeFactory.createTupleType(source, argumentTypes, true, firstOptional, false),
                                    processingContext);
          }
        }
      }
      else if (argRestTuple != null && paramRestType != null) {
        // Here the roles swap: the argument rest tuple is passed as the parameter tuple and the
        // parameter rest type as the argument.
        return checkTuple(processingContext, paramRestType instanceof JSTupleType ? (JSTupleType)paramRestType : null, argRestTuple, paramRestType, tupleOffset);
      }
    }
    else if (argRestTuple != null && argRestTuple.hasTypeByIndex(tupleOffset)) {
      // A non-rest parameter is checked against the argument rest tuple's element at this offset.
      return isAssignableType(parameter, argRestTuple.getTypeByIndex(tupleOffset), processingContext);
    }

    return false;
  }

  /**
   * Expands a final spread of a tuple into separate arguments. A fixed-length tuple gives one
   * argument per position, optional from its optional start; a tuple with unbounded max length
   * gives one per element with spreads unwrapped and the last marked rest. E.g. f(a, ...[x, y?])
   * becomes (a, x, y?). Other lists come back unchanged.
   */
  @NotNull
  private static List<JSParameterTypeDecorator> spreadArguments(@NotNull List<JSParameterTypeDecorator> arguments) {
    JSParameterTypeDecorator lastItem = ContainerUtil.getLastItem(arguments);
    if (lastItem == null) return arguments;

    JSType type = lastItem.getSimpleType();
    if (!(type instanceof JSSpreadType)) return arguments;

    JSType innerType = ((JSSpreadType)type).getInnerType();
    if (!(innerType instanceof JSTupleType)) return arguments;

    List<JSParameterTypeDecorator> expanded = new ArrayList<>(arguments.size());
    expanded.addAll(arguments);
    expanded.remove(expanded.size() - 1);
    int maxLength = ((JSTupleType)innerType).getMaxLength();
    if (maxLength != Integer.MAX_VALUE) {
      for (int i = 0; i < maxLength; i++) {
        expanded.add(new JSParameterTypeDecoratorImpl(((JSTupleType)innerType).getTypeByIndex(i), i >= ((JSTupleType)innerType).getOptionalStart(), false, false));
      }
    }
    else {
      List<JSType> types = ((JSTupleType)innerType).getTypes();
      for (int i = 0; i < types.size(); i++) {
        JSType jsType = types.get(i);
        expanded.add(new JSParameterTypeDecoratorImpl(jsType instanceof JSSpreadType ? ((JSSpreadType)jsType).getComponentType() : jsType, false, i == types.size() - 1, false));
      }
    }


    return expanded;
  }

  /**
   * Same as the five-argument form with expand set to true.
   */
  public static JSType applyGenericArguments(@Nullable JSType type,
                                             @Nullable JSTypeSubstitutor rawArguments,
                                             boolean call,
                                             @Nullable JSGenericTypesEvaluator.GenericErrorReporter report) {
    return applyGenericArguments(type, rawArguments, call, report, true);
  }

  /**
   * Null type, null substitutor or an empty one returns the type unchanged. Otherwise the tree is
   * transformed: code-based types are substituted when an enclosing function declares a mapped
   * type parameter, then generic parameters, JS-style named generics and generic this types are
   * replaced, and unmapped local resolvable types keep the substitutor in an outer-generics
   * wrapper. Where the result would equal the input, the no-transformation marker is returned.
   */
  @Contract("!null,_,_,_,_->!null")
  public static JSType applyGenericArguments(@Nullable JSType type,
                                             @Nullable JSTypeSubstitutor rawArguments,
                                             boolean call,
                                             @Nullable JSGenericTypesEvaluator.GenericErrorReporter report,
                                             boolean expand) {
    if (type == null || rawArguments == null || rawArguments.isEmpty()) return type;

    PsiElement element = type.getSource().getSourceElement();
    // The call flag travels in the processing context that processGenericParameter uses for its
    // constraint check.
    final ProcessingContext context = JSTypeComparingContextService.setCallEnvironment(JSTypeComparingContextService.getProcessingContextWithCache(element), call);

    final JSTypeSubstitutor typeArguments = rawArguments;
    return type.transformTypeHierarchy(new JSRecursiveExpandTransformer(true) {
      @Override
      @NotNull
      protected JSType expand(@NotNull JSType type) {
        // Only code-based types are substituted, and only when some enclosing function declares a
        // type parameter that the substitutor maps.
        if (!(type instanceof JSCodeBasedType)) return type;
        PsiElement sourceElement = type.getSourceElement();
        JSFunction parent = PsiTreeUtil.getContextOfType(sourceElement, JSFunction.class, false);
        while (parent != null) {
          if (parent instanceof TypeScriptTypeParameterListOwner) {
            TypeScriptTypeParameter[] parameters = ((TypeScriptTypeParameterListOwner)parent).getTypeParameters();

            if (parameters.length > 0 &&
                StreamEx.of(parameters).map(el -> el.getGenericId()).anyMatch(typeArguments::containsId)) {
              return type.substitute();
            }
          }
          parent = PsiTreeUtil.getContextOfType(parent, JSFunction.class);
        }

        return type;
      }

      @Override
      @NotNull
      protected JSType processExpanded(@NotNull JSType type) {
        if (type instanceof JSGenericTypeImpl) {
          // A generic type whose resolved id equals that of a substitution value gets the
          // no-transformation marker; others come back unchanged.
          boolean applyForArguments = shouldApplyForArguments(type);
          return applyForArguments ? type : JSTypeBaseImpl.getSelfNoTransformationType();
        }

        if (type instanceof JSTypeWithOuterGenerics) {
          // Outer-generics wrappers of local types have the new substitutor merged in; an
          // equivalent result is reported as unchanged.
          JSTypeWithOuterGenerics remappedType = concatGenericsToJSGenericTypeIfNestedLocal((JSTypeWithOuterGenerics)type, typeArguments);
          if (remappedType != null) {
            JSType type1 = remappedType.isEquivalentTo(type, context, false) ? JSTypeBaseImpl.getSelfNoTransformationType() : remappedType;
            return type1;
          }
        }

        // A generic this type is replaced by its mapping unless the mapping is missing or is a
        // this type with the same resolved id.
        if (type instanceof TypeScriptGenericThisTypeImpl) {
          if (typeArguments.containsId(((TypeScriptGenericThisTypeImpl)type).getGenericId())) {
            JSType substitutionType = typeArguments.get((((TypeScriptGenericThisTypeImpl)type).getGenericId()));
            boolean useSelf = substitutionType == null || substitutionType instanceof TypeScriptGenericThisTypeImpl &&
                                                          type.getResolvedTypeId().equals(substitutionType.getResolvedTypeId());
            return useSelf ? JSTypeBaseImpl.getSelfNoTransformationType() : substitutionType;
          }
        }

        boolean isTypeImpl = type instanceof JSTypeImpl;
        if (isTypeImpl || type instanceof JSGenericParameterImpl) {
          // TypeScript-sourced JSTypeImpl is never looked up. Other JSTypeImpl is looked up by its
          // text as a string id, e.g. a JSDoc template T referenced as T, and generic parameters
          // by their own id.
          JSType jsType = isTypeImpl && type.isTypeScript() ? null : typeArguments
            .get(isTypeImpl ? new JSTypeSubstitutor.StringGenericId(type.getTypeText()) : ((JSGenericParameterImpl)type).getGenericId());

          if (jsType != null) {
            // A JavaScript-named type is not replaced by a TypeScript-sourced substitution.
            if (isTypeImpl && jsType.isTypeScript()) return type;

            if (type instanceof JSGenericParameterImpl) {
              JSType afterProcess = processGenericParameter((JSGenericParameterImpl)type, jsType);
              return afterProcess == type ? JSTypeBaseImpl.getSelfNoTransformationType() : afterProcess;
            }
            else {
              return jsType == type ? JSTypeBaseImpl.getSelfNoTransformationType() : jsType;
            }
          }
          else if (type instanceof JSResolvableType) {
            JSResolvedTypeInfo resolvedType = ((JSResolvableType)type).resolveType();
            // An unmatched local resolvable type is wrapped with the substitutor so the arguments
            // stay available when it is resolved later.
            if (resolvedType.isLocal()) {
              return new JSTypeWithOuterGenerics(type, typeArguments);
            }
          }
        }

        return type;
      }

      // With a reporter and a constraint, the constraint is substituted and must accept the
      // replacement. If not, an error is reported unless the parameter sits inside an optional
      // property signature, and the substituted constraint is returned instead. Otherwise the
      // replacement is used, except that a different generic parameter with the same resolved id
      // keeps the current one, which the caller turns into the no-transformation marker.
      @NotNull
      private JSType processGenericParameter(@NotNull final JSGenericParameterImpl currentType, @NotNull final JSType replacement) {
        JSType oldConstraint = currentType.getConstraintType();
        if (report != null && oldConstraint != null) {
          JSType newConstraint = applyCompositeMapping(oldConstraint, this);
          if (!newConstraint.isDirectlyAssignableType(replacement, context)) {
            PsiElement sourceElement = currentType.getSource().getSourceElement();
            TypeScriptPropertySignature propertySignature = (TypeScriptPropertySignature)PsiTreeUtil.getContextOfType(sourceElement, TypeScriptPropertySignature.class);
            if (propertySignature == null || !propertySignature.isOptional()) {
              report
                .error("typescript.validation.cannot.find.best.common.type");
            }

            return newConstraint;
          }
        }

        JSType type = replacement instanceof JSGenericParameterImpl && replacement != currentType &&
                      replacement.getResolvedTypeId().equals(currentType.getResolvedTypeId())
                      ? currentType
                      : replacement;
        return type;
      }

      // True when no substitution value has the same resolved id as this type.
      public boolean shouldApplyForArguments(@NotNull JSType _type) {
        JSResolvedTypeId ownId = _type.getResolvedTypeId();
        return typeArguments.types().stream().noneMatch(subst -> subst != null && Objects.equals(ownId, subst.getResolvedTypeId()));
      }
    });
  }

  /**
   * For an inner local resolvable type that is not itself mapped by name, the new arguments are
   * combined with the existing outer ones. If combining yields the old outer arguments the wrapper
   * is returned unchanged. Otherwise, and for an empty outer substitutor, a new wrapper is built.
   * Non-local or mapped inner types return the input.
   */
  @Nullable
  private static JSTypeWithOuterGenerics concatGenericsToJSGenericTypeIfNestedLocal(@NotNull JSTypeWithOuterGenerics genericType,
                                                                                    @NotNull JSTypeSubstitutor typeArguments) {
    JSType innerType = genericType.getType();
    if (innerType instanceof JSResolvableType) {
      JSResolvedTypeInfo resolvedType = ((JSResolvableType)innerType).resolveType();
      if (resolvedType.isLocal()) {
        JSType jsType = typeArguments.getForJSGenerics(innerType.getTypeText());
        if (jsType == null) {
          JSTypeSubstitutor newOuterArguments = typeArguments;
          JSTypeSubstitutor outerArguments = genericType.getOuterArguments();
          if (!outerArguments.isEmpty()) {
            newOuterArguments = JSTypeSubstitutor.combine(newOuterArguments, outerArguments);
            if (newOuterArguments == outerArguments) return genericType;
          }
          return new JSTypeWithOuterGenerics(innerType, newOuterArguments);
        }
      }
    }
    return genericType;
  }

  /**
   * Not a call and no error reporting.
   */
  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType applyGenericArguments(@Nullable JSType type, @Nullable JSTypeSubstitutor typeArguments) {
    return applyGenericArguments(type, typeArguments, false, null);
  }

  /**
   * Every JSTypeImpl whose text is in the set becomes a generic parameter of that name; a
   * reference in STATIC context is wrapped in JSApplyTypeofType. A null type or empty set returns
   * the input.
   */
  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType addJSGenericParameters(@Nullable JSType type, @NotNull final Set<String> genericParameters) {
    if (type == null || genericParameters.isEmpty()) return type;
    return applyCompositeMapping(type, t -> {
      if (t instanceof JSTypeImpl && genericParameters.contains(t.getTypeText())) {
        JSType result = new JSGenericParameterImpl(t.getTypeText(), t.getSource());
        if (((JSTypeImpl)t).getJSContext() == JSContext.STATIC) {
          result = new JSApplyTypeofType(result, result.getSource());
        }
        return result;
      }
      return t;
    });
  }

  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType applyCompositeMapping(@Nullable JSType type, @NotNull final Function<JSType, JSType> f) {
    return JSTypeUtils.transformTypeHierarchySafe(type, f);
  }

  /**
   * A top-level generic parameter is foreign at once; otherwise the search starts with no ignored
   * ids.
   */
  public static boolean hasForeignGenericParameter(@Nullable JSType startType) {
    if (startType == null) return false;
    if (startType instanceof JSGenericParameterImpl) return true;
    return hasForeignGenericParameter(startType, new HashSet<>());
  }

  /**
   * Ids declared by a type with generic parameters are ignored while its children are visited and
   * removed afterwards, so they act only within that scope. E.g. for <T>(x: T) => U, T is ignored
   * but U makes the result true. The visitor stops doing work once a result is set.
   */
  public static boolean hasForeignGenericParameter(@NotNull JSType startType,
                                                   @NotNull final Set<JSTypeSubstitutor.JSTypeGenericId> ignoredGenericIds) {
    final Ref<Boolean> result = Ref.create();
    JSRecursiveTypeVisitor visitor = new JSRecursiveTypeVisitor(false) {
      @Override
      public void visitJSType(@NotNull JSType currentType) {
        if (!result.isNull()) return;
        if (currentType instanceof JSGenericParameterImpl) {
          if (!ignoredGenericIds.contains(((JSGenericParameterImpl)currentType).getGenericId())) {
            result.set(Boolean.TRUE);
            return;
          }
        }

        Collection<JSTypeSubstitutor.JSTypeGenericId>
          newIgnoredIds = currentType instanceof JSTypeWithGenericParameters ?
                          ((JSTypeWithGenericParameters)currentType).getGenericIds() :
                          Collections.emptySet();

        boolean hasNewIgnored = !newIgnoredIds.isEmpty();
        if (hasNewIgnored) {
          ignoredGenericIds.addAll(newIgnoredIds);
        }

        super.visitJSType(currentType);

        if (hasNewIgnored) {
          ignoredGenericIds.removeAll(newIgnoredIds);
        }
      }
    };
    visitor.visitJSType(startType);

    return !result.isNull();
  }

  /**
   * Class-based search without expanding typeof types.
   */
  public static boolean hasTypes(@Nullable JSType type, @NotNull Class<?>... typeClasses) {
    return hasTypes(type, false, typeClasses);
  }

  public static boolean hasTypes(@Nullable JSType type, final boolean expandTypeOfType, @NotNull final Class<?>... typeClasses) {
    return JSTypeUtils.hasTypes(type, expandTypeOfType, t -> {
      for (Class<?> typeClass : typeClasses) {
        if (typeClass.isInstance(t)) {
          return true;
        }
      }
      return false;
    });
  }

  /**
   * Tests the root, then visits children until one matches. With expandTypeOfType, a code-based
   * child is substituted and the substitute visited in place of that child's own children.
   */
  public static boolean hasTypes(@Nullable JSType type, final boolean expandTypeOfType, @NotNull final Condition<? super JSType> condition) {
    if (type == null) return false;
    if (condition.value(type)) return true;

    final Ref<Boolean> result = Ref.create();
    type.acceptChildren(new JSRecursiveTypeVisitor(expandTypeOfType) {
      @Override
      public void visitJSType(@NotNull JSType typeToVisit) {
        if (!result.isNull()) return;

        if (condition.value(typeToVisit)) {
          result.set(Boolean.TRUE);
        }
        else if (expandTypeOfType && typeToVisit instanceof JSCodeBasedType) {
          JSType substitute = typeToVisit.substitute();
          substitute.accept(this);
        }
        else {
          super.visitJSType(typeToVisit);
        }
      }
    });
    return !result.isNull();
  }

  /**
   * Each node with a different strictness is copied; a changed copy is transformed again so its
   * children are converted too, while an unchanged node is returned as is.
   */
  @Contract("!null, _ -> !null")
  public static JSType copyWithStrictRecursive(@Nullable JSType type, final boolean strict) {
    if (type == null) return null;

    return type.transformTypeHierarchy(new JSCacheableTypeTransformerBase() {
      @Override
      @NotNull
      public JSType fun(@NotNull JSType type) {
        if (type.getSource().isStrict() == strict) return type;
        JSType newType = JSTypeUtils.copyWithStrict(type, strict);
        if (newType != type) {
          return newType.transformTypeHierarchy(this);
        }
        return type;
      }
    });
  }

  /**
   * Null-tolerant wrapper over JSType.copyWithStrict.
   */
  @Contract("!null, _ -> !null")
  public static JSType copyWithStrict(@Nullable JSType type, final boolean strict) {
    if (type == null) return null;
    return type.copyWithStrict(strict);
  }


  /**
   * Uses the source language derived from the context element.
   */
  @Contract("!null, _ -> !null")
  public static @Nullable JSType copyWithLanguageOfContext(@Nullable JSType type, @NotNull PsiElement context) {
    return copyWithLanguageRecursive(type, JSTypeSourceFactory.getSourceLanguage(context));
  }

  @Contract("!null, _ -> !null")
  public static @Nullable JSType copyWithLanguageRecursive(@Nullable JSType jsType, @NotNull JSTypeSource.SourceLanguage language) {
    return JSTypeBaseImpl.copyWithLanguageRecursive(jsType, language);
  }

  /**
   * Returns only the options to append, not the merged list. A non-strict union option is split
   * into non-strict members, and members equivalent to an existing type are skipped. For
   * non-TypeScript options once more than five types are counted, a non-strict any of the option's
   * language is added in place of each new option, but only if the input held no any. E.g. six
   * JavaScript types plus a new Foo give [any].
   */
  @NotNull
  public static List<JSType> addPossibleOption(@NotNull Collection<? extends JSType> types, @NotNull JSType newOption) {
    boolean hasAnyType = false;
    int typesCount = 0;
    for (JSType addedType : types) {
      ++typesCount;
      if (addedType instanceof JSAnyType) {
        hasAnyType = true;
      }
    }

    JSTypeSource optionSource = newOption.getSource();
    List<JSType> typesToAdd = newOption instanceof JSUnionType && !optionSource.isStrict() ?
                              ContainerUtil.map(((JSUnionType)newOption).getTypes(), (t) -> JSTypeUtils.copyWithStrict(t, false)) : Collections.singletonList(newOption);
    List<JSType> result = new SmartList<>();
    if (types.isEmpty())  {
      result.addAll(typesToAdd);
      return result;
    }
    for (JSType typeToAdd : typesToAdd) {
      boolean alreadyPresent = false;
      for (JSType addedType : types) {
        if (typeToAdd.isEquivalentTo(addedType, null, false)) {
          alreadyPresent = true;
          break;
        }
      }
      if (alreadyPresent) continue;

      if (!newOption.isTypeScript() && typesCount > 5) {
        if (!hasAnyType) {
          result.add(JSAnyType.getWithLanguage(optionSource.getLanguage(), false));
          ++typesCount;
        }
      }
      else {
        result.add(typeToAdd);
        ++typesCount;
      }
    }
    return result;
  }

  /**
   * The processor sees every intermediate type, with complete substitution and no recursion; its
   * own return value is ignored.
   */
  public static boolean processExpandedType(final JSTypeProcessor processor, JSType type, @NotNull JSEvaluateContext context, PsiElement source) {
    return processExpandedType((Processor<JSType>)t -> {
      processor.process(t, context, source);
      return true;
    }, type, true, false, false);
  }

  /**
   * Default walk: recursive, without complete substitution, delivering only final types.
   */
  public static boolean processExpandedType(@NotNull Processor<? super JSType> processor, @Nullable final JSType type) {
    return processExpandedType(processor, type, false, true, true);
  }

  public static boolean processExpandedType(@NotNull Processor<? super JSType> processor,
                                            @Nullable final JSType type,
                                            boolean completeSubstitute,
                                            boolean recurse,
                                            boolean processOnlyFinalType) {
    return processExpandedType(processor, type, completeSubstitute, recurse, processOnlyFinalType, null);
  }

  /**
   * Creates the visited set lazily, seeded with the current type's id, so a chain that leads back
   * to an already seen type is not walked again.
   */
  private static Set<JSResolvedTypeId> getOrCreateProcessingSet(@NotNull JSType type, @Nullable Set<JSResolvedTypeId> processedTypeIds) {
    if (processedTypeIds != null) return processedTypeIds;
    Set<JSResolvedTypeId> set = new HashSet<>();
    set.add(type.getResolvedTypeId());
    return set;
  }

  /**
   * Union and intersection members are visited one by one, except strict TypeScript unions under
   * completeSubstitute, which go to the processor whole. Aliases and typedefs are followed,
   * evaluable types are substituted and wrappers unwrapped; with processOnlyFinalType only types
   * that expand no further reach the processor. Returns false for revisits, composites and
   * expanded types, and true when a type is final or an alias is not recursed.
   */
  public static boolean processExpandedType(@NotNull Processor<? super JSType> processor,
                                            @Nullable final JSType type,
                                            boolean completeSubstitute,
                                            boolean recurse,
                                            boolean processOnlyFinalType,
                                            @Nullable Set<JSResolvedTypeId> processedTypeIds) {
    // A type whose id was already recorded is skipped without calling the processor.
    if (type != null && processedTypeIds != null && !processedTypeIds.add(type.getResolvedTypeId())) {
      return false;
    }

    if (type instanceof JSUnionOrIntersectionType) {
      boolean isStrictTypeScript = JSTypeCastUtil.isStrictTypeScriptUnionType(((JSUnionOrIntersectionType)type));
      if (isStrictTypeScript && completeSubstitute) {
        JSType resolveUnionType = type.substitute();
        // If substitution changes nothing, the record-type view is handed over instead.
        if (resolveUnionType == type) {
          resolveUnionType = type.asRecordType();
        }
        processor.process(resolveUnionType);
      }
      else {
        processedTypeIds = getOrCreateProcessingSet(type, processedTypeIds);
        List<JSType> types = ((JSUnionOrIntersectionType)type).getTypes();
        if (type instanceof JSIntersectionType && type.getSourceElement() instanceof JSObjectLiteralExpression) {
          types = ContainerUtil.reverse(types); // apply fields left to right
        }
        for (JSType jsType : types) {
          if (!processOnlyFinalType) processor.process(jsType);
          if (recurse) {
            processExpandedType(processor, jsType, completeSubstitute, true, processOnlyFinalType, processedTypeIds);
          }
        }
      }
      return false;
    }

    JSType typedefValue;
    if (type instanceof JSTypeImpl) {
      JSTypeSource typeSource = type.getSource();
      // && binds tighter than ||: the typedef is used only for a strict type that resolves to no
      // class, and otherwise the resolved alias is tried.
      if (typeSource.isStrict() && type.resolveClass() == null && (typedefValue = ((JSTypeImpl)type).getJSTypedef()) != null ||
          (typedefValue = ((JSTypeImpl)type).resolveType().getAliasedType()) != null) {
        if (!processOnlyFinalType) processor.process(typedefValue);
        if (!recurse) return true;
        return processExpandedType(processor, typedefValue, completeSubstitute, true, processOnlyFinalType,
                                   getOrCreateProcessingSet(type, processedTypeIds));
      }
    }
    else if (type instanceof JSTypeWithIncompleteSubstitution ||
             type instanceof JSEvaluableType && (!(type instanceof JSEvaluableOnlyType) || !type.isJavaScript()) ||
             type instanceof JSWrapperType) {
      JSType newType;
      if (type instanceof JSEvaluableType || type instanceof JSTypeWithIncompleteSubstitution) {
        newType = completeSubstitute ? JSTypeWithIncompleteSubstitution.substituteCompletely(type) : type.substitute();
      }
      else {
        newType = unwrapType(type);
      }
      // When substitution or unwrapping changed nothing, control falls through to final
      // processing.
      if (type != newType) {
        if (!processOnlyFinalType) processor.process(newType);
        if (recurse) {
          processExpandedType(processor, newType, completeSubstitute, true, processOnlyFinalType,
                              getOrCreateProcessingSet(type, processedTypeIds));
        }
        return false;
      }
    }
    if (processOnlyFinalType) processor.process(type);

    return true;
  }

  /**
   * Nulls become non-strict any, and code-based types are substituted before comparison. A string
   * literal matches only string types, and an ActionScript class array matches primitive arrays or
   * a generic Vector. Otherwise the types must be equivalent, or outside ActionScript, assignable
   * in both directions.
   */
  public static boolean areTypesCompatible(@Nullable JSType type1, @Nullable JSType type2, @Nullable ProcessingContext processingContext, @Nullable PsiElement psiContext) {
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
      if (type2 instanceof JSArrayType && ((JSArrayType)type2).isPrimitive()) return true;
      if (JSGenericTypeImpl.isGenericActionScriptVectorType(type2)) return true;
    }
    if (type2 instanceof JSArrayType && !((JSArrayType)type2).isPrimitive()) {
      if (type1 instanceof JSArrayType && ((JSArrayType)type1).isPrimitive()) return true;
      if (JSGenericTypeImpl.isGenericActionScriptVectorType(type1)) return true;
    }

    boolean eq = type1.isEquivalentTo(type2, processingContext);

    if (eq) return true;

    if (psiContext != null && !DialectDetector.isActionScript(psiContext)) {
      return type1.isDirectlyAssignableType(type2, processingContext) && type2.isDirectlyAssignableType(type1, processingContext);
    }
    return false;
  }

  /**
   * Optional TypeScript property signatures yield their type with undefined added; this check runs
   * before the general JSTypeInfoOwner branch, as does the class check, which gives the static
   * type. Implicit elements parse their stored type string; getters give their return type;
   * anything else is null.
   */
  @Nullable
  public static JSType getTypeOfElement(@Nullable PsiElement element) {
    if (element instanceof TypeScriptPropertySignature &&
        ((TypeScriptPropertySignature)element).isOptional() &&
        ((TypeScriptPropertySignature)element).getJSType() != null) {
      return TypeScriptTypeGuard.wrapWithUndefined(((TypeScriptPropertySignature)element).getJSType(), null);
    }

    if (element instanceof JSClass) {
      return ((JSClass)element).getStaticJSType();
    }

    if (element instanceof JSTypeInfoOwner) {
      return ((JSTypeInfoOwner)element).getJSType();
    }

    if (element instanceof JSImplicitElement) {
      return createType(((JSImplicitElement)element).getTypeString(), JSTypeSourceFactory.createTypeSource(element, true));
    }

    if (element instanceof JSFunction && ((JSFunction)element).isGetProperty()) {
      return ((JSFunction)element).getReturnType();
    }

    return null;
  }

  /**
   * Non-TypeScript types whose qualified name is exactly Vector.
   */
  public static boolean isActionScriptVectorType(@Nullable JSType type) {
    return type != null && !type.getSource().isTypeScript() && "Vector".equals(getQualifiedNameMatchingType(type, false));
  }

  /**
   * Null gives the text undefined; otherwise the type supplies its own default value text.
   */
  @NotNull
  public static String defaultValueOfType(@Nullable JSType retType) {
    if (retType == null) return "undefined";
    String defaultValue = retType.getDefaultValue();
    return defaultValue;
  }

  /**
   * Actionscript specific
   */
  @Deprecated
  @NonNls
  public static String defaultValueOfType(@NonNls final String retType) {
    // null for a null name; 0 for int, uint and Number; false for Boolean; an empty string literal
    // for String; null for every other name.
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
   * Generics give their arguments, tuples go through their array form, arrays give one element
   * type (any with the array's strictness when unknown), and aliases recurse into their alias.
   * Everything else is null.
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
      JSType jsType = ObjectUtils.coalesce(((JSArrayType)type).getType(), JSAnyType.get(type.getSource().getSourceElement(), type.getSource().isStrict()));
      return Collections.singletonList(jsType);
    }

    if (type instanceof JSAliasTypeImpl) {
      return getGenericTypeArguments(((JSAliasTypeImpl)type).getAlias());
    }

    return null;
  }

  /**
   * Literals are kept when the expected type has literals, or when an enum literal meets an
   * expected string or number; otherwise they are widened with resolution allowed. E.g. "a"
   * against expected string becomes string, while against "a" | "b" it stays "a".
   */
  @Contract("!null,_->!null")
  public static JSType expandEnumAndLiteralTypeByExpectedType(@Nullable JSType original, @Nullable JSType expectedType) {
    if (!containsLiteralTypes(expectedType) && !isEnumLiteralWithContextNumberOrString(original, expectedType)) {
      return JSTypeUtils.widenLiteralTypes(original, true);
    }
    return original;
  }

  private static boolean isEnumLiteralWithContextNumberOrString(@Nullable JSType expressionJSType, @Nullable JSType expectedType) {
    return isEnumLiteral(expressionJSType) && (expectedType instanceof JSStringType || expectedType instanceof JSNumberType);
  }

  @Contract("null -> false")
  public static boolean containsLiteralTypes(@Nullable JSType type) {
    // A generic parameter is judged by its constraint when it has one.
    if (type instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraintType != null) type = constraintType;
    }

    if (type instanceof TypeScriptTypeOperatorJSTypeImpl) return true; // keyof

    // Set when any expanded final type is a literal.
    final Ref<Boolean> hasLiteral = Ref.create(false);
    processExpandedType (t -> {
      if (isLiteralType(t, true)) {
        hasLiteral.set(true);
        return false;
      }
      return true;
    }, type);

    return hasLiteral.get();
  }

  /**
   * Literals, type operators, enum literals and generic parameters with literal constraints count,
   * as does a conditional type with a foreign generic parameter and a literal branch. With
   * expandTypeof the expanded form is tested once more without further expansion.
   */
  public static boolean isLiteralType(@Nullable JSType t, boolean expandTypeof) {
    if (t instanceof JSLiteralType) return true;
    if (t instanceof TypeScriptTypeOperatorJSTypeImpl) return true;
    if (isEnumLiteral(t)) return true;
    if (t instanceof TypeScriptConditionalTypeJSTypeImpl && hasForeignGenericParameter(t) &&
        (isLiteralType(((TypeScriptConditionalTypeJSTypeImpl)t).getTypeIfTrue(), false) ||
         isLiteralType(((TypeScriptConditionalTypeJSTypeImpl)t).getTypeIfFalse(), false))) return true;
    if (t instanceof TypeScriptGenericParameterImpl) {
      JSType constraintType = ((TypeScriptGenericParameterImpl)t).getConstraintType();
      if (constraintType != null && isLiteralType(constraintType, false)) return true;
    }

    if (expandTypeof) return isLiteralType(TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(t), false);

    return false;
  }

  /**
   * Only resolvable types can be enum literals; the answer comes from the resolved type info.
   */
  @Contract("null -> false")
  public static boolean isEnumLiteral(@Nullable JSType type) {
    if (!(type instanceof JSResolvableType)) return false;

    final JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
    return info.isEnumLiteral();
  }

  /**
   * A string type, or a union with literal candidates whose members all pass recursively; with
   * allowResolve each level is substituted first.
   */
  @Contract("null, _ -> false")
  public static boolean isStringOrStringUnion(@Nullable JSType type, boolean allowResolve) {
    if (type == null) return false;
    if (allowResolve) type = type.substitute();
    if (type instanceof JSStringType) return true;

    if (JSTypeUtils.isUnionTypeWithLiteralCandidate(type)) {
      return ((JSUnionType)type).getTypes().stream().allMatch(el -> JSTypeUtils.isStringOrStringUnion(el, allowResolve));
    }
    return false;
  }

  /**
   * Like isStringOrStringUnion but needs only one qualifying union member.
   */
  @Contract("null -> false")
  public static boolean isLiteralOrCompositeWithLiteralType(@Nullable JSType type) {
    if (type == null) return false;
    if (isLiteralType(type, true)) return true;
    if (JSTypeUtils.isUnionTypeWithLiteralCandidate(type)) {
      return ((JSUnionType)type).getTypes().stream().anyMatch(el -> JSTypeUtils.isLiteralOrCompositeWithLiteralType(el));
    }
    return false;
  }

  /**
   * Every expanded final type is visited; a string, number, boolean or bigint type, a literal, or
   * a JSTypeImpl that resolves to an enum sets the flag.
   */
  @Contract("null -> false")
  public static boolean containsLiteralOrEnumOrPrimitiveTypes(@Nullable JSType type) {
    if (type == null) return false;
    final Ref<Boolean> hasLiteralOrPrimitiveOrEnum = Ref.create(false);
    processExpandedType (t -> {
      if (t instanceof JSStringType || t instanceof JSNumberType ||
          t instanceof JSBooleanType || t instanceof JSBigIntType  || JSTypeUtils.isLiteralType(t, true)) {
        hasLiteralOrPrimitiveOrEnum.set(true);
      }
      if (t instanceof JSTypeImpl) {
        final JSResolvedTypeInfo info = ((JSTypeImpl)t).resolveType();
        if (info.isEnum()) {
          hasLiteralOrPrimitiveOrEnum.set(true);
        }
      }
      return true;
    }, type);
    return hasLiteralOrPrimitiveOrEnum.get();
  }

  /**
   * Widens without resolving.
   */
  @Nullable
  @Contract("!null->!null")
  public static JSType widenLiteralTypes(@Nullable JSType type) {
    return widenLiteralTypes(type, false);
  }

  /**
   * Types that allow widening widen themselves; a union with literal candidates has each member
   * widened recursively; anything else returns unchanged.
   */
  @Nullable
  @Contract("!null,_->!null")
  public static JSType widenLiteralTypes(@Nullable JSType type, boolean allowResolve) {
    if (type == null) return null;

    if (type instanceof JSTypeWithWidening && ((JSTypeWithWidening)type).allowWidening()) {
      return ((JSTypeWithWidening)type).widen(allowResolve);
    }

    if (JSTypeUtils.isUnionTypeWithLiteralCandidate(type)) {
      return ((JSUnionType)type).transformTypes(t -> JSTypeUtils.widenLiteralTypes(t, allowResolve));
    }

    return type;
  }

  /**
   * A union that contains a string, number, bigint or boolean literal type or a JSTypeImpl
   * somewhere in its tree.
   */
  private static boolean isUnionTypeWithLiteralCandidate(@NotNull JSType type) {
    return type instanceof JSUnionType && JSTypeUtils
      .hasTypes(type, JSStringLiteralTypeImpl.class, JSNumberLiteralTypeImpl.class, JSBigIntLiteralTypeImpl.class,
                JSBooleanLiteralTypeImpl.class, JSTypeImpl.class);
  }

  /**
   * aka apparent type, i.e. widen literals
   */
  @Contract("!null->!null")
  public static JSType getApparentType(@Nullable JSType type) {
    type = widenLiteralTypes(type);
    if (type instanceof JSNullType || type instanceof JSUndefinedType) return JSAnyType.get(type.getSource());

    if (type instanceof JSTypeofTypeImpl) {
      return JSWidenType.createWidening(type, null);
    }
    if (JSTypeUtils.hasTypes(type, JSUnionOrIntersectionType.class, JSTupleType.class)) {
      type = simpleOptimizeNestedCompositeTypes(type);
    }
    return type;
  }

  /**
   * Unions and intersections are optimized without resolving and, if changed, transformed again;
   * tuples are rebuilt from transformed elements keeping their widening flag, optional start and
   * readonly flag.
   */
  @NotNull
  public static JSType simpleOptimizeNestedCompositeTypes(@NotNull JSType type) {
    Function<JSType, JSType> cacheableTransformation = new JSCacheableTypeTransformerBase() {
      @Override
      @NotNull
      public JSType fun(@NotNull JSType type) {
        if (type instanceof JSUnionOrIntersectionType) {
          JSType optimizeTypeIfComposite =
            JSCompositeTypeImpl.optimizeTypeIfComposite(type, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE);
          if (type != optimizeTypeIfComposite) return optimizeTypeIfComposite.transformTypeHierarchy(this);
        }
        if (type instanceof JSTupleType) {
          return JSCompositeTypeFactory.createTupleType(type.getSource(), ContainerUtil.map(((JSTupleType)type).getTypes(), t ->
            t.transformTypeHierarchy(this)), !((JSTupleType)type).allowWidening(), ((JSTupleType)type).getOptionalStart(), ((JSTupleType)type).isReadonly());
        }

        return type;
      }
    };

    type = type.transformTypeHierarchy(cacheableTransformation);
    return type;
  }

  /**
   * Two string types give string, unless TypeScript and both are string literals. TypeScript then
   * delegates to the composite common type. Other dialects return type1 for equivalent types and a
   * non-strict any otherwise; e.g. in JavaScript, literals "a" and "b" give string.
   */
  public static JSType getCommonType(@NotNull JSType type1, @NotNull JSType type2, @Nullable DialectOptionHolder holder, boolean allowResolve) {
    JSTypeSource source = type1.getSource();
    boolean isTypeScript = holder != null && holder.isTypeScript;
    if (type1 instanceof JSStringType && type2 instanceof JSStringType) {
      if (!(isTypeScript && type1 instanceof JSStringLiteralTypeImpl && type2 instanceof JSStringLiteralTypeImpl)) {
        return JSNamedTypeFactory.createType("string", source, ((JSStringType)type1).isStaticOrInstance());
      }
    }
    if (isTypeScript) {
      return JSCompositeTypeImpl.getCommonType(type1, type2, null, allowResolve);
    }
    if (type1.isEquivalentTo(type2, null, allowResolve)) {
      return type1;
    }
    return JSAnyType.getWithLanguage(source.getLanguage(), false);
  }

  /**
   * Non-strict TypeScript types become a strict any, attached to their source element when there
   * is one; any types and strict or non-TypeScript types stay.
   */
  @NotNull
  public static JSType replaceImplicitTypesWithAny(@NotNull JSType type) {
    type = type.transformTypeHierarchy(jsType -> {
      JSType toProcess = JSTypeUtils.getValuableType(jsType);
      if (jsType instanceof JSAnyType) {
        return jsType;
      }
      else if (!toProcess.isSourceStrict() && toProcess.isTypeScript()) {
        PsiElement sourceElement = toProcess.getSource().getSourceElement();
        return sourceElement != null ? JSAnyType.get(sourceElement, true) : JSAnyType.getWithLanguage(toProcess.getSource().getLanguage(), true);
      }
      return jsType;
    });
    return type;
  }

  /**
   * Code-based types are also treated as any here.
   */
  public static boolean isAnyType(JSType expressionType) {
    return expressionType instanceof JSAnyType ||
           expressionType instanceof JSUnionType && ((JSUnionType)expressionType).isAnyType() ||
           expressionType instanceof JSCodeBasedType;
  }

  /**
   * Peels at most MAX_ALIASES_TO_UNWRAP wrapper layers, so after ten the result may still be a
   * wrapper; null stays null.
   */
  @Contract("!null->!null;null->null")
  public static JSType unwrapType(@Nullable JSType topOwnerType) {
    int i = 0;
    while (topOwnerType instanceof JSWrapperType && (i++ < MAX_ALIASES_TO_UNWRAP)) {
      topOwnerType = ((JSWrapperType)topOwnerType).getOriginalType();
    }
    return topOwnerType;
  }

  public static boolean isNullOrUndefinedType(@Nullable JSType type) {
    return type instanceof JSUndefinedType || type instanceof JSNullType;
  }

  /**
   * True only when the resolved type has exactly one type alias declaration.
   */
  public static boolean isSingleTypeAlias(@NotNull JSType arrayType) {
    return arrayType instanceof JSResolvableType &&
           ((JSResolvableType)arrayType).resolveType().getDeclarationsOfType(TypeScriptTypeAlias.class).size() == 1;
  }

  /**
   * A generic is judged by its base; only the names AsyncIterableIterator and AsyncGenerator
   * count.
   */
  public static boolean isAsyncIterable(@Nullable JSType type) {
    boolean isAsyncIterable = false;
    if (type instanceof JSGenericTypeImpl) {
      type = ((JSGenericTypeImpl)type).getType();
    }
    if (type instanceof JSNamedType) {
      String typeName = ((JSNamedType)type).getQualifiedName().getQualifiedName();
      if ("AsyncIterableIterator".equals(typeName) ||
          "AsyncGenerator".equals(typeName)) {
        isAsyncIterable = true;
      }
    }
    return isAsyncIterable;
  }

  /**
   * In ECMA4 dialects the providers' types are folded pairwise and folding stops at any; a null
   * type clears the running result and the next type starts afresh. No result at all gives any.
   * Other dialects use the TypeScript common type.
   */
  public static JSType getCommonType(@NotNull Collection<? extends TypeProvider> providers, @Nullable PsiElement context, boolean allowResolve) {
    final DialectOptionHolder holder = context == null ? null : DialectDetector.dialectOfElement(context);

    if (holder != null && holder.isECMA4) {
      JSType commonType = null;
      for (TypeProvider provider : providers) {
        JSType exprType = provider.getType();
        commonType = commonType == null || exprType == null ? exprType : JSTypeUtils.getCommonType(commonType, exprType, holder, allowResolve);
        if (commonType instanceof JSAnyType) {
          break;
        }
      }

      if (commonType == null) {
        commonType = JSAnyType.get(context, false);
      }
      return commonType;
    }
    return getTypeScriptCommonType(providers, context, allowResolve);
  }

  /**
   * Any type returns at once; when a plain string type is present, string literals are dropped
   * because string already covers them. E.g. ["a", string, number] becomes [string, number] before
   * the composite common type.
   */
  public static JSType getTypeScriptCommonType(@NotNull Collection<? extends TypeProvider> providers, @Nullable PsiElement context, boolean allowResolve) {
    List<JSType> types = new ArrayList<>(providers.size());
    boolean hasStringType = false;
    for (TypeProvider provider : providers) {
      JSType type = provider.getType();
      if (type instanceof JSAnyType) return type;
      types.add(type);
      if (type instanceof JSStringType && !(type instanceof JSStringLiteralTypeImpl)) hasStringType = true;
    }

    if (hasStringType) {
      types = ContainerUtil.filter(types, t -> !(t instanceof JSStringLiteralTypeImpl));
    }

    JSTypeSource source = JSTypeSourceFactory.createTypeSource(context, true);
    return JSCompositeTypeImpl.getCommonType(types, source, allowResolve);
  }

  /**
   * A null target accepts every element type.
   */
  private static boolean isAssignableType(@Nullable JSType thisType, @Nullable JSType elementType, ProcessingContext processingContext) {
    return thisType == null || thisType.isDirectlyAssignableType(elementType, processingContext);
  }

  /**
   * Supplies one possibly null type for the common-type computations.
   */
  public interface TypeProvider {
    @Nullable
    JSType getType();
  }

  /**
   * Each type becomes a required, non-rest parameter with the fourth flag set to true.
   */
  public static List<JSParameterTypeDecorator> getParameterTypeDecorators(List<? extends JSType> parameters) {
    List<JSParameterTypeDecorator> decorators = new ArrayList<>(parameters.size());
    for (JSType parameter : parameters) {
      decorators.add(new JSParameterTypeDecoratorImpl(parameter, false, false, true));
    }
    return decorators;
  }

  /**
   * STATIC only when both are STATIC, INSTANCE when either is INSTANCE, otherwise UNKNOWN; e.g.
   * STATIC with UNKNOWN gives UNKNOWN.
   */
  @NotNull
  public static JSContext combineJSContexts(@NotNull JSContext f, @NotNull JSContext g) {
    if (f == JSContext.STATIC && g == JSContext.STATIC) return JSContext.STATIC;
    if (f == JSContext.INSTANCE || g == JSContext.INSTANCE) return JSContext.INSTANCE;
    return JSContext.UNKNOWN;
  }

  /**
   * The global PSI modification count, so a cached type depending on it is dropped after any PSI
   * change.
   */
  @NotNull
  public static Object getTypeInvalidationDependency() {
    return PsiModificationTracker.MODIFICATION_COUNT;
  }

  /**
   * Copies the map into pairs in the map's iteration order and delegates.
   */
  @Nullable
  public static JSRecordType buildRecordTypeFromProperties(@NotNull Map<JSQualifiedName, String> properties,
                                                           @NotNull Set<JSQualifiedName> optional,
                                                           @NotNull JSTypeSource typeSource) {
    List<Pair<JSQualifiedName, String>> list = new ArrayList<>(properties.size());
    for (Map.Entry<JSQualifiedName, String> entry : properties.entrySet()) {
      list.add(Pair.create(entry.getKey(), entry.getValue()));
    }
    return buildRecordTypeFromQualifiedNames(list, optional, typeSource);
  }

  /**
   * Builds a tree of dotted names, e.g. a.b: string and a.c: number give {a: {b: string, c:
   * number}}. A node's optional flag is set when the node is first created, from whether the full
   * name of the property that created it is in the optional set. An empty input yields null
   * because the root then has no children and no type.
   */
  @Nullable
  public static JSRecordType buildRecordTypeFromQualifiedNames(@NotNull Collection<? extends Pair<JSQualifiedName, String>> qualifiedNames,
                                                               @NotNull Set<JSQualifiedName> optional,
                                                               @NotNull JSTypeSource typeSource) {
    RecordTypeNode root = new RecordTypeNode();

    for (Pair<JSQualifiedName, String> property : qualifiedNames) {
      List<String> components = property.getFirst().toComponents();

      RecordTypeNode currentPath = root;

      for (int i = 0; i < components.size(); i++) {
        String component = components.get(i);
        RecordTypeNode child = currentPath.myChildren.get(component);
        if (child == null) {
          child = new RecordTypeNode();
          child.myOptional = optional.contains(property.getFirst());
          currentPath.myChildren.put(component, child);
        }
        currentPath = child;

        if (i == components.size() - 1) {
          String typeString = property.getSecond();
          // Leaf types are parsed as JSDoc; a node that later gets children has its own type
          // ignored, so a: Object followed by a.b: string gives a as {b: string}.
          currentPath.myType = createTypeFromJSDoc(typeString, typeSource);
        }
      }
    }
    return (JSRecordType)buildTypeFromRecordTypeNode(root, typeSource);
  }

  /**
   * Leaves return their parsed type, which may be null; inner nodes become record types with
   * members in insertion order.
   */
  @Nullable
  private static JSType buildTypeFromRecordTypeNode(@NotNull RecordTypeNode node, @NotNull JSTypeSource typeSource) {
    if (node.myChildren.isEmpty()) return node.myType;

    List<JSRecordType.TypeMember> typeMembers = new ArrayList<>(node.myChildren.size());
    for (Map.Entry<String, RecordTypeNode> entry : node.myChildren.entrySet()) {
      JSType type = buildTypeFromRecordTypeNode(entry.getValue(), typeSource);
      typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(entry.getKey(), type, entry.getValue().myOptional, false));
    }

    return new JSRecordTypeImpl(typeSource, typeMembers);
  }

  /**
   * Flattens property signatures into implicit property elements; a nested record contributes its
   * members under a namespace extended by the property name, and those children are added before
   * the parent. Members that are not property signatures are skipped.
   */
  @NotNull
  public static Collection<JSImplicitElement> getImplicitMembersFromRecordType(@NotNull JSRecordType type,
                                                                               @Nullable JSQualifiedName namespace,
                                                                               @Nullable PsiElement parent) {
    SmartList<JSImplicitElement> elements = new SmartList<>();
    for (JSRecordType.TypeMember member : type.getTypeMembers()) {
      if (member instanceof JSRecordType.PropertySignature) {
        String name = ((JSRecordType.PropertySignature)member).getMemberName();
        JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(name, parent)
          .setNamespace(namespace).setProperties(JSImplicitElement.Property.MinorImportance).setType(JSImplicitElement.Type.Property)
          .setNamespaceExplicitlyDeclared(namespace != null);

        JSType jsType = ((JSRecordType.PropertySignature)member).getJSType();
        if (jsType instanceof JSRecordType) {
          Collection<JSImplicitElement>
            childElements =
            getImplicitMembersFromRecordType((JSRecordType)jsType, JSQualifiedNameImpl.create(name, namespace), parent);
          elements.addAll(childElements);
        }

        if (jsType != null) {
          builder.setTypeString(jsType.getTypeText(JSType.TypeTextFormat.SIMPLE));
        }
        JSImplicitElementImpl element = new JSImplicitElementImpl(builder);
        elements.add(element);
      }
    }

    return elements;
  }

  /**
   * Null-tolerant entry point to transformTypeHierarchy.
   */
  @Contract("!null,_ -> !null")
  public static JSType transformTypeHierarchySafe(@Nullable JSType type, @NotNull Function<JSType, JSType> transformation) {
    if (type == null) return null;
    return type.transformTypeHierarchy(transformation);
  }

  /**
   * Mutable node of the dotted-name tree; children are kept in insertion order keyed by one name
   * component.
   */
  private static class RecordTypeNode {
    Map<String, RecordTypeNode> myChildren = new LinkedHashMap<>();
    JSType myType;
    boolean myOptional;
  }

  /**
   * Unions, intersections, function types and type operators need wrapping when serialized.
   */
  public static boolean isNeedWrapTypeForSerialization(@Nullable JSType type) {
    return type instanceof JSUnionOrIntersectionType || type instanceof JSFunctionTypeImpl || type instanceof TypeScriptTypeOperatorJSTypeImpl;
  }

  /**
   * Non-local namespaces give null; a file source is its own scope; otherwise the lexical scope or
   * file of the source element, or null without one.
   */
  @Nullable
  public static PsiElement getLocalScopeFromSource(@NotNull JSNamespace namespace) {
    if (!namespace.isLocal()) return null;

    PsiElement sourceElement = namespace.getSource().getSourceElement();
    if (sourceElement instanceof PsiFile) return sourceElement;

    return sourceElement != null ? JSUseScopeProvider.getLexicalScopeOrFile(sourceElement) : null;
  }

  /**
   * Null and undefined members are removed; when only null or undefined remains, never is
   * returned. E.g. string | null gives string and null alone gives never.
   */
  public static @Nullable
  @Contract("null -> null; !null -> !null")
  JSType removeNullableComponents(@Nullable JSType jsType) {
    if (jsType == null) return null;

    JSType optimized = JSCompositeTypeImpl.optimizeTypeIfComposite(jsType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED);
    if (isNullOrUndefinedType(optimized)) {
      return new TypeScriptNeverJSTypeImpl(optimized.getSource());
    }

    return optimized;
  }

  /**
   * Falsy members are removed; a result that is itself falsy becomes never.
   */
  public static @Nullable
  @Contract("null -> null; !null -> !null")
  JSType removeFalsyComponents(@Nullable JSType jsType) {
    if (jsType == null) return null;

    JSType optimized = JSCompositeTypeImpl.optimizeTypeIfComposite(jsType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_FALSY);
    if (JSTypeCastUtil.isFalsy(optimized)) {
      return new TypeScriptNeverJSTypeImpl(optimized.getSource());
    }

    return optimized;
  }
}

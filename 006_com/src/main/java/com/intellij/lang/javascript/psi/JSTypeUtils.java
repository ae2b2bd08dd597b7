/*
 * Static helpers for the JavaScript, TypeScript and ActionScript type model. They parse type
 * strings into JSType objects and serialize them back. They classify types (array-like, iterable,
 * promise, literal, strict) and pull component types out of arrays, iterators and promises,
 * walking class hierarchies when a generic argument sits on an ancestor. They substitute generic
 * arguments through a recursive type transformer, check argument lists against parameter lists,
 * and expand aliases, wrappers and unions through processExpandedType. They also build record
 * types from dotted property names. Most helpers substitute or unwrap decorations before
 * inspecting a type. The only class-level state is two constants, so the methods can be called in
 * any order.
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
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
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

public class JSTypeUtils {
  /**
   * Names matched by isPromiseOrPromiseLike. Adding a name here makes getIfGenericPromise,
   * getPromiseComponentTypeOrNull and the hierarchy search in processPromiseInHierarchy treat that
   * type as a promise.
   */
  private static final Set<String> PROMISE_LIKE_NAMES = ContainerUtil.immutableSet("Promise", "PromiseLike");
  /**
   * Upper bound on wrapper levels that unwrapType peels. After this many steps it returns the
   * partly unwrapped type, so a chain of wrappers that never ends still terminates.
   */
  public static final int MAX_ALIASES_TO_UNWRAP = 10;

  /**
   * Maps an element of a completion copy back to the original file. Implicit variables are
   * returned unchanged. Otherwise the completion util's recorded original element is used if there
   * is one, and failing that, whatever element starts at the same offset in the original file.
   */
  @Nullable
  public static PsiElement getScopeInOriginalTree(@NotNull PsiElement scope) {
    if (scope instanceof ImplicitJSVariableImpl) return scope;
    PsiElement originalElement = CompletionUtilCoreImpl.getOriginalElement(scope);
    if (originalElement != null) {
      return originalElement;
    }
    // The offset lookup only lands on the right place if the text before the scope is identical in
    // the copy and the original. findElementAt returns a leaf element at that offset, or null, not
    // necessarily an element of the scope's kind.
    final PsiElement someElementAtOriginalTree = scope.getContainingFile().getOriginalFile().findElementAt(scope.getTextRange().getStartOffset());
    return someElementAtOriginalTree;
  }

  private JSTypeUtils() {
  }

  /**
   * Maps the ActionScript names "int" and "uint" to "Number" and passes every other string through
   * unchanged, null included. For example, "uint" gives "Number" and "String" stays "String".
   */
  public static String transformActionScriptSpecificTypesIntoEcma(String type) {
    if ("int".equals(type) || "uint".equals(type)) {
      type = "Number";
    }

    return type;
  }

  /**
   * True only for a namespace type in the INSTANCE context that is not a declaration. Unlike
   * isInstanceOrPrototype, it neither substitutes nor unwraps decorations first, so a decorated
   * instance type gives false here.
   */
  public static boolean isInstanceType(@Nullable JSType type) {
    return type instanceof JSNamespace && ((JSNamespace)type).getJSContext() == JSContext.INSTANCE && !((JSNamespace)type).isDeclaration();
  }

  /**
   * Substitutes and strips one decoration before checking. Unlike isInstanceType, it accepts
   * declaration namespaces as well, as long as their context is INSTANCE.
   */
  public static boolean isInstanceOrPrototype(@Nullable JSType type) {
    type = getValuableType(type);
    return type instanceof JSNamespace && ((JSNamespace)type).getJSContext() == JSContext.INSTANCE;
  }

  /**
   * Decides whether a new property may be added to a value of this type. The checks run in order
   * and the first match wins: null and permissive types allow it, non-strict sources allow it,
   * instance types forbid it, fresh object literals allow it, and JavaScript record types that
   * come from a comment or an implicit element forbid it. Anything left over allows it.
   */
  public static boolean isNewPropertiesDefinitionAllowed(@Nullable JSType type, boolean allowResolve) {
    if (type == null) return true;
    if (allowResolve) {
      // Substitution runs only when the caller allows resolving; otherwise the type is checked
      // exactly as given.
      type = type.substitute();
    }
    // One decoration level is removed so that, for example, a decorated array type still matches
    // the instanceof checks that follow.
    type = unwrapDecorations(type);
    if (type instanceof JSAnyType ||
        type instanceof JSObjectType ||
        type instanceof JSArrayType ||
        type instanceof JSTupleType ||
        type instanceof JSPrimitiveFunctionType ||
        type instanceof JSFunctionTypeImpl ||
        JSTypeUtils.isMapType(type)) return true;
    // This check comes before the instance check, so an instance type from a non-strict source
    // still allows new properties.
    if (!type.isSourceStrict()) return true;
    if (isInstanceType(type)) return false;
    if (type instanceof JSFreshObjectLiteralType) return true;
    // A JavaScript record type whose source element is a PsiComment (such as a doc-comment record)
    // or an implicit element is treated as closed, so this returns false. Record types from other
    // sources fall through to true.
    if (type instanceof JSRecordType &&
        type.isJavaScript() &&
        (type.getSourceElement() instanceof PsiComment || type.getSourceElement() instanceof JSImplicitElement)) return false;
    return true;
  }

  /**
   * Strips one decoration level through getOriginalType, then requires both a restrictive type and
   * a strict source. A null type gives false because isRestrictiveType(null) is false and the &&
   * short-circuits before getSource is reached.
   */
  public static boolean isStrictType(@Nullable JSType type) {
    if (type instanceof JSDecoratedType) {
      type = ((JSDecoratedType)type).getOriginalType();
    }
    return isRestrictiveType(type) && type.getSource().isStrict();
  }

  /**
   * A type is restrictive unless it is null, any, a union flagged as any, or the plain object
   * type. Callers use it to tell whether a type constrains its values at all.
   */
  @Contract("null -> false")
  public static boolean isRestrictiveType(@Nullable JSType type) {
    return type != null &&
           !(type instanceof JSAnyType) &&
           !((type instanceof JSUnionType) && ((JSUnionType) type).isAnyType()) &&
           !(type instanceof JSObjectType);
  }

  /**
   * ECMA-sourced types are written as their SIMPLE type text. All other types go through
   * JSTypeSerializer into a builder. A null type gives null and a non-null type always gives a
   * string.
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
   * Delegates to createType with no extra options, so parsing here is the same as
   * parseSerializedType.
   */
  @Nullable
  @Contract("null, _ -> null; !null, _ -> !null")
  public static JSType parseSerializedOrJSDocType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return createType(typeString, source);
  }

  /**
   * Same delegation as parseSerializedOrJSDocType. A null or empty string gives null through
   * createType.
   */
  @Nullable
  @Contract("null, _ -> null; !null, _ -> !null")
  public static JSType parseSerializedType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return createType(typeString, source);
  }

  /**
   * A null or empty string gives null. The parser is built with the same third argument that
   * createParameterType passes as isFromJSDoc, set to true, and parse(false) does not allow a
   * comment after the type.
   */
  @Nullable
  public static JSType createTypeFromJSDoc(@Nullable final String typeString, @NotNull final JSTypeSource source) {
    if (StringUtil.isEmpty(typeString)) return null;
    JSTypeParser parser = new JSTypeParser(typeString, source, true);
    return parser.parse(false);
  }

  @Nullable
  public static JSType createType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return createType(typeString, source, false);
  }

  /**
   * A null or empty string gives null before any parser is created. allowCommentAfterType is
   * passed through to parse unchanged.
   */
  @Nullable
  public static JSType createType(@Nullable final String typeString,
                                  @NotNull final JSTypeSource source,
                                  final boolean allowCommentAfterType) {
    if (StringUtil.isEmpty(typeString)) return null;
    JSTypeParser parser = new JSTypeParser(typeString, source);
    return parser.parse(allowCommentAfterType);
  }

  @Nullable
  public static JSParameterTypeDecorator createParameterType(@Nullable final String typeString, @NotNull final JSTypeSource source) {
    return createParameterType(typeString, source, false, false);
  }

  /**
   * Like createType, but it parses into a parameter decorator rather than a bare type. Both flags
   * are passed straight to the parser and to parseParameterType.
   */
  @Nullable
  public static JSParameterTypeDecorator createParameterType(@Nullable final String typeString,
                                                             @NotNull final JSTypeSource source,
                                                             final boolean allowCommentAfterType,
                                                             final boolean isFromJSDoc) {
    if (StringUtil.isEmpty(typeString)) return null;
    final JSTypeParser parser = new JSTypeParser(typeString, source, isFromJSDoc);
    return parser.parseParameterType(allowCommentAfterType);
  }

  /**
   * The type is first expanded and optimized recursively, so an alias of an array type also
   * counts. Arrays, generic arrays and tuples give true. A generic parameter counts when its
   * constraint is an iterable collection: for example, T with an array constraint gives true,
   * while an unconstrained T gives false.
   */
  @Contract("null -> false")
  public static boolean isArrayLikeType(@Nullable JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type instanceof JSArrayType ||
        type instanceof JSGenericTypeImpl && JSArrayType.isGenericArray((JSGenericTypeImpl)type) ||
        type instanceof JSTupleType) {
      return true;
    }
    else if (type instanceof JSGenericParameterImpl) {
      final JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      return constraintType != null && JSTypeUtils.isIterableCollectionType(constraintType);
    }
    return false;
  }

  /**
   * The cheaper structural checks run first: indexable types, typed-array names, and IArguments.
   * Only then is the type converted with asRecordType and checked for a property named
   * "[Symbol.iterator]".
   */
  public static boolean isIterableCollectionType(@NotNull JSType type) {
    if (JSTypeUtils.isIndexableType(type)) {
      return true;
    }
    if (JSNamedType.isNamedTypeWithNames(type, JSCommonTypeNames.TYPED_ARRAY_NAMES)) {
      return true;
    }
    if (JSNamedType.isNamedTypeWithName(type, "IArguments")) {
      return true;
    }

    final JSRecordType recordType = type.asRecordType();
    return recordType.hasProperty("[Symbol.iterator]");
  }

  /**
   * Passes includeIndexers=false, so a record that has only an index signature, such as one with a
   * numeric indexer, is not indexable here. Arrays, tuples, spreads and single-component generics
   * are.
   */
  public static boolean isIndexableType(@NotNull JSType type) {
    return JSTypeUtils.getIndexableComponentType(type, false) != null;
  }

  /**
   * Requires exactly two type arguments and a named base whose SIMPLE text is Array, Object, Map
   * or WeakMap. For example, Map<string, number> gives true, while Map<string> and Set<string,
   * number> give false.
   */
  public static boolean isMapType(final @NotNull JSType type) {
    if (type instanceof JSGenericTypeImpl && ((JSGenericTypeImpl)type).getArguments().size() == 2) {
      JSType baseType = ((JSGenericTypeImpl)type).getType();
      if (baseType instanceof JSNamedType) {
        String typeText = baseType.getTypeText(JSType.TypeTextFormat.SIMPLE);
        return "Array".equals(typeText) ||
               "Object".equals(typeText) ||
               "Map".equals(typeText) ||
               "WeakMap".equals(typeText);
      }
    }
    return false;
  }

  /**
   * Substitutes and strips a decoration, then compares the qualified name. Because
   * getQualifiedNameMatchingType reduces a generic to its base, both Promise and Promise<T> match.
   */
  public static boolean isExactlyPromiseLikeType(@Nullable JSType type) {
    type = getValuableType(type);
    if (type == null) return false;
    return isPromiseNamedType(type);
  }

  public static boolean isPromiseNamedType(@NotNull JSType type) {
    String qualifiedName = getQualifiedNameMatchingType(type, false);
    return "Promise".equals(qualifiedName) || "PromiseLike".equals(qualifiedName);
  }

  /**
   * Accepts a direct Promise or PromiseLike, a generic whose base is one of them, or a union in
   * which every member is promise-like or a non-strict any. For example, Promise<A> | non-strict
   * any gives true, while Promise<A> | string gives false.
   */
  public static boolean isPromiseLikeType(@Nullable JSType type) {
    if (type == null) return false;
    type = type.substitute();
    if (JSTypeUtils.isExactlyPromiseLikeType(type)) return true;
    if (type instanceof JSGenericTypeImpl && JSTypeUtils.isExactlyPromiseLikeType(((JSGenericTypeImpl)type).getType())) return true;

    return type instanceof JSUnionType && ((JSUnionType)type).getTypes().stream().allMatch(
      type1 -> type1 instanceof JSAnyType && !type1.isSourceStrict() || JSTypeUtils.isPromiseLikeType(type1));
  }

  /**
   * Builds Promise<jsType>. The Promise name is created as explicitly declared and anchored to the
   * source element of typeSource, so it resolves from that element's context.
   */
  @NotNull
  public static JSType wrapInPromiseType(@NotNull JSType jsType, @NotNull JSTypeSource typeSource) {
    JSType promiseType = JSNamedTypeFactory.createExplicitlyDeclaredType("Promise", typeSource.getSourceElement());
    return new JSGenericTypeImpl(typeSource, promiseType, jsType);
  }

  /**
   * Resolution runs in three stages. A direct generic Promise or PromiseLike gives its argument.
   * Otherwise a substitutor is captured from the type's own arguments and the base type is used. A
   * base that is itself named Promise or PromiseLike gives null at this point; any other base is
   * searched through its class hierarchy for a promise ancestor.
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
    // Reaching here with a promise base means getIfGenericPromise found no usable argument, for
    // example a bare Promise, so no component can be found.
    if (isPromiseOrPromiseLike(type)) return null;

    return processPromiseInHierarchy(type, externalSubstitutor);
  }

  /**
   * Resolves the type's class declarations and, for each one, walks its hierarchy with the
   * external substitutor until an ancestor named Promise or PromiseLike is reached. That ancestor
   * is rebuilt over its own type parameters and the hierarchy substitutor is applied. For class
   * MyP extends Promise<number>, Promise<T> becomes Promise<number> and the result is number.
   */
  @Nullable
  private static JSType processPromiseInHierarchy(@NotNull JSType type, @NotNull JSTypeSubstitutor externalSubstitutor) {
    if (!(type instanceof JSResolvableType)) {
      return null;
    }
    JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();

    for (JSClass aClass : info.getDeclarationsOfType(JSClass.class)) {
      // A fresh holder for each candidate class. The lambda stops the walk once the holder is
      // filled, and the first class with a result wins.
      Ref<JSType> result = Ref.create();

      JSClassUtils.JSClassHierarchyProcessor processor = (aClass1, typeSubstitutor, fromImplements, isStatic, depth) -> {
        JSType jsType = aClass1.getJSType();
        if (JSTypeUtils.isPromiseOrPromiseLike(jsType)) {
          if (aClass1 instanceof TypeScriptTypeParameterListOwner) {
            // Without this, the ancestor's type would carry no arguments for the substitutor to
            // replace, and getIfGenericPromise would return null.
            jsType = createNotSubstitutedGenericType((TypeScriptTypeParameterListOwner)aClass1, jsType);
          }
          JSType genericType = applyGenericArguments(jsType, typeSubstitutor);
          final JSType promiseType = getIfGenericPromise(genericType);
          if (promiseType != null) {
            result.set(promiseType);
            // Returning false ends processClassesInHierarchy early, because the nearest promise
            // ancestor decides the result.
            return false;
          }
        }
        return true;
      };
      JSClassUtils.processClassesInHierarchy(aClass, true, processor, Conditions.alwaysTrue(), externalSubstitutor);
      if (!result.isNull()) {
        return result.get();
      }
    }
    return null;
  }

  /**
   * Builds jsType<P1..Pn>, where each argument is a generic parameter made from one of the owner's
   * declared type parameters. Each keeps its generic id and constraint type and gets a strict
   * source taken from the parameter element. An owner with no type parameters yields a generic
   * with an empty argument list.
   */
  @NotNull
  public static JSGenericTypeImpl createNotSubstitutedGenericType(@NotNull TypeScriptTypeParameterListOwner aClass1,
                                                                  @NotNull JSType jsType) {
    return new JSGenericTypeImpl(jsType.getSource(), jsType,
                                 ContainerUtil.map(aClass1.getTypeParameters(),
                                                   p -> new JSGenericParameterImpl(p.getGenericId(), JSTypeSourceFactory.createTypeSource(p, true), false,
                                                                                   ObjectUtils.doIfNotNull(p.getTypeConstraint(), constraint -> (constraint).getJSType()))));
  }

  /**
   * Maps a declaration's type parameters to the generic's arguments. The first non-empty
   * substitutor among the resolved declarations wins. EMPTY is returned when the base cannot be
   * resolved or no declaration yields a mapping.
   */
  @NotNull
  private static JSTypeSubstitutor getSubstitutorFromType(@NotNull JSGenericTypeImpl type) {
    JSType inner = type.getType();
    if (!(inner instanceof JSResolvableType)) {
      return JSTypeSubstitutor.EMPTY;
    }
    for (TypeScriptTypeParameterListOwner owner : ((JSResolvableType)inner).resolveType()
      .getDeclarationsOfType(TypeScriptTypeParameterListOwner.class)) {
      JSTypeSubstitutor typeSubstitutor = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(owner, type);
      if (typeSubstitutor != null && !typeSubstitutor.isEmpty()) {
        return typeSubstitutor;
      }
    }

    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * Only generic types qualify. Hierarchy traversal is enabled, so a generic subclass such as
   * MyPromise<string> whose declaration extends a promise also gives its promise argument.
   */
  @Nullable
  private static JSType getIfGenericPromise(@NotNull JSType type) {
    if (!(type instanceof JSGenericTypeImpl)) {
      return null;
    }
    return getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)type,
                                                  JSTypeUtils::isPromiseOrPromiseLike,
                                                  true);
  }

  private static boolean isPromiseOrPromiseLike(JSType el) {
    return JSNamedType.isNamedTypeWithNames(el, PROMISE_LIKE_NAMES);
  }

  /**
   * Same as the two-argument form with index signatures included, so records that only have
   * indexers also give a component type.
   */
  public static JSType getIndexableComponentType(@Nullable JSType type) {
    return JSTypeUtils.getIndexableComponentType(type, true);
  }

  /**
   * Arrays give their element type, or a non-strict any in the same language when the element is
   * unknown. Tuples are turned into arrays and handled recursively. Generics use the names in
   * isSingleGenericComponentType and may walk the class hierarchy. Records are checked only when
   * includeIndexers is true, and a numeric indexer wins over a string indexer. Spreads give their
   * component type. Everything else gives null.
   */
  @Nullable
  public static JSType getIndexableComponentType(@Nullable JSType type, boolean includeIndexers) {
    if (type instanceof JSArrayType) {
      return (JSType)ObjectUtils.coalesce(((JSArrayType)type).getType(),
                                          JSAnyType.getWithLanguage(type.getSource().getLanguage(), false));
    }
    else if (type instanceof JSTupleType) {
      // Recursion happens with includeIndexers=false. This is enough because the converted value
      // is an array type and is handled by the first branch.
      return getIndexableComponentType(((JSTupleType)type).toArrayType(true), false);
    }
    else if (type instanceof JSGenericTypeImpl) {
      return getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)type, JSTypeUtils::isSingleGenericComponentType, true);
    }
    else if (type instanceof JSRecordType && includeIndexers) {
      final JSRecordType recordType = (JSRecordType)type;
      // For a record with both [n: number]: A and [s: string]: B, this returns A. The string
      // indexer is used only when no numeric indexer exists.
      JSRecordType.IndexSignature indexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC);
      if (indexer == null) {
        indexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.STRING);
      }
      if (indexer != null) {
        return indexer.getMemberType();
      }
    } else if(type instanceof JSSpreadType) {
      return ((JSSpreadType) type).getComponentType();
    }
    return null;
  }

  /**
   * Finds the element type of a single-component generic. The base must be a named type and the
   * argument list must not be empty. If the base passes acceptType, the answer comes straight from
   * the arguments. If it does not, and traversal is allowed, the base class's hierarchy is
   * searched for an accepted ancestor. That ancestor's first type parameter is then mapped through
   * the substitutor built from this generic's arguments.
   */
  @Nullable
  public static JSType getSingleGenericArgTypeFromGenericType(@NotNull JSGenericTypeImpl genericType,
                                                              @NotNull Predicate<? super JSType> acceptType,
                                                              boolean traverseClassHierarchy) {
    JSType baseType = genericType.getType();

    if (!(baseType instanceof JSNamedType)) return null;
    final List<JSType> genericArguments = genericType.getArguments();
    if (genericArguments.isEmpty()) return null;

    if (acceptType.test(baseType)) {
      // Generator<T, TReturn, TNext> and AsyncGenerator list the yielded type first, so the first
      // argument is taken instead of the last.
      if (isNewKindGenerator(baseType)) {
        return ContainerUtil.getFirstItem(genericArguments);
      }
      else {
        // Other accepted bases take their last argument. For a TypeScript base, though, more than
        // one argument gives null. For example, a JavaScript Object<K, V> gives V, while a
        // TypeScript Object<K, V> gives null.
        return genericArguments.size() != 1 && baseType.isTypeScript() ? null : genericArguments.get(genericArguments.size() - 1);
      }
    }
    else if (!traverseClassHierarchy) {
      return null;
    }

    if (!(baseType instanceof JSResolvableType)) return null;

    JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType)baseType).resolveType();
    JSClass sourceElement = resolvedTypeInfo.getDeclarationOfType(JSClass.class);
    if (sourceElement == null) return null;

    // Maps the declaring class's type parameters to this generic's arguments. For example, with
    // interface MyList<T> extends Array<T>, the type MyList<number> maps T to number during the
    // walk.
    JSTypeSubstitutor typeArguments = sourceElement instanceof TypeScriptTypeParameterListOwner
                                      ? TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(
                                        (TypeScriptTypeParameterListOwner)sourceElement, genericArguments)
                                      : JSTypeSubstitutor.EMPTY;

    Ref<JSType> indexerType = new Ref<>();
    JSClassUtils.processClassesInHierarchy(sourceElement, true, (@NotNull JSClass klass,
                                                                 @NotNull JSTypeSubstitutor typeSubstitutor,
                                                                 boolean fromImplements, boolean fromStaticContext, final int depth) -> {
        // The starting class is skipped because acceptType has already rejected its type above.
        // Classes without a type parameter list never match.
        if (klass instanceof TypeScriptTypeParameterListOwner && klass != sourceElement) {
        String qualifiedName = klass.getQualifiedName();
        if (qualifiedName == null) {
          // anonymous class
          return true;
        }
        JSType type = klass.getJSType();

        if (acceptType.test(type)) {
          TypeScriptTypeParameter[] parameters = ((TypeScriptTypeParameterListOwner)klass).getTypeParameters();

          // Only the first type parameter of the accepted ancestor is used. Returning false stops
          // the walk at the nearest match.
          if (parameters.length == 0) return true;
          List<JSType> generics = TypeScriptGenericTypesEvaluator.buildGenericParameters(parameters);
          if (generics.size() == 0) return true;

          indexerType.set(applyGenericArguments(generics.get(0), typeSubstitutor));
          return false;
        }
      }
      return true;
    }, Conditions.alwaysTrue(), typeArguments);
    return indexerType.get();
  }

  /**
   * True only for a JSTypeImpl whose resolved text is exactly Generator or AsyncGenerator. Generic
   * wrappers must be unwrapped before calling, because a JSGenericTypeImpl itself does not match.
   */
  private static boolean isNewKindGenerator(JSType type) {
    if (!(type instanceof JSTypeImpl)) return false;
    final String typeText = type.getResolvedTypeText();
    return "AsyncGenerator".equals(typeText) || "Generator".equals(typeText);
  }

  /**
   * Bases whose element type is carried in a type argument, compared by SIMPLE text. Generator and
   * AsyncGenerator are in this list, but getSingleGenericArgTypeFromGenericType takes their first
   * argument rather than their last.
   */
  private static boolean isSingleGenericComponentType(@NotNull JSType baseType) {
    final String s = baseType.getTypeText(JSType.TypeTextFormat.SIMPLE);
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
      case "WeakSet": {
        return true;
      }
    }
    return false;
  }

  @Nullable
  public static JSType getIterableComponentType(@NotNull JSType type) {
    return getIterableComponentType(type, true, true);
  }

  /**
   * The type is substituted first. Arrays, tuples, spreads and single-component generics resolve
   * without looking at the flags. After that, the sync iterator symbol is tried if allowed, then
   * the async one if allowed, and finally index signatures. For example, a record whose
   * [Symbol.iterator] returns Iterator<string> gives string.
   */
  @Nullable
  public static JSType getIterableComponentType(@NotNull JSType type, boolean allowAsyncIterable, boolean allowNonAsyncIterable) {
    JSType realType = type.substitute();

    JSType componentType = getIndexableComponentType(realType, false);
    if (componentType == null) {
      final JSRecordType recordType = realType.asRecordType();
      JSType genericType = allowNonAsyncIterable ? getIteratorComponentType(recordType) : null;
      if (genericType != null) return genericType;

      // Checked only after the sync iterator, so a record that has both symbols gives the sync
      // component when both flags are true.
      genericType = allowAsyncIterable ? getAsyncIteratorComponentType(recordType) : null;
      if (genericType != null) return genericType;

      return getIndexableComponentType(realType, true);
    }
    return componentType;
  }

  @Nullable
  public static JSType getIteratorComponentType(final JSRecordType recordType) {
    return getCustomIteratorComponentType(recordType, "[Symbol.iterator]", "Iterator",
                                          "IterableIterator", "Generator");
  }

  @Nullable
  private static JSType getAsyncIteratorComponentType(final JSRecordType recordType) {
    return getCustomIteratorComponentType(recordType, "[Symbol.asyncIterator]", "AsyncIterator",
                                          "AsyncIterableIterator", "AsyncGenerator");
  }

  /**
   * Looks up the property keyed by the symbol text. A function-typed property contributes its
   * return type, and a return-wrapper type is substituted to reach the real type. The first type
   * argument is taken only when the generic's qualified name is one of the given names. For
   * example, an AsyncGenerator<number, void, unknown> return gives number.
   */
  @Nullable
  private static JSType getCustomIteratorComponentType(final JSRecordType recordType, final String iteratorSymbol,
                                                       final String... iteratorClassNames) {
    final JSRecordType.PropertySignature propertySignature = recordType.findPropertySignature(iteratorSymbol);
    if (propertySignature == null) return null;

    JSType iteratorType = propertySignature.getJSType();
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
   * The left type receives the value and the right type is the value. Number accepts int, uint and
   * number. int and uint accept only each other. Object accepts anything. Special named types,
   * undefined, null and void need an equivalent right type. A union accepts the value if any
   * member does. Any other left type rejects null and the loose right types, so String on the left
   * with null on the right gives false.
   */
  public static boolean typeCanBeAssignedWithoutCoercion(@NotNull JSType lOpType, @Nullable JSType rOpType) {
    if (lOpType instanceof JSNumberType) {
      return rOpType instanceof JSIntType || rOpType instanceof JSNumberType || rOpType instanceof JSUintType;
    }
    if (lOpType instanceof JSIntType || lOpType instanceof JSUintType) {
      return rOpType instanceof JSIntType || rOpType instanceof JSUintType;
    }
    if (lOpType instanceof JSObjectType) return true;
    if (lOpType instanceof JSSpecialNamedTypeImpl ||
        lOpType instanceof JSUndefinedType ||
        lOpType instanceof JSNullType ||
        lOpType instanceof JSVoidType) {
      return lOpType.isEquivalentTo(rOpType, null);
    }
    if (lOpType instanceof JSUnionType) {
      boolean anyTypeCanBeAssignedWithoutCoercion = false;
      // The loop does not stop at the first matching member; it ORs over all of them.
      for (JSType lOpTypePart : ((JSUnionType)lOpType).getTypes()) {
        anyTypeCanBeAssignedWithoutCoercion |= typeCanBeAssignedWithoutCoercion(lOpTypePart, rOpType);
      }
      return anyTypeCanBeAssignedWithoutCoercion;
    }
    return rOpType != null &&
           !(rOpType instanceof JSAnyType) &&
           !(rOpType instanceof JSObjectType) &&
           !(rOpType instanceof JSUndefinedType) &&
           !(rOpType instanceof JSNullType) &&
           !(rOpType instanceof JSVoidType);
  }

  /**
   * Parses the string as a TypeScript type with an empty source and returns its matching qualified
   * name. For example, "string" gives "String". The input is returned unchanged when parsing fails
   * or no name matches.
   */
  @NotNull
  public static String getTypeMatchingNamespace(@NotNull String type) {
    JSType jsType = createType(type, JSTypeSource.EMPTY_TS);
    if (jsType == null) {
      return type;
    }
    else {
      final String qName = getQualifiedNameMatchingType(jsType, false);
      return qName != null ? qName : type;
    }
  }

  /**
   * Maps a type to the qualified name of the class-like entity it corresponds to. Generic and
   * outer-generic wrappers reduce to their base, and generic parameters reduce to their
   * constraint. string, number, bigint and boolean map to String, Number, BigInt and Boolean, and
   * type predicates map to Boolean. Tuples map to Array and functions to a config-dependent
   * function name. Null, undefined, unconstrained parameters and unmatched kinds give null.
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
    else if (type instanceof JSArrayType &&
             !((JSArrayType)type).isPrimitive()) {
      // Only non-primitive arrays use their own type name here. Primitive array types go on to the
      // later checks.
      return ((JSArrayType)type).getTypeName();
    }
    else if (type instanceof JSNullType ||
             type instanceof JSUndefinedType) {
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
    else if (type instanceof JSBooleanType ||
             type instanceof TypeScriptTypePredicateTypeImpl) {
      return "Boolean";
    }
    else if (type instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraintType == null) {
        return null;
      }
      else {
        return getQualifiedNameMatchingType(constraintType, resolved);
      }
    }
    else if (type instanceof JSFunctionTypeImpl) {
      // Delegates to getFunctionTypeName with newable=false, using the type's source scope, so
      // plain function types may map to CallableFunction.
      return JSTypeUtils.getFunctionTypeName(type.getSource().getScope(), false);
    }
    else if (type instanceof JSTupleType) {
      return "Array";
    }
    else if (type instanceof JSNamedType) {
      // The resolved flag chooses between RESOLVED and SIMPLE text. Every "prototype." segment is
      // then removed, so "Foo.prototype.bar" becomes "Foo.bar".
      String text = type.getTypeText(resolved ? JSType.TypeTextFormat.RESOLVED : JSType.TypeTextFormat.SIMPLE);
      return StringUtil.replace(text, "prototype.", "");
    }
    else if (type instanceof TypeScriptGenericThisTypeImpl) {
      JSType ownerType = ((TypeScriptGenericThisTypeImpl)type).getOwnerType();
      return ownerType == null ? null : getQualifiedNameMatchingType(ownerType, resolved);
    }
    return null;
  }

  /**
   * Returns CallableFunction, or NewableFunction for constructors, only when a tsconfig applies to
   * the file and enables strictBindCallApply. A null scope or a missing config gives "Function".
   */
  @NotNull
  public static String getFunctionTypeName(@Nullable PsiFile scope, boolean newable) {
    TypeScriptConfig config = scope == null ? null : TypeScriptConfigUtil.getConfigForPsiFile(scope);
    return config != null && config.strictBindCallApply()
           ? newable ? "NewableFunction" : "CallableFunction"
           : "Function";
  }

  /**
   * Generics resolve to the namespace of their base. When a source element and a qualified name
   * are available, the type arguments found for that class in the hierarchy are attached with
   * JSTypeWithOuterGenerics, so the namespace's members are seen with those arguments substituted.
   * Generic parameters use their constraint. Other namespace types are returned as they are, or as
   * a strict copy when forcedExplicitlyDeclared is true. Anything else gives null.
   */
  @Nullable
  public static JSNamespace getNamespaceMatchingType(@NotNull JSType type, boolean forcedExplicitlyDeclared) {
    type = unwrapDecorations(type);
    if (type instanceof JSGenericTypeImpl) {
      JSNamespace namespace = getNamespaceMatchingType(((JSGenericTypeImpl)type).getType(), forcedExplicitlyDeclared);
      if (namespace != null) {
        PsiElement sourceElement = type.getSource().getSourceElement();
        JSQualifiedName name = namespace.getQualifiedName();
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
      JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraintType == null) {
        return null;
      }
      else {
        return getNamespaceMatchingType(constraintType, forcedExplicitlyDeclared);
      }
    }
    if (!(type instanceof JSNamespace)) {
      return null;
    }
    //noinspection ConstantConditions
    return (JSNamespace)(forcedExplicitlyDeclared ? type.copyWithStrict(true) : type);
  }

  /**
   * findAny short-circuits the stream, so at most one signature needs to be produced to answer.
   */
  public static boolean hasFunctionType(@NotNull JSType _type, boolean includeConstructorSignatures, @Nullable PsiElement context) {
    return getFunctionType(_type, includeConstructorSignatures, context).findAny().isPresent();
  }

  /**
   * A null type gives an empty stream. The processing context comes from a cache keyed on the PSI
   * context, and includeConstructorSignatures controls whether construct signatures are included.
   */
  @NotNull
  public static Stream<JSType> getFunctionType(@Nullable JSType _type, boolean includeConstructorSignatures, @Nullable PsiElement context) {
    if (_type == null) return Stream.empty();
    ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(context);
    return _type.getFunctionTypes(processingContext, includeConstructorSignatures);
  }

  /**
   * Merges the call signatures of union members. Each pack holds one member's overloads, and at
   * most one pack may have more than one. Every entry must be a function type, and an empty pack
   * aborts with null. The overloaded pack, or the first pack when none is overloaded, becomes the
   * master list. Every other single signature is combined with each master entry. For example,
   * [[f1, f2], [g]] gives [f1+g, f2+g].
   */
  @Nullable
  public static Stream<JSType> getMergedUnionSignatureType(@NotNull List<List<JSType>> overloadPacks) {
    int indexWithOverloads = -1;
    for (int i = 0; i < overloadPacks.size(); i++) {
      List<JSType> overloadPack = overloadPacks.get(i);
      if (overloadPack.size() > 1) {
        if (indexWithOverloads != -1) {
          return null;
        }
        indexWithOverloads = i;
      }
      // A non-function signature or an empty pack makes the whole merge give null rather than a
      // partial result.
      if (overloadPack.isEmpty() || overloadPack.stream().anyMatch(f -> !(f instanceof JSFunctionType))) {
        return null;
      }
    }

    List<JSType> masterList = overloadPacks.get(indexWithOverloads == -1 ? 0 : indexWithOverloads);
    List<JSType> results = new ArrayList<>(masterList);
    for (List<JSType> pack: overloadPacks) {
      if (pack == masterList) {
        continue;
      }
      // Holds because the first loop allowed only the master pack to have more than one entry.
      assert pack.size() == 1;
      JSType signature = pack.get(0);
      if (!(signature instanceof JSFunctionType)) return null;
      // A generic signature is merged only when every result so far is also generic. Otherwise
      // null is returned, and no mixed generic and non-generic signature is produced.
      if (((JSFunctionType) signature).hasGenericArguments() && results.stream().anyMatch(f -> !(f instanceof JSFunctionType) || !((JSFunctionType) f).hasGenericArguments())) {
        return null;
      }

      results = ContainerUtil.map(results, sig -> combineSignaturesOfUnionMembers((JSFunctionType) sig, (JSFunctionType) signature));
    }

    return results.stream();
  }

  /**
   * Aligns parameters by position over the longer list. Each position's type becomes the
   * intersection of both sides, because an argument must satisfy both. The return types are
   * unioned. For (a: string) => X combined with (a: number, b?: boolean) => Y, the result is (a:
   * number & string, b?: boolean) => X | Y.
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

    List<JSParameterTypeDecorator> params = new ArrayList<>(longestCount + (needsExtraRestElement ? 1 : 0));

    JSTypeSource typeSource = left.getSource();
    for (int i = 0; i < longestCount; i++) {
      JSParameterTypeDecorator longestParamType = longestParameters.get(i);
      // When the shorter signature has run out of positions, its rest parameter, taken as its last
      // parameter, stands in for it. With no rest parameter, only the longer side's type is used.
      JSParameterTypeDecorator shorterParamType = shorterParameters.size() > i
                                                  ? shorterParameters.get(i)
                                                  : (hasEffectiveRestParameter(shorter)
                                                     ? shorterParameters.get(shorterParameters.size() - 1)
                                                     : null);
      JSType unionParamType = shorterParamType == null
                                 ? longestParamType.getSimpleType()
                                 : JSCompositeTypeFactory.createIntersectionType(Arrays.asList(longestParamType.getSimpleType(), shorterParamType.getSimpleType()), typeSource);

      // When the longer signature already carries a rest parameter and either side has one, the
      // last merged position becomes rest. If only the shorter signature has one, a separate rest
      // element is appended after the loop instead.
      boolean isRestParam = eitherHasEffectiveRest && !needsExtraRestElement && i == longestCount - 1;
      // Optional only when both signatures allow omitting this position. For example, index 1 is
      // optional if both minimum counts are at most 1.
      boolean isOptional = i >= getMinArgumentCount(longest) && i >= getMinArgumentCount(shorter);

      String leftName = leftParameters.size() > i ? leftParameters.get(i).getName() : null;
      String rightName = rightParameters.size() > i ? rightParameters.get(i).getName() : null;

      // A shared name, or the only name present, is kept. Two different names produce a synthetic
      // name, so "x" and "y" at index 1 give "arg1".
      String paramName = leftName != null && (Objects.equals(leftName, rightName) || rightName == null)
                         ? leftName
                         : (leftName == null && rightName != null ? rightName : "arg" + i);
      params.add(new JSParameterTypeDecoratorImpl(paramName, unionParamType, isOptional, isRestParam, false));
    }
    if (needsExtraRestElement) {
      // The appended rest parameter reuses the shorter signature's last parameter type, falling
      // back to any when that type is null.
      params.add(new JSParameterTypeDecoratorImpl(typeOrAny(shorterParameters.get(shorterParameters.size() - 1).getSimpleType(), typeSource),
                                                  false, true, false));
    }

    // Generic declarations come only from the left signature, and only when it is a
    // TypeScriptJSFunctionTypeImpl. The this type is also taken from the left signature.
    return new TypeScriptJSFunctionTypeImpl(typeSource,
                                            left instanceof TypeScriptJSFunctionTypeImpl
                                            ? ((TypeScriptJSFunctionTypeImpl) left).getGenericDeclarations()
                                            : ContainerUtil.emptyList(),
                                            params, left.getThisType(), JSCompositeTypeFactory.createUnionType(typeSource, left.getReturnType(),
                                                                                                               right.getReturnType()));
  }

  @NotNull
  private static JSType typeOrAny(@Nullable JSType unionParamType, @NotNull JSTypeSource source) {
    return unionParamType == null ? JSAnyType.get(source) : unionParamType;
  }

  /**
   * Counts the leading parameters before the first optional or rest one. For example, (a, b?, c)
   * gives 1 and (a, b) gives 2.
   */
  private static int getMinArgumentCount(JSFunctionType type) {
    int i = 0;
    for (JSParameterTypeDecorator parameter : type.getParameters()) {
      if (parameter.isRest() || parameter.isOptional()) {
        return i;
      }
      i++;
    }
    return i;
  }

  /**
   * Checks every parameter for the rest flag, not just the last one.
   */
  private static boolean hasEffectiveRestParameter(JSFunctionType left) {
    return left.getParameters().stream().anyMatch(p -> p.isRest());
  }

  /**
   * When strict is false, null and undefined members are dropped. Null element references are
   * dropped in either mode.
   */
  @NotNull 
  public static Stream<JSType> collectValidConstituents(JSUnionOrIntersectionType compositeType, boolean strict) {
    return compositeType.getTypes().stream()
      .filter(el -> strict || !isNullOrUndefinedType(el))
      .filter(el -> el != null);
  }

  /**
   * Mixin constructors are removed from the list and their return types are intersected into the
   * return type of every other function type. For example, [F returning A, mixin returning M]
   * gives [F returning M & A]. If there are no mixins or no plain functions, the original list is
   * streamed unchanged. Otherwise non-function types come first, followed by the rewritten
   * functions.
   */
  @NotNull
  public static Stream<JSType> mergeWithMixins(@NotNull List<JSType> originalTypes) {
    final List<JSFunctionType> functionTypes = new SmartList<>();
    final List<JSType> mixinReturnTypes = new SmartList<>();
    final List<JSType> nonFunctionTypes = new SmartList<>();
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

    if (mixinReturnTypes.size() == 0 || functionTypes.size() == 0) return originalTypes.stream();

    Stream<JSType> functionWithMixin = functionTypes.stream().map(el -> {
      JSType mixinType = JSCompositeTypeFactory.createIntersectionType(mixinReturnTypes, el.getSource());
      // nonNull drops a missing return type, so a function without one gets just the mixin
      // intersection.
      JSType newReturnType = JSCompositeTypeFactory.createIntersectionType(StreamEx.of(mixinType, el.getReturnType()).nonNull().toList(),
                                                            el.getSource());
      return el.copyWithReturnType(newReturnType);
    });
    return Stream.concat(nonFunctionTypes.stream(), functionWithMixin);
  }

  /**
   * Resolves the type's qualified name from its source element through the dialect's import
   * handler and keeps only the TypeScript interfaces. The result is empty when there is no source
   * element or no matching name.
   */
  @NotNull
  public static Collection<TypeScriptInterface> getTypeScriptInterfaceInJavaScriptContext(@NotNull JSType type) {
    PsiElement sourceElement = type.getSource().getSourceElement();
    String qName = getQualifiedNameMatchingType(type, false);

    if (sourceElement != null && qName != null) {
      JSTypeResolveResult result = JSDialectSpecificHandlersFactory.forElement(sourceElement)
        .getImportHandler()
        .resolveTypeName(qName, sourceElement);

      return ContainerUtil.mapNotNull(result.getElements(), TypeScriptUtil.TYPESCRIPT_INTERFACE_FILTER);
    }

    return ContainerUtil.emptyList();
  }

  /**
   * Any is detected immediately, and a non-strict source counts as well. A strict type is expanded
   * recursively through its final constituents, looking for an any or a non-strict part.
   */
  public static boolean hasAnyTypeOrNotStrictType(@NotNull JSType type) {
    if (type instanceof JSAnyType) return true;
    if (type.isSourceStrict()) {
      final Ref<Boolean> ref = Ref.create();
      processExpandedType(el -> {
        if (el instanceof JSAnyType || !el.isSourceStrict()) {
          ref.set(Boolean.TRUE);
          return false;
        }
        return true;
      }, type, false, true, true);
      return !ref.isNull();
    }
    return true;
  }

  @Nullable
  public static JSType tryGetReturnType(@NotNull JSType functionType, @NotNull JSApplyCallElement applyCallElement) {
    final JSCallItem callItem = applyCallElement.getCallItem();
    return getReturnType(functionType, callItem);
  }

  /**
   * Constructor signatures are included only for `new` calls. All candidate signatures are
   * collected, and JSTypeSignatureChooser picks the overload for the call item and returns its
   * return type with generics applied.
   */
  @Nullable
  public static JSType getReturnType(@NotNull JSType startFunction, @NotNull JSCallItem callItem) {
    boolean includeConstructors = callItem.isNewExpression();
    final List<JSType> candidates = getFunctionType(startFunction, includeConstructors, callItem.getPsiContext()).collect(Collectors.toList());
    JSTypeSignatureChooser chooser = new JSTypeSignatureChooser(callItem);
    return chooser.resolveOverloadsReturnTypeWithApplying(candidates);
  }

  /**
   * For a function type, the new type is preferred when constructors are included and one exists,
   * with the return type as fallback. Non-function types, and null, are returned unchanged.
   */
  @Nullable
  public static JSType getNewOrReturnType(@Nullable JSType rawType, boolean includeConstructors) {
    if (rawType instanceof JSFunctionType) {
      final JSFunctionType functionType = (JSFunctionType) rawType;
      if (includeConstructors) {
        final JSType type = functionType.getNewType();
        if (type != null) return type;
      }
      return functionType.getReturnType();
    }
    return rawType;
  }

  public static boolean hasTypeArguments(@NotNull JSCallItem callItem) {
    return callItem.getTypeArguments().length > 0;
  }

  /**
   * The chooser is built from the call item's arguments. applyGenerics controls whether the chosen
   * candidates have their generic arguments applied.
   */
  @NotNull
  public static List<JSType> chooseOverloadFunctionTypes(@NotNull final List<? extends JSType> candidates,
                                                         @NotNull JSCallItem callItem, final boolean applyGenerics) {
    return new JSTypeSignatureChooser(callItem).resolveOverloadsWithApplying(candidates, applyGenerics);
  }

  /**
   * Looks up the generic parameter names of a named type in JSGenericsIndex and pairs them with
   * generics by position. It applies them only when the counts match; for example, [K, V] with
   * [string, number] maps K to string and V to number. Otherwise resultType is returned as given.
   */
  public static JSType applyJSGenericsForType(@NotNull List<JSType> generics,
                                              @NotNull JSType type,
                                              @NotNull PsiFile scope,
                                              @Nullable JSType resultType) {
    List<String> genericParameters =
      type instanceof JSNamedType ? JSGenericsIndex.findGenericParameters(type.getResolvedTypeText(), scope) : null;
    if (genericParameters != null && genericParameters.size() == generics.size()) {
      JSTypeSubstitutor map = new JSTypeSubstitutor(ContainerUtil.newHashMap(genericParameters, generics));
      resultType = applyGenericArguments(resultType, map);
    }
    return resultType;
  }

  @Contract("!null -> !null")
  @Nullable
  public static JSType getValuableType(@Nullable JSType type) {
    return getValuableType(type, true);
  }

  /**
   * Substitutes first, then optionally strips exactly one JSDecoratedTypeImpl layer.
   */
  @Contract("!null, _ -> !null")
  @Nullable
  public static JSType getValuableType(@Nullable JSType type, boolean expandDecorators) {
    if (type == null) return null;
    type = type.substitute();
    return expandDecorators ? unwrapDecorations(type) : type;
  }

  /**
   * Removes only one JSDecoratedTypeImpl level. Other decorated or wrapper kinds, and nested
   * decorations, are left in place.
   */
  @Contract("!null -> !null")
  @Nullable
  public static JSType unwrapDecorations(@Nullable JSType type) {
    if (type instanceof JSDecoratedTypeImpl) type = ((JSDecoratedTypeImpl)type).getType();
    return type;
  }

  /**
   * After getValuableType has substituted the type, types with a TS source are substituted once
   * more. Other types are returned after the first substitution only.
   */
  @Deprecated
  @Contract("!null -> !null")
  @Nullable
  public static JSType resolveType(@Nullable JSType type) {
    type = JSTypeUtils.getValuableType(type);
    if (type == null) return null;
    if (type.getSource().getLanguage() == JSTypeSource.SourceLanguage.TS) return type.substitute();
    return type;
  }

  /**
   * Walks parameters and arguments in lockstep. When one side runs out, its rest type, if one was
   * seen, stands in for the remaining positions. Each pair passes through tuple-rest matching,
   * generic-rest matching, direct assignability, or, for non-JSDoc function assignment,
   * assignability in the reverse direction. A null argument list matches only an empty parameter
   * list.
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
    // A trailing spread of a tuple is expanded first, so that each tuple element is checked as its
    // own argument.
    arguments = spreadArguments(arguments);

    if (typescript && !functionAssignment) {
      int min = TypeScriptSignatureChooser.getMinArgumentCount(parameters);
      int max = TypeScriptSignatureChooser.getMaxArgumentCount(parameters);
      int argumentSize = arguments.size();
      // TypeScript calls are checked for arity up front. For example, with (a, b?) the bounds are
      // min 1 and max 2, so three arguments fail here.
      if (min > argumentSize || argumentSize > max) return false;
    }

    Iterator<JSParameterTypeDecorator> paramIterator = parameters.iterator();
    Iterator<JSParameterTypeDecorator> argIterator = arguments.iterator();
    // Held in Refs so that "no rest seen" (null Ref) can be told apart from a rest whose type is
    // null.
    Ref<JSType> paramRestType = null;
    Ref<JSType> argRestType = null;
    boolean remainingArgumentsAreOptional = false;
    boolean remainingParametersAreOptional = false;
    int paramIndex = -1;
    int argIndex = -1;
    while (true) {
      if (!(paramIterator.hasNext() || argIterator.hasNext())) break;
      JSParameterTypeDecorator parameterTypeDecorator = null;
      boolean hasParameter = true;
      JSType parameter;
      if (paramIterator.hasNext()) {
        parameterTypeDecorator = paramIterator.next();
        paramIndex++;

        parameter = parameterTypeDecorator.getSimpleType();
      }
      else if (paramRestType != null) {
        parameter = paramRestType.get();
      }
      else {
        parameter = null;
        hasParameter = false;
      }
      if (parameterTypeDecorator != null && parameterTypeDecorator.isRest()) {
        paramRestType = Ref.create(parameter);
        // Once a rest or optional parameter is seen, every later missing argument is acceptable,
        // which the early exit below relies on.
        remainingParametersAreOptional = true;
      }
      if (parameterTypeDecorator != null && parameterTypeDecorator.isOptional()) {
        remainingParametersAreOptional = true;
      }

      boolean isParameterRest = parameterTypeDecorator != null && parameterTypeDecorator.isRest();

      JSParameterTypeDecorator argumentTypeDecorator = null;
      boolean hasArgument = true;
      JSType argument;
      if (argIterator.hasNext()) {
        argumentTypeDecorator = argIterator.next();
        argument = getArgumentType(argumentTypeDecorator, isParameterRest);
        argIndex++;
      }
      else if (argRestType != null) {
        // Likewise, an argument rest type stands in for the arguments once the real ones are
        // exhausted.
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

      // When parameters run out first, plain JavaScript function assignment still passes, as does
      // an argument list whose tail was optional or rest. When arguments run out first, the call
      // passes if the remaining parameters are optional or rest, or for TypeScript function
      // assignment.
      if( !hasParameter) return functionAssignment && !typescript || remainingArgumentsAreOptional;
      if( !hasArgument) return remainingParametersAreOptional || functionAssignment && typescript;

      // Rest types are converted to their iterable form: a JSRestTypeImpl gives its iterable type,
      // and any other rest element type T becomes T[].
      JSType parameterRestTuple = getRawRestParameterType(paramRestType);
      JSType restTuple = getRawRestParameterType(argRestType);

      JSTupleType argRestTuple = restTuple instanceof JSTupleType ? (JSTupleType)restTuple : null;

      if (parameterRestTuple instanceof JSTupleType) {
        // The current argument's position inside the parameter's rest tuple. With parameters (a,
        // ...r: [X, Y]), paramIndex stays at 1, so argument index 2 gives offset 1 and is checked
        // against Y.
        int tupleOffset = argIndex - paramIndex;
        if (checkTuple(processingContext, argRestTuple, (JSTupleType)parameterRestTuple, argument, tupleOffset)) {
          continue;
        }
      }

      // The offset is negated here because the positions index the argument's rest tuple rather
      // than the parameter's.
      if (matchRestTuples(processingContext, argIterator, argRestTuple, parameterRestTuple, -argIndex + paramIndex, parameterTypeDecorator, parameter,
                          argumentTypeDecorator, argument)) {
        continue;
      }

      if( isAssignableType(parameter, argument, processingContext) ) {
        continue;
      }

      // Function assignment also accepts the reverse direction, so parameter types are compared
      // bivariantly. Signatures coming from JSDoc do not get this relaxation.
      if( functionAssignment && !jsDocFunctionAssignment && isAssignableType(argument, parameter, processingContext)) continue;

      return false;

    }

    // After the loop, a plain JavaScript function assignment with no optional or rest parameters
    // fails if the arguments ended with optional ones, or if a JSDoc argument list had a rest.
    if (!typescript && functionAssignment && !remainingParametersAreOptional && paramRestType == null) {
      if (remainingArgumentsAreOptional || jsDocFunctionAssignment && argRestType != null) return false;
    }

    return true;
  }

  @Nullable
  private static JSType getRawRestParameterType(@Nullable Ref<JSType> paramRestType) {
    JSType type = paramRestType == null ? null : paramRestType.get();
    if (type == null) return null;
    if (type instanceof JSRestTypeImpl) return ((JSRestTypeImpl)type).getIterableType();

    return new JSArrayTypeImpl(type, type.getSource());
  }

  /**
   * Destructured-object arguments are rebuilt property by property, with each property's name,
   * type and member source kept and both boolean flags of the property constructor set to true. A
   * spread argument matched against a rest parameter is compared by its component type.
   */
  @Nullable
  private static JSType getArgumentType(@NotNull JSParameterTypeDecorator argumentTypeDecorator, boolean isParameterRest) {
    JSType argument = argumentTypeDecorator.getSimpleType();
    if (argument instanceof JSSimpleRecordTypeImpl && argument.getSourceElement() instanceof JSDestructuringObject) {
      Collection<JSRecordType.PropertySignature> properties = ((JSSimpleRecordTypeImpl)argument).getProperties();

      StreamEx<JSRecordType.TypeMember> newProperties = StreamEx.of(properties)
        .map(el -> (JSRecordType.TypeMember)new JSRecordTypeImpl.PropertySignatureImpl(el.getMemberName(),
                                                                                       el.getJSType(),
                                                                                       true,
                                                                                       true,
                                                                                       el.getMemberSource()));

      return new JSSimpleRecordTypeImpl(argument.getSource(), newProperties.toList());
    }
    if( argument instanceof JSSpreadType && isParameterRest ) {
      argument = ((JSSpreadType)argument).getComponentType();
    }
    return argument;
  }

  /**
   * First tries the single argument, with a spread unwrapped, against the tuple element at the
   * offset. Failing that, when the argument side has a rest tuple, every element of that tuple
   * must fit the parameter tuple at consecutive positions starting from the offset. A position
   * beyond the parameter tuple fails.
   */
  private static boolean checkTuple(@Nullable ProcessingContext processingContext,
                                    @Nullable JSTupleType argRestType,
                                    @NotNull JSTupleType parameter, @Nullable JSType argument, int tupleOffset) {
    if( parameter.hasTypeByIndex(tupleOffset) &&
        isAssignableType(parameter.getTypeByIndex(tupleOffset), argument instanceof JSSpreadType
                                                                ? ((JSSpreadType)argument).getComponentType()
                                                                : argument, processingContext) ) {
      return true;
    }
    if (argRestType != null) {
      int offset = -1;
      boolean fail = false;
      for (JSType type : argRestType.getTypes()) {
        offset++;
        if(type instanceof JSSpreadType) type = ((JSSpreadType)type).getComponentType();
        if (!parameter.hasTypeByIndex(tupleOffset + offset) ||
            !isAssignableType(parameter.getTypeByIndex(tupleOffset+offset), type, processingContext)) {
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
   * For a non-rest parameter, only an argument rest tuple is consulted, at the given offset. For a
   * rest parameter typed as a conditional generic parameter, or one whose constraint is an
   * iterable collection, the current and all remaining arguments are gathered into a tuple and
   * checked against it as a whole.
   */
  private static boolean matchRestTuples(@Nullable ProcessingContext processingContext,
                                         @NotNull Iterator<? extends JSParameterTypeDecorator> argIterator,
                                         JSTupleType argRestTuple,
                                         @Nullable JSType paramRestType,
                                         int tupleOffset,
                                         @Nullable JSParameterTypeDecorator parameterTypeDecorator,
                                         @Nullable JSType parameter,
                                         @Nullable JSParameterTypeDecorator argumentTypeDecorator,
                                         @Nullable JSType argument) {
    if (parameterTypeDecorator == null) return false;
    if( !parameterTypeDecorator.isRest() ) {
      if( argRestTuple != null && argRestTuple.hasTypeByIndex(tupleOffset) ) {
        return isAssignableType(parameter, argRestTuple.getTypeByIndex(tupleOffset), processingContext);
      }
      return false;
    }

    if( paramRestType instanceof JSGenericParameterImpl ) {
      JSType constraintType = ((JSGenericParameterImpl)paramRestType).getConstraintType();
      if( paramRestType instanceof TypeScriptConditionalTypeGenericParameterImpl || (constraintType != null && isIterableCollectionType(constraintType) )) {
        // Gathering reads the rest of argIterator, so the caller's loop sees no further arguments
        // after this branch has run.
        List<JSType> argumentTypes = new ArrayList<>();
        if (argRestTuple != null) {
          if(argRestTuple.hasTypeByIndex(tupleOffset)) {
            argumentTypes.add(argRestTuple.getTypeByIndex(tupleOffset));
          }

          if( parameter instanceof JSRestTypeImpl ) {
            List<JSType> types = argRestTuple.getTypes();
            for(int i = tupleOffset + 1; i < types.size(); ++i) {
              argumentTypes.add(types.get(i));
            }
          }
        }  else {
          argumentTypes.add(argument);
        }

        JSTypeSource source = argument != null ? argument.getSource() : paramRestType.getSource();
        if( argumentTypeDecorator != null && argumentTypeDecorator.isRest()) {
          if( argumentTypes.size() == 1 ) {
            // A single rest argument is checked as an array of its widened type. A literal element
            // is therefore widened before being compared with the generic rest parameter.
            return isAssignableType(paramRestType, new JSArrayTypeImpl(widenLiteralTypes(argumentTypes.get(0)), source),
                                    processingContext);
          }
        }

        // The optional start of the built tuple becomes 0 when the current argument is optional,
        // and otherwise the counter value at the first later optional argument.
        int firstOptional = (argumentTypeDecorator != null && argumentTypeDecorator.isOptional()) ? 0 : -1;

        int i = -1;
        while(argIterator.hasNext()) {
          i++;
          final JSParameterTypeDecorator nextDecorator = argIterator.next();
          if( nextDecorator != null ) {
            if( firstOptional == -1 && nextDecorator.isOptional()) {
              firstOptional = i;
            }
            final JSType type = nextDecorator.getInferredType();
            // Later rest arguments are added as spread elements, so the tuple keeps their variadic
            // meaning.
            argumentTypes.add(type != null && nextDecorator.isRest() ? new JSSpreadTypeImpl(type.getSource(), type):type);
          }
        }

        return isAssignableType(paramRestType, JSCompositeTypeFactory.createTupleType(source, argumentTypes, true, firstOptional, false),
                                processingContext);

      }
    } else if( argRestTuple != null && paramRestType != null ) {

      return checkTuple(processingContext,
                        paramRestType instanceof JSTupleType ? (JSTupleType)paramRestType : null,
                        argRestTuple, paramRestType, tupleOffset);
    }
    return false;
  }

  /**
   * When the last argument is a spread of a tuple, it is replaced by one parameter per element. A
   * fixed-length tuple gives exact elements, marked optional from its optional start. An unbounded
   * tuple gives its listed elements, with spreads unwrapped and the last one flagged as rest. For
   * example, f(a, ...[x, y?]) becomes a, x, y?.
   */
  @NotNull
  private static List<JSParameterTypeDecorator> spreadArguments(@NotNull List<JSParameterTypeDecorator> arguments) {
    final JSParameterTypeDecorator lastItem = ContainerUtil.getLastItem(arguments);
    if (lastItem == null) return arguments;
    JSType type = lastItem.getSimpleType();
    if (!(type instanceof JSSpreadType)) return arguments;
    type = ((JSSpreadType)type).getInnerType();
    if (!(type instanceof JSTupleType)) {
      return arguments;
    }
    final List<JSParameterTypeDecorator> expanded = new ArrayList<>(arguments.size());
    expanded.addAll(arguments);
    expanded.remove(expanded.size() - 1);

    int maxLength = ((JSTupleType)type).getMaxLength();
    if (maxLength != Integer.MAX_VALUE) {
      for (int i = 0; i < maxLength; i++) {
        expanded
          .add(new JSParameterTypeDecoratorImpl(((JSTupleType)type).getTypeByIndex(i), i >= ((JSTupleType)type).getOptionalStart(), false,
                                                false));
      }
    }
    else {
      final List<JSType> types = ((JSTupleType)type).getTypes();
      for (int i = 0; i < types.size(); i++) {
        final JSType jsType = types.get(i);
        expanded
          .add(new JSParameterTypeDecoratorImpl(jsType instanceof JSSpreadType ? ((JSSpreadType)jsType).getComponentType() : jsType, false,
                                                i == types.size() - 1, false));
      }
    }

    return expanded;
  }

  /**
   * Same as the five-argument form with expand=true.
   */
  public static JSType applyGenericArguments(@Nullable JSType _type,
                                             @Nullable final JSTypeSubstitutor rawArguments,
                                             final boolean call,
                                             @Nullable final JSGenericTypesEvaluator.GenericErrorReporter report) {
    return applyGenericArguments(_type, rawArguments, call, report, true);
  }

  /**
   * Applies a substitutor to every part of a type. A null type or an empty substitutor returns the
   * input untouched. The processing context records whether this is a call. Code-based types
   * inside a function that declares a substituted type parameter are substituted before mapping.
   * Generic parameters are matched by id, and non-TypeScript JSTypeImpl names by their text.
   */
  @Contract("!null,_,_,_,_->!null")
  public static JSType applyGenericArguments(@Nullable JSType _type,
                                             @Nullable final JSTypeSubstitutor rawArguments,
                                             final boolean call,
                                             @Nullable final JSGenericTypesEvaluator.GenericErrorReporter report,
                                             final boolean expand) {
    if (_type == null || rawArguments == null || rawArguments.isEmpty()) return _type;
    PsiElement element = _type.getSource().getSourceElement();
    final ProcessingContext context = JSTypeComparingContextService.setCallEnvironment(
      JSTypeComparingContextService.getProcessingContextWithCache(element),
      call);

    JSTypeSubstitutor typeArguments = rawArguments;

    return _type.transformTypeHierarchy(new JSRecursiveExpandTransformer(true) {

      @Override
      @NotNull
      protected JSType expand(@NotNull JSType type) {
        if (!(type instanceof JSCodeBasedType)) return type;

        PsiElement sourceElement = type.getSourceElement();

        // Walks outward through the enclosing functions, starting with the element itself if it is
        // a function. The first enclosing owner that declares a type parameter named in the
        // substitutor triggers substitution.
        for (JSFunction parent = PsiTreeUtil.getContextOfType(sourceElement, JSFunction.class, false);
             parent != null;
             parent = PsiTreeUtil.getContextOfType(parent, JSFunction.class)) {
          if (parent instanceof TypeScriptTypeParameterListOwner) {
            final TypeScriptTypeParameter[] parameters = ((TypeScriptTypeParameterListOwner)parent).getTypeParameters();

            if (parameters.length > 0 &&
                StreamEx.of(parameters).map(
                  el -> (JSTypeSubstitutor.JSTypeGenericId)el.getGenericId()).anyMatch(typeArguments::containsId)) {
              return type.substitute();
            }
          }
        }

        return type;
      }

      @NotNull
      @Override
      protected JSType processExpanded(@NotNull JSType type) {
        // A generic whose resolved id equals the id of one of the substitution types returns
        // JSTypeBaseImpl.getSelfNoTransformationType() instead of itself. Other generics are
        // returned for normal processing.
        if( type instanceof JSGenericTypeImpl ) {
          final boolean applyForArguments = shouldApplyForArguments(type);
          return applyForArguments ? type : JSTypeBaseImpl.getSelfNoTransformationType();
        }
        if ((type instanceof JSTypeWithOuterGenerics)) {
          final JSTypeWithOuterGenerics typeWithOuterGenerics = concatGenericsToJSGenericTypeIfNestedLocal((JSTypeWithOuterGenerics)type, typeArguments);
          if (typeWithOuterGenerics != null) {
            // Returns JSTypeBaseImpl.getSelfNoTransformationType() when merging the outer generics
            // produced an equivalent type, and the new combined type otherwise.
            return typeWithOuterGenerics.isEquivalentTo(type, context, false) ? JSTypeBaseImpl.getSelfNoTransformationType() : typeWithOuterGenerics;
          }
        }
        if( type instanceof TypeScriptGenericThisTypeImpl &&
            typeArguments.containsId(((TypeScriptGenericThisTypeImpl) type).getGenericId()) ) {
          JSType substitutionType = typeArguments.get(((TypeScriptGenericThisTypeImpl)type).getGenericId());

          // A missing substitution, or one that is the same generic this type by resolved id,
          // keeps the current type. This avoids replacing this with itself.
          final boolean useSelf = substitutionType == null ||
                                  (substitutionType instanceof TypeScriptGenericThisTypeImpl &&
                                   type.getResolvedTypeId().equals(substitutionType.getResolvedTypeId()));
          return useSelf ? JSTypeBaseImpl.getSelfNoTransformationType() : substitutionType;
        }

        final boolean isTypeImpl = type instanceof JSTypeImpl;
        if (isTypeImpl || (type instanceof JSGenericParameterImpl)) {
          // TypeScript named types are never looked up by text. JavaScript ones, such as JSDoc
          // template names, are looked up by a string id equal to their text, so T with a mapping
          // "T" to number becomes number.
          final JSType jsType = isTypeImpl && type.isTypeScript() ?
                                null : typeArguments.get(isTypeImpl ?
                                                         new JSTypeSubstitutor.StringGenericId(type.getTypeText()) :
                                                         ((JSGenericParameterImpl)type).getGenericId());
          if (jsType != null) {
            // A TypeScript replacement is not applied to a JavaScript named type, which is
            // returned unchanged.
            if( isTypeImpl && jsType.isTypeScript() ) return type;
            if( type instanceof JSGenericParameterImpl) {
              final JSType afterProcess = processGenericParameter((JSGenericParameterImpl)type, jsType);
              return afterProcess == type ? JSTypeBaseImpl.getSelfNoTransformationType() : afterProcess;
            }
            return jsType == type ? JSTypeBaseImpl.getSelfNoTransformationType() : jsType;
          } else if( type instanceof JSResolvableType) {
            final JSResolvedTypeInfo resolvedType = ((JSResolvableType)type).resolveType();
            if( resolvedType.isLocal()) {
              // An unmapped local type is wrapped with the substitutor, so that its members see
              // these arguments once they are resolved.
              return new JSTypeWithOuterGenerics(type, typeArguments);
            }
          }
        }
        return type;
      }

      // When an error reporter is present and there is a constraint, the constraint is substituted
      // and checked against the replacement. On a mismatch, an error is reported unless the
      // parameter sits in an optional property signature or the constraint is a keyof type, and
      // the substituted constraint is returned instead of the replacement.
      @NotNull
      private JSType processGenericParameter(@NotNull JSGenericParameterImpl currentType, @NotNull JSType replacement) {
        JSType oldConstraint = currentType.getConstraintType();
        if (report != null && oldConstraint != null) {

          JSType newConstraint = JSTypeUtils.applyCompositeMapping(oldConstraint, this);
          if (!newConstraint.isDirectlyAssignableType(replacement, context)) {
            PsiElement sourceElement = currentType.getSource().getSourceElement();
            TypeScriptPropertySignature propertySignature =
              PsiTreeUtil.getContextOfType(sourceElement, TypeScriptPropertySignature.class);

            if (propertySignature == null ||
                !propertySignature.isOptional()) {

              if (!(newConstraint instanceof JSKeyofType)) {
                report.error("typescript.validation.cannot.find.best.common.type");
              }
            }
            return newConstraint;
          }
        }

        // A different generic parameter object with the same resolved id is treated as the same
        // parameter, so the current instance is kept.
        final JSType type = replacement instanceof JSGenericParameterImpl &&
         replacement != currentType &&
         replacement.getResolvedTypeId().equals(currentType.getResolvedTypeId()) ? currentType : replacement;
        return type;

      }

      // Returns false when any substitution type has this type's resolved id. This stops arguments
      // being applied again to a type that is itself one of the substitution results.
      public boolean shouldApplyForArguments(@NotNull final JSType type) {
        final JSResolvedTypeId ownId = type.getResolvedTypeId();

        return typeArguments.types().stream().noneMatch(subst -> subst != null && Objects.equals(ownId, subst.getResolvedTypeId()));
      }
    });
  }

  /**
   * Applies only to local resolvable inner types that the substitutor does not map by name. The
   * new arguments are combined with any existing outer arguments. The same instance is returned
   * when combining leaves the outer arguments unchanged, which lets the caller detect that nothing
   * changed.
   */
  @Nullable
  private static JSTypeWithOuterGenerics concatGenericsToJSGenericTypeIfNestedLocal(@NotNull JSTypeWithOuterGenerics genericType, @NotNull JSTypeSubstitutor typeArguments) {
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
            if (newOuterArguments == outerArguments) {
              return genericType;
            }
          }
          return new JSTypeWithOuterGenerics(innerType, newOuterArguments);
        }
      }
    }
    return genericType;
  }

  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType applyGenericArguments(@Nullable JSType _type, @Nullable JSTypeSubstitutor typeArguments) {
    return applyGenericArguments(_type, typeArguments, false, null);
  }

  /**
   * Each JSTypeImpl whose text is a key in the map becomes a generic parameter of that name. Its
   * constraint is parsed from the value, and a null value means unconstrained. A static-context
   * use is wrapped in JSApplyTypeofType. For example, {"T": "string"} turns T into a parameter
   * constrained by string.
   */
  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType addJSGenericParameters(@Nullable JSType _type,
                                              final @NotNull Map<@NotNull String, @Nullable String> genericParameters) {
    return (_type == null || genericParameters.isEmpty()) ? _type : applyCompositeMapping(_type, type -> {
      if (type instanceof JSTypeImpl && genericParameters.containsKey(type.getTypeText())) {
        String typeConstraintString = genericParameters.get(type.getTypeText());
        JSType typeConstraint = typeConstraintString != null ? new JSTypeParser(typeConstraintString,
                                                                                type.getSource())
                                  .parse() : null;
        JSType result = new JSGenericParameterImpl(type.getTypeText(), type.getSource(), typeConstraint);
        if (((JSTypeImpl)type).getJSContext() == JSContext.STATIC) {
          result = new JSApplyTypeofType(result, result.getSource());
        }
        return result;
      }
      return type;
    });
  }

  /**
   * Null-safe mapping over the whole type tree, delegated to transformTypeHierarchySafe.
   */
  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType applyCompositeMapping(@Nullable JSType type, @NotNull Function<JSType, JSType> f) {
    return transformTypeHierarchySafe(type, f);
  }

  /**
   * A bare generic parameter at the top is always foreign. Deeper ones are foreign unless a type
   * that encloses them declares their id.
   */
  public static boolean hasForeignGenericParameter(@Nullable final JSType startType) {
    if (startType == null) return false;
    if (startType instanceof JSGenericParameterImpl) return true;
    return hasForeignGenericParameter(startType, new HashSet<>());
  }

  /**
   * ignoredGenericIds is changed in place during the walk. A type's own generic ids are added
   * before its children are visited and removed afterwards, so each id is ignored only inside the
   * type that declares it. For example, <T>(x: T) => T has no foreign parameter, but a U used
   * inside it does.
   */
  public static boolean hasForeignGenericParameter(@NotNull final JSType startType,
                                                   @NotNull final Set<JSTypeSubstitutor.JSTypeGenericId> ignoredGenericIds) {
    final Ref<Boolean> result = Ref.create();
    JSRecursiveTypeVisitor
      visitor = new JSRecursiveTypeVisitor(false) {
      @Override
      public void visitJSType(@NotNull JSType currentType) {
        // The visitor cannot abort, so every later visit returns immediately once a result has
        // been found.
        if (!result.isNull()) return;

        if (currentType instanceof JSGenericParameterImpl) {
          if (!ignoredGenericIds.contains(((JSGenericParameterImpl)currentType).getGenericId())) {
            result.set(Boolean.TRUE);
            return;
          }
        }

        Collection<JSTypeSubstitutor.JSTypeGenericId> newIgnoredIds = currentType instanceof JSTypeWithGenericParameters
                                                                      ? ((JSTypeWithGenericParameters)currentType).getGenericIds()
                                                                      : Collections.emptySet();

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
   * Same as the form that takes a flag, with expandTypeOfType false.
   */
  public static boolean hasTypes(@Nullable JSType type, Class<?> @NotNull ... typeClasses) {
    return hasTypes(type, false, typeClasses);
  }

  /**
   * Matches when the type, or any type nested in it, is an instance of any one of the given
   * classes.
   */
  public static boolean hasTypes(@Nullable JSType type, boolean expandTypeOfType, Class<?> @NotNull ... typeClasses) {
    return hasTypes(type, expandTypeOfType, t -> {
      for (Class<?> typeClass : typeClasses) {
        if (typeClass.isInstance(t)) {
          return true;
        }
      }
      return false;
    });
  }

  /**
   * The root type is tested first, then its children recursively. When expandTypeOfType is true, a
   * code-based type is replaced by its substitution, which is visited instead of its children.
   */
  public static boolean hasTypes(@Nullable JSType type, boolean expandTypeOfType, @NotNull Condition<? super JSType> condition) {
    if (type == null) return false;
    if (condition.value(type)) return true;

    final Ref<Boolean> result = Ref.create();
    type.acceptChildren(new JSRecursiveTypeVisitor(expandTypeOfType) {
      @Override
      public void visitJSType(@NotNull JSType typeToVisit) {
        if (!result.isNull()) return;

        if (condition.value(typeToVisit)) {
          result.set(Boolean.TRUE);
          return;
        }
        if (expandTypeOfType && typeToVisit instanceof JSCodeBasedType) {
          final JSType substitute = typeToVisit.substitute();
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
   * Each node whose source strictness differs is copied with the requested strictness. The copy is
   * transformed again so that its nested types change too. Nodes that already match are kept, and
   * the cacheable transformer avoids reprocessing shared subtrees.
   */
  @Contract("!null, _ -> !null")
  public static JSType copyWithStrictRecursive(@Nullable JSType type, boolean strict) {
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
   * Null-safe wrapper that returns null for a null type and delegates to the type's own
   * copyWithStrict.
   */
  @Contract("!null, _ -> !null")
  public static JSType copyWithStrict(@Nullable JSType type, boolean strict) {
    if (type == null) return null;
    return type.copyWithStrict(strict);
  }

  /**
   * The target language is taken from the PSI context's source language, and the whole type tree
   * is converted to it.
   */
  @Contract("!null, _ -> !null")
  @Nullable
  public static JSType copyWithLanguageOfContext(@Nullable JSType jsType, @NotNull PsiElement context) {
    JSTypeSource.SourceLanguage sourceLanguage = JSTypeSourceFactory.getSourceLanguage(context);

    return copyWithLanguageRecursive(jsType, sourceLanguage);
  }

  @Contract("!null, _ -> !null")
  @Nullable
  public static JSType copyWithLanguageRecursive(@Nullable JSType jsType, @NotNull JSTypeSource.SourceLanguage language) {
    return JSTypeBaseImpl.copyWithLanguageRecursive(jsType, language);
  }

  /**
   * Returns only the options that need adding, not the merged collection. A non-strict union
   * option is split into non-strict members. Members equivalent to an existing type are skipped.
   * When there are no existing types, every option is returned without any equivalence check. For
   * JavaScript, once more than five types exist, new options are replaced by a non-strict any,
   * unless the input already held an any. For example, six JavaScript types plus a new distinct
   * option give [any].
   */
  @NotNull
  public static List<JSType> addPossibleOption(@NotNull final Collection<? extends JSType> types, @NotNull final JSType newOption) {
    boolean hasAnyType = false;
    int typesCount = 0;
    for (JSType addedType : types) {
      typesCount++;
      if (addedType instanceof JSAnyType) {
        hasAnyType = true;
      }
    }
    final JSTypeSource optionSource = newOption.getSource();
    List<JSType> typesToAdd = newOption instanceof JSUnionType && !optionSource.isStrict() ? ContainerUtil
      .map(((JSUnionType)newOption).getTypes(), t -> copyWithStrict(t, false)) : Collections.singletonList(newOption);
    final List<JSType> result = new SmartList<>();

    if (types.isEmpty()) {
      result.addAll(typesToAdd);
      return result;
    }
    typesToAddLoop:
    for (JSType typeToAdd : typesToAdd) {

      for (JSType addedType : types) {
        if (typeToAdd.isEquivalentTo(addedType, null, false)) {
          continue typesToAddLoop;
        }
      }

      if (!newOption.isTypeScript() && typesCount > 5) {
        if (!hasAnyType) {
          result.add(JSAnyType.getWithLanguage(optionSource.getLanguage(), false));
          typesCount++;
        }
      }
      else {
        result.add(typeToAdd);
        typesCount++;
      }
    }
    return result;

  }

  /**
   * Uses completeSubstitute with no recursion, and reports intermediate expansions to the
   * processor rather than only final types. The adapter always answers true.
   */
  public static boolean processExpandedType(final JSTypeProcessor processor, JSType type, @NotNull JSEvaluateContext context, PsiElement source) {
    return processExpandedType(t -> {
      processor.process(t, context, source);
      return true;
    }, type, true, false, false);
  }

  /**
   * The default mode: no complete substitution, full recursion, and only the final (leaf) types
   * reported to the processor.
   */
  public static boolean processExpandedType(@NotNull Processor<? super JSType> processor, @Nullable JSType type) {
    return processExpandedType(processor, type, false, true, true);
  }

  public static boolean processExpandedType(@NotNull Processor<? super JSType> processor,
                                            @Nullable JSType type,
                                            boolean completeSubstitute,
                                            boolean recurse,
                                            boolean processOnlyFinalType) {
    return processExpandedType(processor, type, completeSubstitute, recurse, processOnlyFinalType, null);
  }

  /**
   * Creates the visited set lazily, at the first point where expansion branches or recurses,
   * seeded with the starting type's id, so simple leaf types allocate nothing.
   */
  private static Set<JSResolvedTypeId> getOrCreateProcessingSet(@NotNull JSType type, @Nullable Set<JSResolvedTypeId> processedTypeIds) {
    if (processedTypeIds != null) return processedTypeIds;
    Set<JSResolvedTypeId> set = new HashSet<>();
    set.add(type.getResolvedTypeId());
    return set;
  }

  /**
   * Expands a type into its constituents. Unions and intersections are split into members.
   * Typedefs and aliases are replaced by their target. Evaluable, incompletely substituted and
   * wrapper types are substituted or unwrapped. Recursion follows each result. Leaves reach the
   * processor at the end only when processOnlyFinalType is true. The return value is false for
   * composites, for changed wrappers and for types already visited.
   */
  public static boolean processExpandedType(@NotNull Processor<? super JSType> processor,
                                            @Nullable JSType type,
                                            boolean completeSubstitute,
                                            boolean recurse,
                                            boolean processOnlyFinalType,
                                            @Nullable Set<JSResolvedTypeId> processedTypeIds) {
    if (type != null && processedTypeIds != null) {
      // A type id that is already in the set ends this branch. This stops cycles, such as an alias
      // that eventually expands back to itself.
      if (!processedTypeIds.add(type.getResolvedTypeId())) return false;
    }
    
    if (type instanceof JSUnionOrIntersectionType) {
      boolean isStrictTypeScript = JSTypeCastUtil.isStrictTypeScriptUnionType((JSUnionOrIntersectionType)type);
      // A strict TypeScript union with completeSubstitute is reported once as a whole: its
      // substitution, or its record form when substitution does not change it.
      if (isStrictTypeScript && completeSubstitute) {
        JSType resolveUnionType = type.substitute();
        if (resolveUnionType == type) resolveUnionType = type.asRecordType();
        processor.process(resolveUnionType);
      } else {
        processedTypeIds = getOrCreateProcessingSet(type, processedTypeIds);

        List<JSType> types = ((JSUnionOrIntersectionType)type).getTypes();
        // Intersections that come from object literals are visited in reverse member order.
        if (type instanceof JSIntersectionType && type.getSourceElement() instanceof JSObjectLiteralExpression){
          types = ContainerUtil.reverse(types);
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
    else if( type instanceof JSTypeImpl ) {
      JSType typedefValue;
      final JSTypeSource typeSource = type.getSource();
      // A strict source that does not resolve to a class uses its JSDoc typedef. Otherwise the
      // resolved alias target is used, if there is one.
      if ((typeSource.isStrict() && type.resolveClass() == null) &&
          (typedefValue = ((JSTypeImpl)type).getJSTypedef()) != null
          || (typedefValue = ((JSTypeImpl)type).resolveType().getAliasedType()) != null) {
        // A TypeScript single type may omit arguments that have defaults. When expanding it with
        // an empty argument list fills them into a generic, that generic's substitution replaces
        // the alias target.
        if( typeSource.isTypeScript() && (typeSource.getSourceElement() instanceof TypeScriptSingleType)) {
          final JSType expand = JSTypeImpl.expandDefaultGenericsForSingleType(type,
                                                           ContainerUtil.emptyList(),
                                                           ((JSTypeImpl)type).resolveType().getDeclarations());
          if (expand instanceof JSGenericTypeImpl) {
            typedefValue = expand.substitute();
          }
        }
        if (!processOnlyFinalType) processor.process(typedefValue);
        if (!recurse) return true;
        return processExpandedType(processor, typedefValue, completeSubstitute, true, processOnlyFinalType,
                                   getOrCreateProcessingSet(type, processedTypeIds));
      }
    }
    else if( (type instanceof JSTypeWithIncompleteSubstitution) ||
             (type instanceof JSEvaluableType && (!(type instanceof JSEvaluableOnlyType) || !type.isJavaScript())) ||
             (type instanceof JSWrapperType) ) {
      JSType oldType = type;
      JSType newType;
      if( type instanceof JSEvaluableType || type instanceof JSTypeWithIncompleteSubstitution) {
        // completeSubstitute chooses JSTypeWithIncompleteSubstitution.substituteCompletely over a
        // plain substitute. Wrapper types are unwrapped instead.
        newType = completeSubstitute ? JSTypeWithIncompleteSubstitution.substituteCompletely(type) : type.substitute();
      } else {
        newType = unwrapType(type);
      }
      if (oldType != newType) {
        if (!processOnlyFinalType) processor.process(newType);
        if (recurse) {
          processExpandedType(processor, newType, completeSubstitute, true, processOnlyFinalType,
                              getOrCreateProcessingSet(oldType, processedTypeIds));
        }
        return false;
      }
    }
    if (processOnlyFinalType) processor.process(type);
    return true;
  }

  /**
   * Null types become a non-strict any, and code-based types are substituted first. String
   * literals match only string types, so "a" vs string is true and "a" vs number is false. A
   * non-primitive array matches a primitive array or an ActionScript Vector. Equivalent types
   * match. Outside ActionScript, types match when each is directly assignable to the other.
   * ActionScript, or a null psiContext, gives false past that point.
   */
  public static boolean areTypesCompatible(@Nullable JSType type1, @Nullable JSType type2, @Nullable ProcessingContext processingContext, @Nullable PsiElement psiContext) {
    if (type1 == null) type1 = JSAnyType.get(psiContext, false);
    if (type2 == null) type2 = JSAnyType.get(psiContext, false);

    if (type1 instanceof JSCodeBasedType) {
      final JSType substitute = type1.substitute();
      if (substitute != type1) return areTypesCompatible(substitute, type2, processingContext, psiContext);
    }

    if (type2 instanceof JSCodeBasedType) {
      JSType substitute = type2.substitute();
      if (substitute != type2) return areTypesCompatible(type1, substitute, processingContext, psiContext);
    }

    if (type1 instanceof JSStringLiteralTypeImpl) return type2 instanceof JSStringType;
    if (type2 instanceof JSStringLiteralTypeImpl) return type1 instanceof JSStringType;

    if( type1 instanceof JSArrayType && !((JSArrayType)type1).isPrimitive() ) {
      if( type2 instanceof JSArrayType && ((JSArrayType)type2).isPrimitive()) return true;
      if( JSGenericTypeImpl.isGenericActionScriptVectorType(type2) ) return true;
    }

    if( type2 instanceof JSArrayType && !((JSArrayType)type2).isPrimitive() ) {
      if( type1 instanceof JSArrayType && ((JSArrayType)type1).isPrimitive()) return true;
      if( JSGenericTypeImpl.isGenericActionScriptVectorType(type1) ) return true;
    }

    boolean eq = type1.isEquivalentTo(type2, processingContext);
    if (eq) return true;

    if( psiContext != null && !DialectDetector.isActionScript(psiContext) ) {
      if (type1.isDirectlyAssignableType(type2, processingContext) &&
          type2.isDirectlyAssignableType(type1, processingContext)) return true;

      return false;
    }

    return false;
  }

  /**
   * An optional TypeScript property gives its type united with undefined. A class gives its static
   * type rather than its instance type. Other type owners give their own type. Implicit elements
   * parse their type string with a strict source. Getter functions give their return type.
   * Anything else gives null. The optional property check comes first, so it wins over the generic
   * owner branch.
   */
  @Nullable
  public static JSType getTypeOfElement(@Nullable PsiElement element) {
    if (element instanceof TypeScriptPropertySignature &&
        ((TypeScriptPropertySignature)element).isOptional() &&
        ((TypeScriptPropertySignature)element).getJSType() != null) {
      return TypeScriptTypeGuard.wrapWithUndefined(((TypeScriptPropertySignature)element).getJSType(), null);
    } else if (element instanceof JSClass) {
      return ((JSClass)element).getStaticJSType();
    } else if (element instanceof JSTypeInfoOwner) {
      return ((JSTypeInfoOwner)element).getJSType();
    } else if (element instanceof JSImplicitElement) {
      return JSTypeUtils.createType(
        ((JSImplicitElement)element).getTypeString(),
        JSTypeSourceFactory.createTypeSource(element, true)
      );
    } else if (element instanceof JSFunction && ((JSFunction)element).isGetProperty()) {
      return ((JSFunction)element).getReturnType();
    }
    return null;
  }

  /**
   * True only for a non-TypeScript type whose matching qualified name is exactly Vector. Generics
   * reduce to their base, so Vector.<int> counts.
   */
  public static boolean isActionScriptVectorType(@Nullable JSType type) {
    return type != null && !type.getSource().isTypeScript() && "Vector".equals(JSTypeUtils.getQualifiedNameMatchingType(type, false));
  }

  @NotNull
  public static String defaultValueOfType(@Nullable JSType retType) {
    return retType == null ? "undefined" : retType.getDefaultValue();
  }

  /**
   * Default value text for a type name: "0" for int, uint and Number, "false" for Boolean, an
   * empty string literal for String, and "null" for null and everything else.
   */
  @Deprecated
  @NonNls
  public static String defaultValueOfType(@NonNls final String retType) {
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
   * Generics give their argument list, and tuples go through their array form. An array gives a
   * one-element list holding its element type, or any with the array's strictness when the element
   * is unknown. Aliases recurse into their target. Other types give null.
   */
  public static @Nullable List<JSType> getGenericTypeArguments(final @Nullable JSType type) {
    if (type instanceof JSGenericTypeImpl) {
      return ((JSGenericTypeImpl)type).getArguments();
    } else if (type instanceof JSTupleType) {
      return getGenericTypeArguments(((JSTupleType)type).toArrayType(true));
    } else if (type instanceof JSArrayType) {
      JSType jsType = (JSType)ObjectUtils.coalesce(((JSArrayType)type).getType(),
                                          JSAnyType.get(type.getSource().getSourceElement(),
                                                        type.getSource().isStrict()));
      return Collections.singletonList(jsType);
    } else if (type instanceof JSAliasTypeImpl) {
      return getGenericTypeArguments(((JSAliasTypeImpl)type).getAlias());
    }
    return null;
  }

  /**
   * A literal is kept when the expected type itself contains literals, or when an enum literal is
   * expected to be a string or number. Otherwise it is widened with resolution. For example, "a"
   * stays when "a" | "b" is expected, but becomes widened when string is expected.
   */
  @Contract("!null,_->!null")
  public static @Nullable JSType expandEnumAndLiteralTypeByExpectedType(@Nullable final JSType original, @Nullable final JSType expectedType) {
    if (containsLiteralTypes(expectedType) || isEnumLiteralWithContextNumberOrString(original, expectedType)) return original;

    return JSTypeUtils.widenLiteralTypes(original, true);
  }

  private static boolean isEnumLiteralWithContextNumberOrString(@Nullable JSType expressionJSType, @Nullable JSType expectedType) {
    return isEnumLiteral(expressionJSType) && (expectedType instanceof JSStringType || expectedType instanceof JSNumberType);
  }

  /**
   * Type-operator-like types count at once. A generic parameter is replaced by its constraint.
   * Otherwise the final expanded constituents are checked with isLiteralType, and the walk stops
   * at the first literal.
   */
  @Contract("null -> false")
  public static boolean containsLiteralTypes(@Nullable JSType type) {
    if (JSTypeCastUtil.isTypeOperatorLikeType(type)) return true;
    if (type instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraintType != null) {
        type = constraintType;
      }
    }
    if (type instanceof TypeScriptTypeOperatorJSTypeImpl) return true;
    final Ref<Boolean> hasLiteral = Ref.create(false);
    processExpandedType(t -> {
      if (isLiteralType(t, true)) {
        hasLiteral.set(true);
        return false;
      }
      return true;
    }, type);

    return hasLiteral.get();
  }

  /**
   * Literal, keyof and enum-literal types count directly. So does a conditional type with a
   * foreign generic parameter when either branch is literal, and a TypeScript generic parameter
   * whose constraint is literal, such as T extends "a". With expandTypeof, the expanded form is
   * checked once more with expansion turned off, so this recursion does not repeat.
   */
  public static boolean isLiteralType(@Nullable JSType t, boolean expandTypeof) {
    if (t instanceof JSLiteralType) return true;
    if (t instanceof JSKeyofType) return true;

    if (isEnumLiteral(t)) return true;

    if (t instanceof TypeScriptConditionalTypeJSTypeImpl && hasForeignGenericParameter(t)) {
      if (isLiteralType(((TypeScriptConditionalTypeJSTypeImpl)t).getTypeIfTrue(), false) ||
          isLiteralType(((TypeScriptConditionalTypeJSTypeImpl)t).getTypeIfFalse(), false)) return true;
    }
    if (t instanceof TypeScriptGenericParameterImpl) {
      final JSType constraintType = ((TypeScriptGenericParameterImpl)t).getConstraintType();
      if (constraintType != null && isLiteralType(constraintType, false)) {
        return true;
      }
    }

    if (expandTypeof) return isLiteralType(TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(t), false);

    return false;
  }

  /**
   * Asks the resolved type info whether the type is an enum member. Types that cannot be resolved,
   * including null, give false.
   */
  @Contract("null -> false")
  public static boolean isEnumLiteral(@Nullable JSType type) {
    if(!(type instanceof JSResolvableType)) return false;
    final JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
    return info.isEnumLiteral();
  }
  
  /**
   * JSStringType covers string literals as well, so "a" | "b" gives true and "a" | 1 gives false.
   * Only unions that pass isUnionTypeWithLiteralCandidate are checked member by member.
   */
  @Contract("null, _ -> false")
  public static boolean isStringOrStringUnion(@Nullable JSType type, boolean allowResolve) {
    if (type == null) return false;

    if (allowResolve) {
      type = type.substitute();
    }
    
    if (type instanceof JSStringType) return true;

    if (isUnionTypeWithLiteralCandidate(type)) {
      return ((JSUnionType)type).getTypes().stream().allMatch(el -> isStringOrStringUnion(el, allowResolve));
    }

    return false;
  }

  /**
   * A literal gives true, and so does a qualifying union where at least one member, at any depth,
   * is literal.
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

  /**
   * Visits every final constituent without stopping early. The flag is set by a primitive string,
   * number, boolean or bigint type, a literal, or a JSTypeImpl that resolves to an enum.
   */
  @Contract("null -> false")
  public static boolean containsLiteralOrEnumOrPrimitiveTypes(@Nullable JSType type) {
    if (type == null) return false;

    Ref<Boolean> hasLiteralOrPrimitiveOrEnum = Ref.create(false);

    processExpandedType(t -> {
      if ((t instanceof JSStringType)
          || (t instanceof JSNumberType) ||
          (t instanceof JSBooleanType) ||
          (t instanceof JSBigIntType) ||
          isLiteralType(t, true)) {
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

  @Nullable
  @Contract("!null->!null")
  public static JSType widenLiteralTypes(@Nullable JSType type) {
    return widenLiteralTypes(type, false);
  }

  /**
   * Types that allow widening are widened. Qualifying unions are transformed one member at a time,
   * so each literal member is widened on its own. All other types are returned unchanged.
   */
  @Nullable
  @Contract("!null,_->!null")
  public static JSType widenLiteralTypes(@Nullable JSType type, boolean allowResolve) {
    if (type == null) return null;
    if ((type instanceof JSTypeWithWidening) && ((JSTypeWithWidening)type).allowWidening()) {
      return ((JSTypeWithWidening)type).widen(allowResolve);
    }
    if (isUnionTypeWithLiteralCandidate(type)) {
      return ((JSUnionType)type)
        .transformTypes(t -> JSTypeUtils.widenLiteralTypes(t, allowResolve));
    }

    return type;
  }

  /**
   * True for a union that contains, at any depth, a string, number, bigint or boolean literal, or
   * any JSTypeImpl. A union nested inside the type is enough for the check.
   */
  private static boolean isUnionTypeWithLiteralCandidate(@NotNull JSType type) {
    return type instanceof JSUnionType &&
           hasTypes(type,
                    JSStringLiteralTypeImpl.class,
                    JSNumberLiteralTypeImpl.class,
                    JSBigIntLiteralTypeImpl.class,
                    JSBooleanLiteralTypeImpl.class,
                    JSTypeImpl.class);
  }

  /**
   * Literals are widened first. Null and undefined become any with their source, and typeof types
   * get a widening wrapper. Types that contain unions, intersections or tuples anywhere are
   * flattened by simpleOptimizeNestedCompositeTypes.
   */
  @Contract("!null->!null")
  public static JSType getApparentType(@Nullable JSType type) {
    type = widenLiteralTypes(type);

    if( type instanceof JSNullType || type instanceof JSUndefinedType ) {
      return JSAnyType.get(type.getSource());
    } else if( type instanceof JSTypeofTypeImpl) {
      return JSWidenType.createWidening(type, null);
    } else if( JSTypeUtils.hasTypes(type, JSUnionOrIntersectionType.class, JSTupleType.class) ) {
      type = simpleOptimizeNestedCompositeTypes(type);
    }

    return type;
  }

  /**
   * Unions and intersections are optimized without resolving and transformed again whenever
   * optimization changes them. Tuples are rebuilt with transformed elements, keeping their
   * optional start and readonly flag. The third argument is the negation of allowWidening.
   */
  @NotNull
  public static JSType simpleOptimizeNestedCompositeTypes(@NotNull JSType type) {
    Function<JSType, JSType> cacheableTransformation = new JSCacheableTypeTransformerBase() {
      @Override
      @NotNull
      public JSType fun(@NotNull JSType type) {
        if (type instanceof JSUnionOrIntersectionType) {
          final JSType optimizeTypeIfComposite = JSCompositeTypeImpl.optimizeTypeIfComposite(type, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE);
          if (type != optimizeTypeIfComposite) return optimizeTypeIfComposite.transformTypeHierarchy(this);
        }
        if (type instanceof JSTupleType) {
          return JSCompositeTypeFactory.createTupleType(type.getSource(),
                                                        ContainerUtil.map(((JSTupleType)type)
                                                                            .getTypes(), t -> t
                                                                            .transformTypeHierarchy(this)),
                                                        ((JSTupleType)type).allowWidening() == false,
                                                        ((JSTupleType)type).getOptionalStart(),
                                                        ((JSTupleType)type)
                                                          .isReadonly());
        }

        return type;
      }
    };
    type = type.transformTypeHierarchy(cacheableTransformation);
    return type;
  }


  /**
   * Two string types give the plain string type, unless TypeScript is combining two string
   * literals. TypeScript otherwise uses the composite common type. Non-TypeScript code keeps
   * equivalent types and falls back to a non-strict any. For example, JavaScript "a" and "b" give
   * string.
   */
  public static JSType getCommonType(@NotNull JSType type1, @NotNull JSType type2, @Nullable DialectOptionHolder holder, final boolean allowResolve) {
    JSTypeSource source = type1.getSource();
    boolean isTypeScript = holder != null && holder.isTypeScript;
    if ((type1 instanceof JSStringType &&
        type2 instanceof JSStringType) &&
        (!isTypeScript ||
         !(type1 instanceof JSStringLiteralTypeImpl) ||
         !(type2 instanceof JSStringLiteralTypeImpl))) {
      return JSNamedTypeFactory.createType("string", source, ((JSStringType)type1).isStaticOrInstance());
    } else if (isTypeScript) {
      return JSCompositeTypeImpl.getCommonType(type1, type2, null, allowResolve);
    } else if (type1.isEquivalentTo(type2, null, allowResolve)) {
      return type1;
    }
    return JSAnyType.getWithLanguage(source.getLanguage(), false);
  }

  /**
   * Non-strict TypeScript types, checked after substitution and unwrapping, are replaced by a
   * strict any tied to their source element, or to their language when there is no element.
   * Existing any types and strict types are kept.
   */
  @NotNull
  public static JSType replaceImplicitTypesWithAny(@NotNull JSType type) {
    return type.transformTypeHierarchy((Function<JSType, JSType>)jsType -> {
      JSType toProcess = JSTypeUtils.getValuableType(jsType);
      if (jsType instanceof JSAnyType) return jsType;

      if (!toProcess.isSourceStrict() && toProcess.isTypeScript()) {
        PsiElement sourceElement = toProcess.getSource().getSourceElement();
        return sourceElement != null
        ? JSAnyType.get(sourceElement, true)
        : JSAnyType.getWithLanguage(toProcess.getSource().getLanguage(), true);
      }
      return jsType;
    });
  }

  /**
   * Code-based types are counted as any here as well, along with any and unions flagged as any.
   */
  public static boolean isAnyType(JSType expressionType) {
    return expressionType instanceof JSAnyType ||
           (expressionType instanceof JSUnionType && ((JSUnionType)expressionType).isAnyType()) ||
           expressionType instanceof JSCodeBasedType;
  }


  /**
   * Follows original types through wrapper layers. For example, three nested wrappers are fully
   * peeled, while a chain longer than MAX_ALIASES_TO_UNWRAP is returned partly unwrapped.
   */
  @Contract("!null->!null;null->null")
  @Nullable
  public static JSType unwrapType(@Nullable JSType topOwnerType) {
    JSType ownerType = topOwnerType;

    int i = 0;
    while (ownerType instanceof JSWrapperType) {
      if( i++ >= MAX_ALIASES_TO_UNWRAP ) return ownerType;
      ownerType = ((JSWrapperType)ownerType).getOriginalType();
    }

    return ownerType;
  }

  public static boolean isNullOrUndefinedType(@Nullable JSType type) {
    return type instanceof JSUndefinedType || type instanceof JSNullType;
  }

  public static boolean isSingleTypeAlias(@NotNull JSType arrayType) {
    // True only when exactly one TypeScript type alias declaration resolves. Merged or missing
    // declarations give false.
    return arrayType instanceof JSResolvableType && ((JSResolvableType)arrayType).resolveType().getDeclarationsOfType(TypeScriptTypeAlias.class).size()==1;
  }

  /**
   * Only AsyncIterableIterator and AsyncGenerator count, compared by qualified name after a
   * generic is reduced to its base. AsyncIterable and AsyncIterator are not in the check.
   */
  public static boolean isAsyncIterable(final @Nullable JSType type) {
    boolean isAsyncIterable = false;
    JSType iteratorType = type instanceof JSGenericTypeImpl ? ((JSGenericTypeImpl) type).getType() : type;
    if( iteratorType instanceof JSNamedType ) {
      String typeName = ((JSNamedType)iteratorType).getQualifiedName().getQualifiedName();
      if( "AsyncIterableIterator".equals(typeName) ||
          "AsyncGenerator".equals(typeName) ) {
        isAsyncIterable = true;
      }
    }
    return isAsyncIterable;
  }

  /**
   * Flattens just one level. A union nested inside a member is added as a single entry.
   */
  public static void addAllUnionParts(@NotNull JSType jsType, @NotNull List<@NotNull JSType> allTypes) {
    if (jsType instanceof JSUnionType) {
      allTypes.addAll(((JSUnionType)jsType).getTypes());
    }
    else {
      allTypes.add(jsType);
    }
  }

  /**
   * ActionScript (ECMA4) folds the provider types pairwise and stops early at any; an empty
   * provider list gives a non-strict any. Every other dialect, and a null context, uses
   * getTypeScriptCommonType.
   */
  public static JSType getCommonType(@NotNull Collection<? extends TypeProvider> providers, @Nullable PsiElement context, boolean allowResolve) {
    DialectOptionHolder holder = context == null ? null : DialectDetector.dialectOfElement(context);

    if (holder != null && holder.isECMA4) {
      JSType commonType = null;
      for (TypeProvider provider : providers) {
        JSType exprType = provider.getType();
        commonType = (commonType == null || exprType == null) ? exprType : JSTypeUtils.getCommonType(commonType, exprType, holder, allowResolve);
        if (commonType instanceof JSAnyType) break;
      }
      if (commonType == null) commonType = JSAnyType.get(context, false);
      return commonType;
    } else {
      return getTypeScriptCommonType(providers, context, allowResolve);
    }
  }

  /**
   * Any provider of type any decides the result immediately. When a plain string type is present,
   * string literals are dropped because string covers them. For example, ["a", string, number] is
   * reduced over [string, number]. The result source is strict and taken from the context.
   */
  public static JSType getTypeScriptCommonType(@NotNull Collection<? extends TypeProvider> providers,
                                               @Nullable PsiElement context,
                                               boolean allowResolve) {
    List<JSType> types = new ArrayList<>(providers.size());

    boolean hasStringType = false;
    for (TypeProvider provider : providers) {
      JSType type = provider.getType();
      if (type instanceof JSAnyType) return type;
      types.add(type);

      if (type instanceof JSStringType && !(type instanceof JSStringLiteralTypeImpl)) hasStringType = true;
    }

    if (hasStringType) types = ContainerUtil.filter(types, t -> !(t instanceof JSStringLiteralTypeImpl));

    JSTypeSource source = JSTypeSourceFactory.createTypeSource(context, true);

    return JSCompositeTypeImpl.getCommonType(types, source, allowResolve);
  }

  private static boolean isAssignableType(@Nullable final JSType thisType, @Nullable final JSType elementType, final ProcessingContext processingContext) {
    // A null target accepts any value, so an untyped parameter matches every argument.
    return thisType == null || thisType.isDirectlyAssignableType(elementType, processingContext);
  }

  /**
   * Each type is wrapped as a required, non-rest decorator, with the fourth constructor flag set
   * to true.
   */
  public static List<JSParameterTypeDecorator> getParameterTypeDecorators(final List<? extends JSType> parameters) {
    final List<JSParameterTypeDecorator> decorators = new ArrayList<>(parameters.size());
    for (JSType parameter : parameters) {
      decorators.add(new JSParameterTypeDecoratorImpl(parameter, false, false, true));
    }
    return decorators;
  }

  /**
   * STATIC only when both contexts are static, INSTANCE when either one is instance, and UNKNOWN
   * otherwise. For example, STATIC with UNKNOWN gives UNKNOWN, and STATIC with INSTANCE gives
   * INSTANCE.
   */
  @NotNull
  public static JSContext combineJSContexts(@NotNull JSContext f, @NotNull JSContext g) {
    if (f == JSContext.STATIC && g == JSContext.STATIC) return JSContext.STATIC;
    if (f == JSContext.INSTANCE || g == JSContext.INSTANCE) return JSContext.INSTANCE;
    return JSContext.UNKNOWN;
  }

  @NotNull
  public static Object getTypeInvalidationDependency() {
    return PsiModificationTracker.MODIFICATION_COUNT;
  }

  /**
   * Copies the map entries into pairs in the map's iteration order, which decides the order of
   * properties in the record.
   */
  @Nullable
  public static JSRecordType buildRecordTypeFromProperties(@NotNull Map<JSQualifiedName, String> properties,
                                                           @NotNull Set<JSQualifiedName> optional, @NotNull JSTypeSource typeSource) {
    List<Pair<JSQualifiedName, String>> list = new ArrayList<>(properties.size());

    for (Map.Entry<JSQualifiedName, String> entry : properties.entrySet()) {
      list.add(Pair.create(entry.getKey(), entry.getValue()));
    }

    return buildRecordTypeFromQualifiedNames(list, optional, typeSource);
  }

  /**
   * Builds a tree keyed by name components. For example, "a.b" → "string" and "a.c" → "number"
   * give {a: {b: string, c: number}}. A node's optional flag is fixed when the node is first
   * created, using the full name of the property being added at that moment. The leaf type is
   * parsed as JSDoc. An empty input gives a root with no children, whose type is null.
   */
  @Nullable
  public static JSRecordType buildRecordTypeFromQualifiedNames(@NotNull Collection<? extends Pair<JSQualifiedName, String>> qualifiedNames,
                                                               @NotNull Set<JSQualifiedName> optional,
                                                               @NotNull JSTypeSource typeSource) {
    RecordTypeNode root = new RecordTypeNode();

    for (Pair<JSQualifiedName, String> property : qualifiedNames) {
      List<String> components = property.getFirst().toComponents();

      RecordTypeNode currentPath = root;
      for (int i = 0; i < components.size(); ++i) {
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
          // A later entry with the same full name overwrites the type parsed earlier.
          currentPath.myType = createTypeFromJSDoc(typeString, typeSource);
        }
      }
    }

    return (JSRecordType)buildTypeFromRecordTypeNode(root, typeSource);
  }

  /**
   * A node with children becomes a record of its children, and any type stored on that node itself
   * is ignored. So "a" → "Object" together with "a.b" → "string" gives a: {b: string}.
   */
  @Nullable
  private static JSType buildTypeFromRecordTypeNode(@NotNull RecordTypeNode node, @NotNull JSTypeSource typeSource) {
    if (node.myChildren.isEmpty()) {
      return node.myType;
    }

    List<JSRecordType.TypeMember> typeMembers = new ArrayList<>(node.myChildren.size());

    for (Map.Entry<String, RecordTypeNode> entry : node.myChildren.entrySet()) {
      JSType type = buildTypeFromRecordTypeNode(entry.getValue(), typeSource);
      typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(entry.getKey(), type, entry.getValue().myOptional, false));
    }

    return new JSRecordTypeImpl(typeSource, typeMembers);
  }

  /**
   * Each property signature becomes an implicit element under the namespace. A property whose type
   * is a record also contributes its members first, under the namespace extended by the property
   * name. For example, {a: {b: string}} under N gives b under N.a, followed by a under N. Members
   * that are not property signatures are skipped.
   */
  @NotNull
  public static Collection<JSImplicitElement> getImplicitMembersFromRecordType(@NotNull final JSRecordType type,
                                                                               @Nullable final JSQualifiedName namespace,
                                                                               @Nullable final PsiElement parent) {
    SmartList<JSImplicitElement> elements = new SmartList<>();
    for (JSRecordType.TypeMember member : type.getTypeMembers()) {
      if (!(member instanceof JSRecordType.PropertySignature)) continue;

      final String name = ((JSRecordType.PropertySignature)member).getMemberName();
      JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(name, parent)
        .setNamespace(namespace)
        .setProperties(JSImplicitElement.Property.MinorImportance)
        .setType(JSImplicitElement.Type.Property)
        .setNamespaceExplicitlyDeclared(namespace != null)
        ;

      JSType jsType = ((JSRecordType.PropertySignature)member).getJSType();
      if (jsType instanceof JSRecordType) {
        final Collection<JSImplicitElement> childElements = getImplicitMembersFromRecordType(((JSRecordType)jsType), JSQualifiedNameImpl
          .create(name, namespace), parent);
        elements.addAll(childElements);
      }

      // The element's type string is the SIMPLE text of the property type. A property with no type
      // gets no type string.
      if (jsType != null) builder.setTypeString(jsType.getTypeText(JSType.TypeTextFormat.SIMPLE));
      JSImplicitElementImpl element = new JSImplicitElementImpl(builder);
      elements.add(element);
    }

    return elements;
  }

  /**
   * Returns null for a null input; otherwise delegates to the type's own transformTypeHierarchy
   * with the given function.
   */
  @Contract("!null,_ -> !null")
  @Nullable
  public static JSType transformTypeHierarchySafe(@Nullable JSType type, @NotNull Function<JSType, JSType> transformation) {
    if (type == null) return null;

    return type.transformTypeHierarchy(transformation);
  }

  /**
   * True for unions, intersections, function types and keyof types; false for every other type,
   * including null.
   */
  public static boolean isNeedWrapTypeForSerialization(@Nullable JSType type) {
    return type instanceof JSUnionOrIntersectionType ||
           type instanceof JSFunctionTypeImpl ||
           type instanceof JSKeyofType;
  }

  /**
   * Non-local namespaces give null. A file source gives the file, any other source element gives
   * its lexical scope or file, and a missing source gives null.
   */
  @Nullable
  public static PsiElement getLocalScopeFromSource(@NotNull JSNamespace namespace) {
    if (!namespace.isLocal()) {
      return null;
    }

    PsiElement sourceElement = namespace.getSource().getSourceElement();

    if (sourceElement instanceof PsiFile) return sourceElement;

    return sourceElement != null ? JSUseScopeProvider.getLexicalScopeOrFile(sourceElement) : null;
  }

  /**
   * The children map keeps insertion order, so record properties come out in input order. The node
   * type is read only for leaves.
   */
  private static class RecordTypeNode {
    Map<String, RecordTypeNode> myChildren = new LinkedHashMap<>();
    boolean myOptional;
    JSType myType;
  }

  /**
   * Removes the null and undefined members. If only null or undefined remains, never is returned.
   * For example, string | null gives string, and null alone gives never.
   */
  @Nullable
  @Contract("null -> null; !null -> !null")
  public static JSType removeNullableComponents(@Nullable JSType jsType) {
    if (jsType == null) return null;
    JSType optimized = JSCompositeTypeImpl.optimizeTypeIfComposite(jsType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED);
    if (isNullOrUndefinedType(optimized)) return new TypeScriptNeverJSTypeImpl(optimized.getSource());
    return optimized;
  }

  /**
   * Removes the falsy members the same way. A type that is entirely falsy, such as a lone false
   * literal, becomes never.
   */
  @Nullable
  @Contract("null -> null; !null -> !null")
  public static JSType removeFalsyComponents(@Nullable JSType jsType) {
    if (jsType == null) return null;
    JSType optimized = JSCompositeTypeImpl.optimizeTypeIfComposite(jsType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_FALSY);
    if (JSTypeCastUtil.isFalsy(optimized)) return new TypeScriptNeverJSTypeImpl(optimized.getSource());
    return optimized;
  }

  /**
   * Supplies one possibly-null type for each input of the getCommonType overload that takes
   * providers.
   */
  public interface TypeProvider {
    @Nullable
    JSType getType();
  }
}

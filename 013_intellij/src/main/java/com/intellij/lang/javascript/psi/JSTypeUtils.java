/*
 * Static helpers over the JavaScript and TypeScript type model. They parse and serialize type
 * strings, peel decorations, typedefs and substitutions down to a "valuable" type, and extract
 * element, iterable and promise component types. They also find the call or construct signatures a
 * type exposes, rank overloads by argument assignability, and push generic argument maps through
 * whole type hierarchies. Most public entry points end up in a few recursive workers
 * (getValuableType, the private getFunctionType, areArgumentsAssignable, applyGenericArguments,
 * processExpandedType), and these cut cycles with sets of resolved type ids. Overload ranking
 * depends on the declaration order of the OverloadPriority enum.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.stubs.JSGenericsIndex;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNamespaceWithGenerics;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecursiveExpandTransformer;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeComparingCacheService;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeParser;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptIndexedAccessJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeOperatorJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.TypeScriptTypePredicateTypeImpl;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All members are static; the private constructor prevents instances, and the only nested types
 * are the TypeProvider callback, the record-building tree node and the overload grade enum.
 */
public class JSTypeUtils {
  /**
   * Maps an element that may live in a completion copy back to the original tree. Implicit
   * variables are returned untouched. Otherwise the completion utility's recorded original is
   * used, and failing that the leaf found at the same start offset in the original file, which can
   * be null when nothing sits at that offset.
   */
  @Nullable
  public static PsiElement getScopeInOriginalTree(@NotNull PsiElement scope) {
    if (scope instanceof ImplicitJSVariableImpl) return scope;
    PsiElement originalElement = CompletionUtilCoreImpl.getOriginalElement(scope);
    if (originalElement != null) {
      scope = originalElement;
    }
    else {
      // This fallback relies on the copy and the original sharing text up to the element's start
      // offset; findElementAt returns a leaf, not necessarily an element of the same kind as
      // scope.
      scope = scope.getContainingFile().getOriginalFile().findElementAt(scope.getTextRange().getStartOffset());
    }
    return scope;
  }

  private JSTypeUtils() {}

  /**
   * Only the exact ActionScript names int and uint are mapped to Number; every other string,
   * including null, comes back unchanged.
   */
  public static String transformActionScriptSpecificTypesIntoEcma(String type) {
    if ("int".equals(type) || "uint".equals(type)) {
      type = "Number";
    }
    return type;
  }

  /**
   * Decides whether adding a new property to a value of this type is acceptable. After reduction
   * to the valuable type, the open cases are: null, any, Object, the untyped Array and Function
   * primitives, function types, and two-argument map-like generics. Any type from a non-strict
   * source and a named type in prototype context are also open, so only strict, otherwise closed
   * types answer false.
   */
  public static boolean isNewPropertiesDefinitionAllowed(@Nullable JSType type) {
    type = getValuableType(type);
    if (type == null ||
        type instanceof JSAnyType || type instanceof JSObjectType ||
        type instanceof JSPrimitiveArrayType || type instanceof JSPrimitiveFunctionType ||
        type instanceof JSFunctionTypeImpl || isMapType(type)) return true;

    // The source's strictness, not the kind of type, decides here: the same class type answers
    // true from a non-strict source and false from a strict one.
    if (!type.getSource().isStrict()) return true;

    if (type instanceof JSNamedType && ((JSNamedType)type).getTypeContext() == JSTypeContext.PROTOTYPE) {
      return true;
    }
    return false;
  }

  /**
   * isRestrictiveType returns false for null, so the && short-circuits before getSource is called
   * on a null type.
   */
  public static boolean isStrictType(@Nullable JSType type) {
    return isRestrictiveType(type) && type.getSource().isStrict();
  }

  /**
   * Any and Object count as unrestrictive because they admit every value; every other non-null
   * type restricts.
   */
  @Contract("null -> false")
  public static boolean isRestrictiveType(@Nullable JSType type) {
    return type != null &&
           !(type instanceof JSAnyType) &&
           !(type instanceof JSObjectType);
  }

  /**
   * ECMAScript-sourced types are written as their simple type text, and other types go through the
   * shared type serializer into a fresh builder; null maps to null.
   */
  @Nullable
  @Contract(value = "null -> null; !null -> !null")
  public static String serializeType(@Nullable JSType type) {
    if (type == null) {
      return null;
    }
    if (type.getSource().isEcma()) {
      return type.getTypeText(JSType.TypeTextFormat.SIMPLE);
    }
    StringBuilder builder = new StringBuilder();
    JSTypeSerializer.TYPE_SERIALIZER.write(type, builder);
    return builder.toString();
  }

  /**
   * Delegates to createType with no trailing comment allowed and the non-JSDoc parser mode,
   * exactly like parseSerializedType below; null or empty text yields null.
   */
  @Nullable
  @Contract(value = "null, _ -> null; !null, _ -> !null")
  public static JSType parseSerializedOrJSDocType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return createType(typeString, source);
  }

  @Nullable
  @Contract(value = "null, _ -> null; !null, _ -> !null")
  public static JSType parseSerializedType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return createType(typeString, source);
  }

  /**
   * Unlike createType, this builds the parser in JSDoc mode (third constructor argument true) and
   * never allows a comment after the type; null or empty text gives null without creating a
   * parser.
   */
  public static JSType createTypeFromJSDoc(@Nullable String typeString, @NotNull JSTypeSource source) {
    if (StringUtil.isEmpty(typeString)) {
      return null;
    }
    final JSTypeParser parser = new JSTypeParser(typeString, source, true);
    return parser.parse(false);
  }

  /**
   * Shorthand for the three-argument form with trailing comments disallowed.
   */
  @Nullable
  public static JSType createType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return createType(typeString, source, false);
  }

  /**
   * Null or empty text short-circuits to null before a parser is built; otherwise
   * allowCommentAfterType is passed straight to the parser's parse call.
   */
  @Nullable
  public static JSType createType(@Nullable String typeString, @NotNull JSTypeSource source, boolean allowCommentAfterType) {
    if (StringUtil.isEmpty(typeString)) {
      return null;
    }
    final JSTypeParser parser = new JSTypeParser(typeString, source);
    return parser.parse(allowCommentAfterType);
  }

  /**
   * Shorthand for parameter types: no trailing comment and the non-JSDoc parser mode.
   */
  @Nullable
  public static JSParameterTypeDecorator createParameterType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return createParameterType(typeString, source, false, false);
  }

  /**
   * Same flow as createType, but the parser returns a parameter decorator, which can also carry
   * the rest and optional flags that areArgumentsAssignable reads. isFromJSDoc selects the parser
   * mode.
   */
  @Nullable
  public static JSParameterTypeDecorator createParameterType(
    @Nullable String typeString, @NotNull JSTypeSource source, boolean allowCommentAfterType, boolean isFromJSDoc
  ) {
    if (StringUtil.isEmpty(typeString)) return null;
    final JSTypeParser parser = new JSTypeParser(typeString, source, isFromJSDoc);
    return parser.parseParameterType(allowCommentAfterType);
  }

  /**
   * True for anything with an element type (arrays, tuples, recognized collection generics,
   * indexers), and also for typed-array names and IArguments, which are matched only by their type
   * text.
   */
  public static boolean isIterableCollectionType(@NotNull JSType type) {
    if (isIndexableType(type)) return true;
    if (JSCommonTypeNames.TYPED_ARRAY_NAMES.contains(type.getTypeText())) return true;
    if ("IArguments".equals(type.getTypeText())) return true;
    return false;
  }

  public static boolean isIndexableType(@NotNull JSType type) {
    return getIndexableComponentType(type) != null;
  }

  /**
   * Recognizes two-argument generics over a named Array, Object, Map or WeakMap by simple text,
   * e.g. Map<string, number> or Object<string, Foo>; a one-argument Array<T> answers false.
   */
  public static boolean isMapType(@NotNull JSType type) {
    if (type instanceof JSGenericTypeImpl && ((JSGenericTypeImpl)type).getArguments().size() == 2) {
      JSType baseType = ((JSGenericTypeImpl)type).getType();
      if (baseType instanceof JSNamedType) {
        final String typeText = baseType.getTypeText(JSType.TypeTextFormat.SIMPLE);
        return "Array".equals(typeText) || "Object".equals(typeText) || "Map".equals(typeText) || "WeakMap".equals(typeText);
      }
    }
    return false;
  }

  /**
   * Decorations, typedefs and substitutions are stripped first, and generics are matched by their
   * base name, so Promise<number> yields the name Promise.
   */
  public static boolean isPromiseType(@Nullable JSType type) {
    type = getValuableType(type);
    return type != null && "Promise".equals(getQualifiedNameMatchingType(type, false));
  }

  /**
   * Builds Promise<jsType>; the Promise base and the resulting generic both take the source of an
   * explicitly declared Promise type tied to the argument's source element.
   */
  @NotNull
  public static JSType wrapInPromiseType(@NotNull JSType jsType) {
    final JSType promiseType = JSNamedType.createExplicitlyDeclaredType("Promise", jsType.getSource().getSourceElement());
    final JSGenericTypeImpl impl = new JSGenericTypeImpl(promiseType.getSource(), promiseType, jsType);
    return impl;
  }

  /**
   * Returns the first type argument of any generic without looking at the base, so Map<K, V>
   * yields K; non-generic input or an empty argument list gives null.
   */
  @Nullable
  public static JSType getPromiseComponentTypeOrNull(@NotNull JSType type) {
    if (type instanceof JSGenericTypeImpl) {
      List<JSType> arguments = ((JSGenericTypeImpl)type).getArguments();
      if (arguments.size() >= 1) return ContainerUtil.getFirstItem(arguments);
    }
    return null;
  }

  /**
   * Finds the element type read by indexing. An array gives its element type and a tuple goes
   * through its array form. The untyped Array primitive gives any, and a recognized collection
   * generic gives its last argument, searching supertypes. A record gives its numeric indexer's
   * member type, else its string indexer's. Null means the type is not indexable.
   */
  @Nullable
  public static JSType getIndexableComponentType(@NotNull JSType type) {
    if (type instanceof JSArrayTypeImpl) {
      return ((JSArrayTypeImpl)type).getType();
    }
    if (type instanceof JSTupleTypeImpl) {
      // Tuples are handled by converting to their array form and recursing once into the array
      // branch.
      return getIndexableComponentType(((JSTupleTypeImpl)type).toArrayType(true));
    }
    if (type instanceof JSPrimitiveArrayType) {
      return JSAnyType.get(type.getSource().getScope(), false);
    }
    else if (type instanceof JSGenericTypeImpl) {
      return getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)type,
                                                    JSTypeUtils::isSingleGenericComponentType,
                                                    true);
    }
    else if (type instanceof JSRecordType) {
      JSRecordType recordType = (JSRecordType)type;
      JSRecordType.IndexSignature indexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC);
      if (indexer == null) {
        // The numeric indexer wins when both exist; a record with only {[k: string]: V} still
        // yields V.
        indexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.STRING);
      }
      if (indexer != null) {
        return indexer.getMemberType();
      }
    }
    return null;
  }

  /**
   * Extracts the element argument of a generic whose named base passes acceptType, taking the last
   * argument, so Array<T> gives T and Object<K, V> gives V. If the base fails the test and
   * traversal is allowed, the base is resolved to a class. Its hierarchy is then walked, each
   * ancestor rebuilt as a generic over its own parameters with the walk's substitution applied,
   * until one passes. Non-named bases, empty argument lists and unresolvable classes give null.
   */
  @Nullable
  public static JSType getSingleGenericArgTypeFromGenericType(
    @NotNull JSGenericTypeImpl genericType,
    @NotNull Predicate<JSType> acceptType,
    boolean traverseClassHierarchy
  ) {
    final JSType baseType = genericType.getType();
    if (baseType instanceof JSNamedType) {
      final List<JSType> genericArguments = genericType.getArguments();
      if (genericArguments.isEmpty()) return null;
      if (acceptType.test(baseType)) {
        // Taking the last argument means a key/value form such as Object<string, V> yields V
        // rather than the key type.
        return genericArguments.get(genericArguments.size() - 1);
      }
      if (!traverseClassHierarchy ||
          !(baseType instanceof JSResolvableType)) {
        return null;
      }
      final JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType)baseType).resolveType();
      if (resolvedTypeInfo == null) {
        return null;
      }
      JSClass sourceElement = resolvedTypeInfo.getDeclarationOfType(JSClass.class);
      if (sourceElement == null) return null;

      Ref<JSType> indexerType = new Ref<>(null);
      // The processor returns false to end the walk as soon as an element type is found and true
      // to move on to the next ancestor; non-generic ancestors are skipped.
      JSClassUtils.processClassesInHierarchy(
        sourceElement,
        true,
        (klass, subst, fromImplements) -> {
          if (!(klass instanceof TypeScriptTypeParameterListOwner)) return true;

          TypeScriptTypeParameterList list = ((TypeScriptTypeParameterListOwner)klass).getTypeParameterList();
          if (list == null) return true;
          // The starting class uses the real arguments of genericType; ancestors use their
          // declared parameters, which the substitution supplied for that ancestor can then
          // rewrite.
          List<JSType> generics = klass == sourceElement
                                  ? genericArguments
                                  : TypeScriptGenericTypesEvaluator.buildGenericParameters(list.getTypeParameters());
          if (generics.size() == 0) return true;
          String qualifiedName = klass.getQualifiedName();
          if (qualifiedName == null) return true;
          JSType type = JSNamedType.createType(qualifiedName, JSTypeSourceFactory.createTypeSource(klass, true), JSTypeContext.INSTANCE);
          type = new JSGenericTypeImpl(JSTypeSourceFactory.createTypeSource(sourceElement, true), type, generics);
          if (!subst.isEmpty()) {
            type = applyGenericArguments(type, subst);
          }
          // This nested call passes false, so each ancestor is only tested directly and never
          // starts a second hierarchy walk.
          JSType idx = getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)type, acceptType, false);
          if (idx != null) {
            // The found type may still be expressed in the start class's parameters, so it is
            // rewritten with the original generic arguments before being stored.
            idx = TypeScriptGenericTypesEvaluator.processClassWithGenericArguments(
              sourceElement, genericArguments, sourceElement, idx);
            indexerType.set(idx);
            return false;
          }
          return true;
        });

      if (!indexerType.isNull()) return indexerType.get();
    }
    return null;
  }

  /**
   * Predicate used by getIndexableComponentType to name bases whose last type argument is the
   * element type. Matching is on simple type text, so any type with one of these names qualifies.
   */
  private static boolean isSingleGenericComponentType(@NotNull JSType baseType) {
    String s = baseType.getTypeText(JSType.TypeTextFormat.SIMPLE);
    return s.equals("Vector") ||
           s.equals("Array") ||
           s.equals("Object") ||
           s.equals("ReadonlyArray") ||
           s.equals("ArrayLike") ||
           s.equals("Iterable") ||
           s.equals("Iterator") ||
           s.equals("IterableIterator") ||
           s.equals("Set") ||
           s.equals("WeakSet");
  }

  /**
   * Default form with both allow flags set to true.
   */
  @Nullable
  public static JSType getIterableComponentType(@NotNull JSType type) {
    return getIterableComponentType(type, true, true);
  }

  /**
   * Expands and optimizes the type first, then tries the indexable element type. Only if that
   * fails does it look up a [Symbol.iterator] member on the record view and take T from its
   * Iterator<T> return type. Null means neither route found an element type.
   */
  @Nullable
  public static JSType getIterableComponentType(@NotNull JSType type, final boolean allowAsyncIterable, boolean allowNonAsyncIterable) {
    final JSType realType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    JSType componentType = getIndexableComponentType(realType);
    if (componentType == null) {
      JSRecordType recordType = realType.asRecordType();
      // The record fallback covers types that only implement the iterator protocol, e.g. a class
      // with [Symbol.iterator](): Iterator<string> yields string.
      JSRecordType.PropertySignature propertySignature = recordType.findPropertySignature("[Symbol.iterator]");
      if (propertySignature != null) {
        final JSType genericType = getIteratorComponentType(propertySignature.getMemberName(), propertySignature.getType());
        if (genericType != null) {
          return genericType;
        }
      }
    }
    return componentType;
  }

  /**
   * Accepts either the method's function type, whose return type is used, or a bare type. Only a
   * generic whose base simple text is exactly Iterator qualifies, and its first argument is
   * returned; any other shape or member name gives null.
   */
  @Nullable
  private static JSType getIteratorComponentType(final String name, final JSType iteratorType) {
    if (!"[Symbol.iterator]".equals(name)) {
      return null;
    }
    JSType type = iteratorType;
    if (type instanceof JSFunctionTypeImpl) {
      type = ((JSFunctionTypeImpl)type).getReturnType();
    }
    if (type instanceof JSGenericTypeImpl) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      if ("Iterator".equals(genericType.getType().getTypeText(JSType.TypeTextFormat.SIMPLE))) {
        return ContainerUtil.getFirstItem(genericType.getArguments());
      }
    }
    return null;
  }

  /**
   * Checks whether a value of rOpType fits lOpType with no implicit conversion. Number accepts
   * int, uint and Number; int and uint accept only int or uint; Object accepts everything. Special
   * named types, undefined, null and void require equivalence, and a composite left side succeeds
   * if any part does. For other left sides, any concrete right side passes, but null, any, Object,
   * undefined, null-type and void right sides fail.
   */
  public static boolean typeCanBeAssignedWithoutCoercion(@NotNull JSType lOpType, @Nullable JSType rOpType) {
    // E.g. Number := int is true, while int := Number is false because a Number may carry a
    // fraction.
    if (lOpType instanceof JSNumberType) {
      return rOpType instanceof JSIntType || rOpType instanceof JSNumberType || rOpType instanceof JSUintType;
    }
    if (lOpType instanceof JSIntType || lOpType instanceof JSUintType) {
      return rOpType instanceof JSIntType || rOpType instanceof JSUintType;
    }
    if (lOpType instanceof JSObjectType) {
      // any type
      return true;
    }
    if (lOpType instanceof JSSpecialNamedTypeImpl || lOpType instanceof JSUndefinedType || lOpType instanceof JSNullType || lOpType instanceof JSVoidType) {
      return lOpType.isEquivalentTo(rOpType, null);
    }
    if (lOpType instanceof JSCompositeTypeImpl) {
      boolean anyTypeCanBeAssignedWithoutCoercion = false;
      for (JSType lOpTypePart : ((JSCompositeTypeImpl)lOpType).getTypes()) {
        // |= evaluates every part even after a match; the result is the OR over all parts.
        anyTypeCanBeAssignedWithoutCoercion |= typeCanBeAssignedWithoutCoercion(lOpTypePart, rOpType);
      }
      return anyTypeCanBeAssignedWithoutCoercion;
    }
    if (rOpType == null ||
        rOpType instanceof JSAnyType ||
        rOpType instanceof JSObjectType ||
        rOpType instanceof JSUndefinedType ||
        rOpType instanceof JSNullType ||
        rOpType instanceof JSVoidType) return false;
    return true;
  }

  /**
   * Parses the string as a type with the empty TypeScript source and maps it to its matching name,
   * so Array<string> or string[] becomes Array. Unparsable text, or a type with no matching name,
   * returns the input string unchanged.
   */
  @NotNull
  public static String getTypeMatchingNamespace(@NotNull final String type) {
    JSType jsType = createType(type, JSTypeSource.EMPTY_TS);
    if (jsType == null) {
      return type;
    }
    String qName = getQualifiedNameMatchingType(jsType, false);
    String s = qName != null ? qName : type;
    return s;
  }


  /**
   * Maps a type to the name whose members apply to it. string maps to String, number to Number,
   * booleans and type predicates to Boolean. Arrays and tuples map to Array, functions to
   * Function, generics to their base's name and generic parameters to their constraint's name.
   * Named types give their text with every "prototype." segment removed. null, undefined,
   * unconstrained parameters and all other kinds give null.
   */
  @Nullable
  public static String getQualifiedNameMatchingType(@NotNull JSType type, boolean resolved) {
    type = unwrapDecorations(type);
    if (type instanceof JSGenericTypeImpl) {
      return getQualifiedNameMatchingType(((JSGenericTypeImpl)type).getType(), resolved);
    }
    else if (type instanceof JSArrayTypeImpl) {
      return "Array";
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
    else if (type instanceof JSBooleanType || type instanceof TypeScriptTypePredicateTypeImpl) {
      return "Boolean";
    }
    else if (type instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraintType == null) return null;
      return getQualifiedNameMatchingType(constraintType, resolved);
    }
    else if (type instanceof JSFunctionTypeImpl) {
      return "Function";
    }
    else if (type instanceof JSTupleTypeImpl) {
      return "Array";
    }
    else if (type instanceof JSNamedType) {
      String text = type.getTypeText(
        resolved ? JSType.TypeTextFormat.RESOLVED : JSType.TypeTextFormat.SIMPLE);
      // resolved picks the resolved text over the simple text; e.g. Foo.prototype.bar becomes
      // Foo.bar.
      return StringUtil.replace(text, "prototype.", "");
    }
    return null;
  }

  /**
   * Namespace counterpart of getQualifiedNameMatchingType. For a generic, the base's namespace is
   * wrapped with the substitutor that the generics evaluator finds for that class in the type's
   * hierarchy, so members of Foo<string> resolve with their parameters bound. When there is no
   * source element, no name, or an empty substitutor, the plain namespace is returned.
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
          JSTypeSubstitutor typeSubstitutor =
            JSGenericTypesEvaluator.findTypeArgumentsForClassInHierarchy(type, name, sourceElement);
          if (!typeSubstitutor.isEmpty()) {
            return new JSNamespaceWithGenerics(namespace, typeSubstitutor);
          }
        }
      }
      return namespace;
    }
    else if (type instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraintType == null) return null;
      return getNamespaceMatchingType(constraintType, forcedExplicitlyDeclared);
    }
    else if (type instanceof JSNamespace) {
      // forcedExplicitlyDeclared returns a strict copy of the namespace instead of the namespace
      // itself.
      return (JSNamespace)(forcedExplicitlyDeclared ? type.copyWithStrict(true) : type);
    }
    return null;
  }

  /**
   * Only string literal types are widened, to a plain instance-context string with the same
   * source, e.g. "a" becomes string; number and boolean literals and every other type are returned
   * as they are.
   */
  @NotNull
  public static JSType getNonValueType(@NotNull JSType type) {
    if (type instanceof JSStringLiteralTypeImpl) {
      JSStringType type1 = new JSStringType(true, type.getSource(), JSTypeContext.INSTANCE);
      return type1;
    }
    return type;
  }

  /**
   * String literal types are shown by a primitive name rather than the literal: lowercase string
   * for non-ECMA sources when not resolved, String otherwise. Every other type uses its resolved
   * or plain type text.
   */
  @Nullable
  public static String getPresentableType(@Nullable JSType type, boolean resolved) {
    if (type == null) return null;
    if (type instanceof JSStringLiteralTypeImpl) {
      return !((JSStringLiteralTypeImpl)type).isEcma() && !resolved ? "string" : "String";
    }

    return resolved ? type.getResolvedTypeText() : type.getTypeText();
  }

  /**
   * Call signatures only; constructor signatures are excluded.
   */
  public static boolean hasFunctionType(@NotNull JSType type) {
    return hasFunctionType(type, false);
  }

  /**
   * Same search with constructor signatures requested.
   */
  public static boolean hasConstructorType(@NotNull JSType type) {
    return hasFunctionType(type, true);
  }

  /**
   * True when the signature search yields at least one element; includeConstructorSignatures asks
   * for construct signatures where a type distinguishes them from call signatures.
   */
  public static boolean hasFunctionType(@NotNull JSType type, boolean includeConstructorSignatures) {
    return getFunctionType(type, false, includeConstructorSignatures, null).findAny().isPresent();
  }

  /**
   * Null-tolerant entry that starts the recursive search with typedefs unexpanded and no visited
   * set; a set is only created once recursion through unions or substitution begins.
   */
  @NotNull
  public static Stream<JSType> getFunctionType(@Nullable JSType type, boolean includeConstructorSignatures) {
    if (type == null) {
      Stream<JSType> stream = Stream.empty();
      return stream;
    }
    Stream<JSType> functionType = getFunctionType(type, false, includeConstructorSignatures, null);
    return functionType;
  }

  /**
   * Collects the function types a value of sourceType can be called or constructed with. After
   * reduction to the valuable type, a function, the Function primitive or an always-assignable
   * type is returned as is. Otherwise unions and intersections flatten their members and generic
   * parameters use their constraint. Named types expand typedefs, TypeScript interfaces and
   * substitutions; records yield matching signatures; generics map the base's signatures with the
   * arguments applied. visited holds resolved type ids to stop cycles.
   */
  @NotNull
  private static Stream<JSType> getFunctionType(@NotNull JSType sourceType,
                                                boolean typedefsExpanded,
                                                boolean includeConstructorSignatures,
                                                @Nullable Collection<Object> visited) {
    JSType type = sourceType;

    type = getValuableType(type);

    if (type instanceof JSFunctionTypeImpl ||
        type instanceof JSPrimitiveFunctionType ||
        JSTypeCastUtil.isAlwaysAssignableType(type)) {
      Stream<JSType> stream = Stream.of(type);
      return stream;
    }

    // Cycle guard: when reduction changed the type, both the original and the reduced ids must be
    // new, otherwise an empty stream is returned. With visited null, at the top level, the guard
    // is skipped.
    if (visited != null &&
        (type != sourceType && !visited.add(sourceType.getResolvedTypeId()) || !visited.add(type.getResolvedTypeId()))) {
      Stream<JSType> stream = Stream.empty();
      return stream;
    }

    // Array types contribute no signatures at all.
    if (type instanceof JSArrayType) {
      Stream<JSType> stream = Stream.empty();
      return stream;
    }

    if (type instanceof JSUnionOrIntersectionType) {
      // The copy is shared by all members of this union, so a type reached twice inside the union
      // is expanded once, while ids added here never flow back into the caller's set.
      Collection<Object> _visited = visited == null ? ContainerUtil.newHashSet() : ContainerUtil.newHashSet(visited);
      JSUnionOrIntersectionType compositeType = (JSUnionOrIntersectionType)type;
      Stream<JSType> resultStream = compositeType.getTypes().stream().filter(el -> el != null).flatMap(
        jsType -> getFunctionType(jsType, typedefsExpanded, includeConstructorSignatures, _visited));
      // Intersections and unions that are not strict TypeScript unions just concatenate their
      // members' signatures, lazily.
      if (compositeType instanceof JSIntersectionTypeImpl ||
          !JSTypeCastUtil.isStrictTypeScriptUnionType(compositeType)) {
        return resultStream;
      }

      // For a strict TypeScript union the members' signatures are collected. When more than one
      // was found and the union's source is strict, that list is discarded and the union's
      // substitute is searched instead, or nothing when substitution returns the same union.
      // Otherwise the collected list is returned.
      List<JSType> types = resultStream.collect(Collectors.toList());
      if (types.size() > 1 &&
          compositeType.getSource().isStrict()) {
        JSType substitute = compositeType.substitute();
        Stream<JSType> stream = substitute != compositeType ?
                                getFunctionType(substitute, typedefsExpanded, includeConstructorSignatures,
                                                visited == null ? ContainerUtil.newHashSet() : visited) :
                                Stream.empty();
        return stream;
      }
      Stream<JSType> stream = types.stream();
      return stream;
    }

    if (type instanceof JSTypeImpl) {
      final JSTypeImpl typeImpl = (JSTypeImpl)type;
      final JSTypeSource source = type.getSource();
      // A strict named type may be a typedef name. The expansion is searched with typedefsExpanded
      // true, so a typedef that expands to a name is not expanded a second time.
      if (!typedefsExpanded && source.isStrict()) {
        final JSType typedefType = JSTypeEvaluateManager.expandTypedefs(source.getScope(), type.getResolvedTypeText());
        if (typedefType != null) {
          Stream<JSType> functionType = getFunctionType(typedefType, true, includeConstructorSignatures, visited);
          return functionType;
        }
      }
      // A named type reported as inheriting Function is its own single signature.
      if (((JSTypeImpl)type).inheritsFunction()) {
        Stream<JSType> stream = Stream.of(type);
        return stream;
      }

      // In JavaScript sources a non-static type name may denote TypeScript interfaces; their call
      // or construct signatures become function types without type arguments, and the first
      // interface match ends the search.
      if (source.isJavaScript() && typeImpl.getTypeContext() != JSTypeContext.STATIC) {
        final Collection<TypeScriptInterface> context = getTypeScriptInterfaceInJavaScriptContext(type);
        if (context.size() > 0) {
          Stream<JSType> stream =
            context.stream()
                   .flatMap(anInterface -> TypeScriptPsiUtil.getCallSignatures(anInterface, includeConstructorSignatures).stream())
                   .map(function -> TypeScriptTypeParser.buildFunctionTypeWithoutTypeArguments(function.myFunctionItem));
          return stream;
        }
      }

      // The named type's substitute is searched next. An empty result falls through only when
      // constructors are requested, so the synthesized constructor below can still be offered; for
      // plain calls the (possibly empty) result is final.
      JSType substitute = type.substitute();
      if (substitute != type) {
        if (visited == null) visited = ContainerUtil.newTroveSet();
        final Stream<JSType> typeStream =
          getFunctionType(substitute, true, includeConstructorSignatures, visited);
        final List<JSType> types = typeStream.collect(Collectors.toList());
        if (!types.isEmpty() || !includeConstructorSignatures) {
          Stream<JSType> stream = types.stream();
          return stream;
        }
      }

      // E.g. new Foo on a name Foo with no other construct signature yields () => Foo with no
      // parameters and an instance-context return type built from the presentable text.
      if (includeConstructorSignatures) {
        // will use a type name as a constructor function
        Stream<JSType> stream = Stream.of(
          new JSFunctionTypeImpl(type.getSource(),
                                 ContainerUtil.emptyList(),
                                 JSNamedType.createType(type.getTypeText(JSType.TypeTextFormat.PRESENTABLE), type.getSource(), JSContext.INSTANCE)));
        return stream;
      }
    }
    else if (type instanceof JSRecordType) {
      // Record types keep only signatures whose hasNew matches the request, so { (x): R; new (): C
      // } yields the call signature for calls and the construct signature for new.
      Stream<JSType> stream = ((JSRecordType)type)
        .getCallSignatures()
        .stream()
        .filter((typeMember) -> typeMember.hasNew() == includeConstructorSignatures)
        .map(typeMember -> typeMember.getFunctionType());
      return stream;
    }
    else if (type instanceof JSGenericTypeImpl) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;

      // A generic first tries its own substitute; only when that yields nothing are the base
      // type's signatures taken and mapped with the generic's arguments.
      JSType substitute = genericType.substitute();
      if (substitute != genericType) {
        if (visited == null) visited = ContainerUtil.newTroveSet();
        final Stream<JSType> typeStream = getFunctionType(substitute, typedefsExpanded, includeConstructorSignatures, visited);
        final List<JSType> types = typeStream.collect(Collectors.toList());
        if (!types.isEmpty()) {
          Stream<JSType> stream = types.stream();
          return stream;
        }
      }

      final JSType innerType = genericType.getType();
      Stream<JSType> stream = getFunctionType(innerType, typedefsExpanded, includeConstructorSignatures, visited)
        .map((functionType) -> {
          // For strict non-TypeScript generics the arguments are bound by parameter name from the
          // generics index; a signature that changed is used directly.
          if (genericType.getSource().isStrict() &&
              !genericType.getSource().isTypeScript()) {
            JSType resultType = applyJSGenericsForType(genericType.getArguments(),
                                                       innerType, genericType.getScope(),
                                                       functionType);
            if (resultType != functionType) {
              return resultType;
            }
          }

          PsiElement sourceElement = functionType.getSource().getSourceElement();
          if (functionType instanceof JSFunctionTypeImpl) {
            // A TypeScript signature with its own type parameters has them bound positionally to
            // the generic's arguments, e.g. <T>(x: T) => T reached through Foo<string> becomes (x:
            // string) => string.
            if (sourceElement instanceof TypeScriptFunction) {
              final TypeScriptTypeParameter[] tsSignatureTypeParameters =
                TypeScriptPsiUtil.getTypeParametersForOwner(sourceElement);
              if (tsSignatureTypeParameters.length > 0) {
                JSTypeSubstitutor arguments = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(tsSignatureTypeParameters,
                                                                                                             genericType.getArguments());
                return applyGenericArguments(functionType, arguments);
              }
            }
            // Otherwise the parameters are kept and the construct or return type is wrapped in the
            // generic's arguments, e.g. the synthesized () => Foo reached through Foo<string>
            // becomes () => Foo<string>.
            JSType newType = getNewOrReturnType(functionType, true);
            return new JSFunctionTypeImpl(functionType.getSource(),
                                          ((JSFunctionTypeImpl)functionType).getParameters(), wrapWithGenerics(newType, genericType));
          }
          // Non-function results, such as always-assignable types, are re-wrapped in the generic
          // with the same arguments and outer arguments.
          return new JSGenericTypeImpl(genericType.getSource(), functionType, genericType.getArguments(), genericType.getOuterArguments());
        });
      return stream;
    }
    else if (type instanceof JSGenericParameterImpl) {
      JSGenericParameterImpl genericParameter = (JSGenericParameterImpl)type;
      JSType constraintType = genericParameter.getConstraintType();
      if (constraintType != null) {
        Stream<JSType> functionType = getFunctionType(constraintType, typedefsExpanded, includeConstructorSignatures, visited);
        return functionType;
      }
    }

    // Fallback for every other kind, and for branches above that found nothing: search the
    // substitute if it differs. visited stays null only when the substitute is a record, whose
    // branch returns its signatures without recursing.
    JSType substitute = type.substitute();
    if (substitute != type) {
      if (visited == null && !(substitute instanceof JSRecordType)) visited = ContainerUtil.newTroveSet();
      Stream<JSType> functionType = getFunctionType(substitute, typedefsExpanded, includeConstructorSignatures, visited);
      return functionType;
    }
    else {
      Stream<JSType> stream = Stream.empty();
      return stream;
    }
  }

  /**
   * Resolves the type's matching name from its source element through the dialect's import handler
   * and keeps only TypeScript interfaces among the resolved elements. A missing source element or
   * name gives an empty list without resolving.
   */
  @NotNull
  public static Collection<TypeScriptInterface> getTypeScriptInterfaceInJavaScriptContext(@NotNull JSType type) {
    final PsiElement sourceElement = type.getSource().getSourceElement();
    String qName = getQualifiedNameMatchingType(type, false);

    if (sourceElement != null && qName != null) {

      final JSTypeResolveResult result = JSDialectSpecificHandlersFactory
        .forElement(sourceElement)
        .getImportHandler()
        .resolveTypeName(qName, sourceElement);

      List<TypeScriptInterface> list = ContainerUtil.mapNotNull(
        result.getElements(),
        TypeScriptUtil.TYPESCRIPT_INTERFACE_FILTER
      );
      return list;
    }
    List<TypeScriptInterface> list = ContainerUtil.emptyList();
    return list;
  }

  /**
   * Finds any directly, inside composites through the collection overload, or in the evaluated
   * type of a typeof type; generics, arrays and records are not searched inside.
   */
  public static boolean hasAnyType(@NotNull JSType type) {
    if (type instanceof JSAnyType) return true;

    if (type instanceof JSCompositeTypeImpl) {
      return hasAnyType(((JSCompositeTypeImpl) type).getTypes());
    }
    else if (type instanceof JSTypeofTypeImpl) {
      return hasAnyType(((JSTypeofTypeImpl) type).evaluateType());
    }
    return false;
  }

  /**
   * True as soon as one element contains any; an empty collection gives false.
   */
  public static boolean hasAnyType(@NotNull Collection<JSType> types) {
    for (JSType type : types) {
      if (hasAnyType(type)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A plain function type answers directly with its return type. Any other callee goes through
   * overload selection with the call's method expression, its arguments and the type arguments
   * nested in the method expression's parent, and the first chosen overload supplies the result. A
   * missing method expression gives null.
   */
  @Nullable
  public static JSType tryGetReturnType(@NotNull JSType functionType, @NotNull JSApplyCallElement applyCallElement) {
    if (functionType instanceof JSFunctionTypeImpl) {
      return ((JSFunctionTypeImpl) functionType).getReturnType();
    }
    else {
      final JSExpression methodExpression = applyCallElement.getMethodExpression();
      if (methodExpression == null) {
        return null;
      }
      return getReturnType(functionType, methodExpression,
                           applyCallElement.getArguments(),
                           TypeScriptPsiUtil.getNestedTypeArguments(methodExpression.getParent()));
    }
  }

  /**
   * For an instance context the new expression is resolved like a call, and because its method
   * expression's parent is the new expression, construct types are preferred; no new expression
   * gives null.
   */
  @Nullable
  public static JSType tryGetReturnType(@NotNull JSType functionType,
                                        @NotNull JSApplyInstanceContextElement applyInstanceContextElement) {
    final JSNewExpression newExpression = applyInstanceContextElement.getNewExpression();
    if (newExpression == null) {
      return null;
    }
    return getReturnType(functionType, newExpression);
  }

  /**
   * Only TypeScript new expressions with a non-empty explicit type argument list answer true;
   * every other call expression answers false.
   */
  public static boolean hasTypeArguments(@NotNull JSCallExpression expression) {
    if (!(expression instanceof TypeScriptNewExpression)) {
      return false;
    }
    TypeScriptNewExpression newExpression = (TypeScriptNewExpression)expression;
    TypeScriptTypeArgumentList arguments = newExpression.getTypeArguments();
    return arguments != null && arguments.getTypeArguments().length > 0;
  }

  /**
   * Variant that takes the method, arguments and nested type arguments from the call expression
   * itself.
   */
  @Nullable
  private static JSType getReturnType(@NotNull JSType startFunction,
                                      @NotNull JSCallExpression callExpression) {
    final JSExpression methodExpression = callExpression.getMethodExpression();
    if (methodExpression == null) {
      return null;
    }
    return getReturnType(startFunction, methodExpression,
                         callExpression.getArguments(),
                         TypeScriptPsiUtil.getNestedTypeArguments(callExpression));
  }

  /**
   * Chooses overloads and unwraps the first to its construct type (for new expressions) or return
   * type; no candidate means null.
   */
  @Nullable
  private static JSType getReturnType(@NotNull JSType startFunction,
                                      @NotNull JSExpression methodExpression,
                                      @NotNull JSExpression[] arguments,
                                      @NotNull JSTypeDeclaration[] callArguments) {
    boolean includeConstructors = methodExpression.getParent() instanceof JSNewExpression;

    final List<JSType> overloadTypes =
      chooseOverloadFunctionTypes(startFunction, methodExpression, arguments, callArguments);

    final JSType overloadType = ContainerUtil.getFirstItem(overloadTypes);
    return overloadType == null ?  null: getNewOrReturnType(overloadType, includeConstructors);
  }

  /**
   * Entry for callers that already hold candidates. Generic inference is not applied to the
   * results, and constructors are considered only when the call itself is a new expression.
   */
  @NotNull
  public static List<JSType> chooseOverloadFunctionTypes(@NotNull List<JSType> candidates, @NotNull JSCallExpression callExpression) {
    JSTypeDeclaration[] generics = TypeScriptPsiUtil.getNestedTypeArguments(callExpression);
    boolean includeConstructors = callExpression instanceof JSNewExpression;
    List<JSType> list =
      chooseOverloadFunctionTypes(candidates, callExpression.getMethodExpression(), callExpression.getArguments(), generics, includeConstructors, false);
    return list;
  }

  /**
   * Gathers candidates from the callee type through getFunctionType, returning an empty list early
   * when there are none, and ranks them with generic inference enabled.
   */
  @NotNull
  public static List<JSType> chooseOverloadFunctionTypes(@NotNull JSType startFunction,
                                                         @NotNull JSExpression methodExpression,
                                                         @NotNull JSExpression[] arguments,
                                                         @NotNull JSTypeDeclaration[] callArguments) {
    boolean includeConstructors = methodExpression.getParent() instanceof JSNewExpression;
    final List<JSType> candidates = getFunctionType(startFunction, includeConstructors).collect(Collectors.toList());
    if (candidates.size() == 0) {
      List<JSType> list = ContainerUtil.emptyList();
      return list;
    }
    List<JSType> list = chooseOverloadFunctionTypes(candidates, methodExpression, arguments, callArguments, includeConstructors, true);
    return list;
  }

  /**
   * Ranks function-type candidates against the call's argument types and returns the best group.
   * For each candidate the argument types are mapped to contextual types for that overload,
   * TypeScript type parameters are optionally inferred from the call, and checkOverload grades the
   * signature. An ASSIGNABLE_EXACT grade returns that single candidate at once; otherwise the
   * best-graded candidates seen are returned, and no function candidates gives an empty list.
   */
  @NotNull
  public static List<JSType> chooseOverloadFunctionTypes(@NotNull List<JSType> candidates,
                                                         @NotNull JSExpression methodExpression,
                                                         @NotNull JSExpression[] arguments,
                                                         @NotNull JSTypeDeclaration[] callTypeArguments,
                                                         boolean includeConstructors, boolean applyGenerics) {
    List<JSType> argumentTypes = TypeScriptGenericTypesEvaluator.getArgumentTypesForSignatureChecking(arguments, true);

    List<JSType> resultCandidates = ContainerUtil.newSmartList();
    OverloadPriority candidatePriority = OverloadPriority.UNKNOWN;

    // The context comes from a per-expression cache and is shared by all candidates; the
    // call-environment flag is set on it before comparing and stays set afterwards.
    final ProcessingContext processingContext = JSTypeComparingCacheService.getProcessingContextWithCache(methodExpression);
    processingContext.put(JSTypeBaseImpl.CALL_ENV_KEY, true);
    for (JSType rawType : candidates) {
      if (!(rawType instanceof JSFunctionTypeImpl)) continue;
      JSFunctionTypeImpl type = (JSFunctionTypeImpl)rawType;
      final JSTypeSource source = type.getSource();
      final boolean typeScript = source.isTypeScript();
      final PsiElement sourceElement = source.getSourceElement();

      JSType result = type;
      final TypeScriptTypeParameter[] tsTypeParameters = TypeScriptPsiUtil.getTypeParametersForOwner(sourceElement);
      List<JSType> actualArguments = argumentTypes.stream()
        .map(
          el -> {
            return TypeScriptGenericTypesEvaluator.getExplicitTypeOrAnyIfTypeScript(
              methodExpression,
              TypeScriptSignatureChooser.mapContextualTypeForOverload(el, sourceElement));
          }
        )
        .collect(Collectors.toList());
      List<JSParameterTypeDecorator> decorators = getParameterTypeDecorators(actualArguments);
      // Inference changes only what is returned; checkOverload below grades the uninstantiated
      // signature.
      if (tsTypeParameters.length > 0 && applyGenerics) {
        result = TypeScriptGenericTypesEvaluator.applyTypeScriptGenericArguments(
          type,
          methodExpression,
          includeConstructors,
          callTypeArguments);
      }

      OverloadPriority priority = checkOverload(type, decorators, actualArguments, callTypeArguments, tsTypeParameters, processingContext, typeScript);
      if (priority == OverloadPriority.ASSIGNABLE_EXACT) {
        List<JSType> list = Collections.singletonList(result);
        return list;
      }
      // Equal grades accumulate, except ASSIGNABLE, which keeps only the first candidate that
      // reached it; a better grade replaces the list. E.g. grades NOT_ASSIGNABLE_PARAMETERS,
      // INCORRECT_PARAMETERS_LENGTH, NOT_ASSIGNABLE_PARAMETERS keep the first and third
      // candidates.
      if (candidatePriority == priority && priority != OverloadPriority.ASSIGNABLE) {
        resultCandidates.add(result);
      }
      else if (candidatePriority.ordinal() > priority.ordinal()) {
        resultCandidates.clear();
        resultCandidates.add(result);
        candidatePriority = priority;
      }
    }

    return resultCandidates;
  }

  /**
   * Grades one signature in order: argument count outside the min..max range, then more explicit
   * type arguments than type parameters, then parameter assignability. A failed assignability
   * check grades better when the argument count equals the parameter count exactly. E.g. f(a, b?)
   * called with one bad argument is NOT_ASSIGNABLE_PARAMETERS, since 1 differs from 2.
   */
  private static OverloadPriority checkOverload(@NotNull JSFunctionTypeImpl type,
                                                @NotNull List<JSParameterTypeDecorator> decorators,
                                                @NotNull List<JSType> actualArguments,
                                                @NotNull JSTypeDeclaration[] callTypeArguments,
                                                TypeScriptTypeParameter[] tsTypeParameters,
                                                @NotNull ProcessingContext processingContext, boolean typeScript) {
    int argumentsLength = actualArguments.size();

    List<JSParameterTypeDecorator> parameters = type.getParameters();
    int min = TypeScriptSignatureChooser.getMinArgumentCount(parameters);
    int max = TypeScriptSignatureChooser.getMaxArgumentCount(parameters);
    if (min > argumentsLength || argumentsLength > max) return OverloadPriority.INCORRECT_PARAMETERS_LENGTH;

    if (callTypeArguments.length > tsTypeParameters.length) return OverloadPriority.INCORRECT_GENERICS_LENGTH;

    boolean result = areArgumentsAssignable(type.getParameters(), decorators, processingContext, false, false, typeScript);
    if (!result) {
      return argumentsLength == parameters.size() ? OverloadPriority.NOT_ASSIGNABLE_SAME_PARAMETERS_LENGTH : OverloadPriority.NOT_ASSIGNABLE_PARAMETERS;
    }
    // More type arguments than parameters was rejected above, so the ASSIGNABLE result below
    // covers only a non-empty list shorter than the parameter list, e.g. f<string>(...) against
    // <T, U>.
    if (callTypeArguments.length == 0 || tsTypeParameters.length == callTypeArguments.length) {
      return OverloadPriority.ASSIGNABLE_EXACT;
    }
    // explicit type arguments don't match the type parameter count
    return OverloadPriority.ASSIGNABLE;
  }

  /**
   * Looks up the declared generic parameter names of type's resolved text in the generics index
   * for scope, zips them positionally with the actual arguments and substitutes them into
   * resultType. A missing entry or a count mismatch leaves resultType unchanged; e.g. names [K, V]
   * with arguments [string, Foo] map K to string and V to Foo.
   */
  private static JSType applyJSGenericsForType(List<JSType> generics, JSType type, PsiFile scope, JSType resultType) {

    List<String> genericParameters = JSGenericsIndex.findGenericParameters(type.getResolvedTypeText(), scope);
    if (genericParameters != null &&
        genericParameters.size() == generics.size()) {
      Map<String, JSType> map = ContainerUtil.newHashMap(genericParameters, generics);
      resultType = JSTypeUtils.applyGenericArguments(resultType, map);
    }
    return resultType;
  }

  /**
   * Re-wraps type in the generic's arguments and outer arguments; a null on either side returns
   * type as it is.
   */
  @Nullable
  private static JSType wrapWithGenerics(@Nullable JSType type, @Nullable JSGenericTypeImpl genericType) {
    if (genericType != null && type != null) {
      return new JSGenericTypeImpl(genericType.getSource(), type, genericType.getArguments(), genericType.getOuterArguments());
    }
    return type;
  }

  /**
   * Unwraps one generic layer and requires a function type underneath, else null. It returns the
   * return type, or for constructors the construct type when present, re-wrapped with the
   * generic's arguments; e.g. Foo<string> over a signature returning Bar gives Bar<string>.
   */
  @Nullable
  public static JSType getNewOrReturnType(@Nullable JSType rawType, boolean includeConstructors) {
    JSFunctionTypeImpl functionType = null;
    JSGenericTypeImpl genericType = null;

    if (rawType instanceof JSGenericTypeImpl) {
      genericType = ((JSGenericTypeImpl)rawType);
      rawType = ((JSGenericTypeImpl)rawType).getType();
    }

    if (rawType instanceof JSFunctionTypeImpl) {
      functionType = (JSFunctionTypeImpl)rawType;
    }
    if (functionType == null) {
      return null;
    }

    if (!includeConstructors) return wrapWithGenerics(functionType.getReturnType(), genericType);

    JSType type = functionType.getNewType();
    return wrapWithGenerics(type == null ? functionType.getReturnType() : type, genericType);
  }

  /**
   * Default reduction: typedefs not yet expanded and indexed access types expanded.
   */
  @Nullable
  @Contract(value = "!null -> !null")
  public static JSType getValuableType(@Nullable JSType type) {
    return getValuableType(type, false, true);
  }

  /**
   * Same reduction with the caller choosing whether indexed access types are substituted.
   */
  @Nullable
  @Contract(value = "!null, _ -> !null")
  public static JSType getValuableType(@Nullable JSType type, boolean expandIndexers) {
    return getValuableType(type, false, expandIndexers);
  }

  /**
   * Reduces a type to the form that carries its meaning. Decorations are unwrapped, and a named
   * type from a strict JavaScript source is replaced by its typedef expansion, once. Other
   * evaluable types are replaced by their substitute, or by their complete substitution when only
   * partly substituted, repeating until nothing changes. Indexed access types stay as they are
   * when expandIndexers is false.
   */
  @Nullable
  @Contract(value = "!null, _, _ -> !null")
  private static JSType getValuableType(@Nullable JSType type, boolean typedefExpanded, boolean expandIndexers) {
    if (type == null) return null;

    // The source is read before unwrapping, so the strict and JS checks use the decorated type's
    // source, not the inner type's.
    final JSTypeSource source = type.getSource();

    type = unwrapDecorations(type);

    if (type instanceof JSTypeImpl && !typedefExpanded) {
      if (source.isStrict()) {
        if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
          JSType typedefValue = JSTypeEvaluateManager.expandTypedefs(source.getScope(), type.getTypeText());
          if (typedefValue != null) {
            // typedefExpanded true stops a second typedef expansion, so a typedef whose body is a
            // name cannot keep expanding.
            return getValuableType(typedefValue, true, expandIndexers);
          }
        }
      }
    }
    else if (type instanceof JSEvaluableType && (expandIndexers || !(type instanceof TypeScriptIndexedAccessJSTypeImpl)) ) {
      JSType substitute = type instanceof JSTypeWithIncompleteSubstitution
                          ? ((JSTypeWithIncompleteSubstitution)type).substituteCompletely()
                          : type.substitute();

      // Recursion ends when substitution returns the same instance; identity, not equality, is
      // compared.
      if (substitute != type) {
        return getValuableType(substitute, typedefExpanded, expandIndexers);
      }
    }

    return type;
  }

  /**
   * Peels any number of nested decorator layers down to the first undecorated type; null stays
   * null.
   */
  @Nullable
  @Contract(value = "!null -> !null")
  public static JSType unwrapDecorations(@Nullable JSType type) {
    if (type instanceof JSDecoratedTypeImpl) {
      return unwrapDecorations(((JSDecoratedTypeImpl)type).getType());
    }

    return type;
  }


  /**
   * Marks the caller's context as a call environment, then checks whether the function type
   * accepts the argument types; the flag remains set on the context after return.
   */
  public static boolean canBeCalledWithArguments(@Nullable final JSType functionType,
                                                 final List<JSType> arguments,
                                                 final boolean inNewExpression,
                                                 @NotNull final ProcessingContext context) {
    context.put(JSTypeBaseImpl.CALL_ENV_KEY, true);
    return canBeCalledWithArguments(functionType, arguments, inNewExpression, context, null);
  }

  /**
   * Lenient check. Unknown callees (null, any, the Function primitive, TypeScript null) and
   * revisited types answer true. Function types compare parameters positionally with the
   * arguments; composites need one accepting part; records try call or construct signatures
   * matching inNewExpression. Anything not yet accepted falls back to its substitute, and finally
   * false.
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
    else if (visited != null && !checkTypeForVisited(functionType, visited)) {
      // A revisited type answers true, so a cycle through substitution ends the search by
      // accepting the call.
      return true;
    }
    else if (functionType instanceof JSFunctionTypeImpl) {
      final boolean typescript = functionType.isTypeScript();
      return areArgumentsAssignable(((JSFunctionTypeImpl)functionType).getParameters(),
                                    getParameterTypeDecorators(arguments),
                                    processingContext,
                                    false, false, typescript
      );
    }
    else if (functionType instanceof JSCompositeTypeImpl) {
      if (visited == null) visited = ContainerUtil.newHashSet();
      for (JSType type : ((JSCompositeTypeImpl)functionType).getTypes()) {
        if (canBeCalledWithArguments(type, arguments, inNewExpression, processingContext, visited)) {
          return true;
        }
      }
    }
    else if (functionType instanceof JSRecordType) {
      for (JSRecordType.CallSignature typeMember : ((JSRecordType)functionType).getCallSignatures()) {
        if (typeMember.hasNew() != inNewExpression) continue;
        if (canBeCalledWithArguments(typeMember.getFunctionType(), arguments, inNewExpression, processingContext, visited)) {
          return true;
        }
      }
    }

    // Reached also when a composite or record found no accepting signature: the substituted form
    // gets a further try, sharing visited so the same id is not retried.
    JSType substitute = functionType.substitute();
    if (substitute != functionType) {
      if (visited == null) visited = ContainerUtil.newHashSet();
      return canBeCalledWithArguments(substitute, arguments, inNewExpression, processingContext, visited);
    }

    return false;
  }

  /**
   * Adds the id and reports whether it was new, so it answers true once per id and false
   * afterwards.
   */
  private static boolean checkTypeForVisited(@NotNull JSType type, @NotNull Collection<JSResolvedTypeId> visited) {
    return visited.add(type.getResolvedTypeId());
  }

  /**
   * Reduces to the valuable type and, for TypeScript sources, substitutes one more time.
   */
  @Deprecated
  @Contract(value = "!null -> !null")
  public static JSType resolveType(@Nullable JSType type) {
    type = getValuableType(type);
    if (type != null && type.getSource().getLanguage() == JSTypeSource.SourceLanguage.TS) {
      return type.substitute();
    }

    return type;
  }

  /**
   * Walks parameters and arguments in step. A rest element keeps supplying its type after its own
   * list runs out, and an optional or rest element makes every remaining counterpart optional.
   * Each pair needs the argument assignable to the parameter; for function assignment outside
   * JSDoc the reverse direction also suffices. For TypeScript calls the argument count is checked
   * against the parameter range first.
   */
  public static boolean areArgumentsAssignable(
    @NotNull List<JSParameterTypeDecorator> parameters,
    @Nullable List<JSParameterTypeDecorator> arguments,
    @Nullable ProcessingContext processingContext, boolean functionAssignment, boolean jsDocFunctionAssignment, boolean typescript
  ) {
    // A null argument list matches only a signature with no parameters.
    if (arguments == null) {
      return parameters.isEmpty();
    }

    if (typescript && !functionAssignment) {
      int min = TypeScriptSignatureChooser.getMinArgumentCount(parameters);
      int max = TypeScriptSignatureChooser.getMaxArgumentCount(parameters);

      int argumentSize = arguments.size();
      // Counts outside the signature's range reject before any type is compared.
      if (min > argumentSize || argumentSize > max) {
        return false;
      }
    }

    Iterator<JSParameterTypeDecorator> paramIterator = parameters.iterator();
    Iterator<JSParameterTypeDecorator> argIterator = arguments.iterator();

    Ref<JSType> paramRestType = null;
    Ref<JSType> argRestType = null;
    boolean remainingArgumentsAreOptional = false;
    boolean remainingParametersAreOptional = false;
    // The loop ends only through a return: both sides exhausted, one side exhausted with nothing
    // to repeat, or a pair that is not assignable.
    do {
      JSType parameter;
      JSType argument;

      // Both sides exhausted normally means success. JavaScript function assignment rejects it
      // when the source had optional arguments, or JSDoc rest arguments, while the target had no
      // optional or rest parameters.
      if (!paramIterator.hasNext() && !argIterator.hasNext()) {
        if (!typescript &&
            functionAssignment &&
            !remainingParametersAreOptional &&
            paramRestType == null &&
            // optional or rest arguments in the source type while the target has none
            (remainingArgumentsAreOptional || (jsDocFunctionAssignment && argRestType != null))) {
          return false;
        }
        return true; // all arguments assignable
      }

      JSParameterTypeDecorator parameterTypeDecorator = null;
      boolean hasParameter = true;
      if (paramIterator.hasNext()) {
        parameterTypeDecorator = paramIterator.next();
        parameter = parameterTypeDecorator.getType();
      }
      else if (paramRestType != null) {
        // After the parameters run out, a seen rest parameter keeps matching, e.g. (a, ...r)
        // against three arguments compares the second and third with r's type.
        parameter = paramRestType.get();
      } else {
        parameter = null;
        hasParameter = false;
      }

      // a rest parameter matches all remaining arguments
      if (parameterTypeDecorator != null && parameterTypeDecorator.isRest()) {
        paramRestType = Ref.create(parameter);
        remainingParametersAreOptional = true;
      }
      if (parameterTypeDecorator != null && parameterTypeDecorator.isOptional()) {
        remainingParametersAreOptional = true;
      }

      JSParameterTypeDecorator argumentTypeDecorator = null;
      boolean hasArgument = true;
      if (argIterator.hasNext()) {
        argumentTypeDecorator = argIterator.next();
        argument = argumentTypeDecorator.getType();
      }
      else if (argRestType != null) {
        argument = argRestType.get();
      } else {
        hasArgument = false;
        argument = null;
      }

      // a rest argument matches all remaining parameters
      if (argumentTypeDecorator != null && argumentTypeDecorator.isRest()) {
        argRestType = Ref.create(argument);
        remainingArgumentsAreOptional = true;
      }
      if (argumentTypeDecorator != null && argumentTypeDecorator.isOptional()) {
        remainingArgumentsAreOptional = true;
      }

      // E.g. a TypeScript call of (a) with two arguments is rejected by the count check above;
      // here extra arguments are accepted only in JavaScript function assignment or after an
      // optional or rest argument.
      if (!hasParameter) {
        // js or arguments with optional or rest
        return !typescript && functionAssignment || remainingArgumentsAreOptional;
      }

      // A parameter with no argument left passes once parameters have turned optional, or in
      // TypeScript function assignment.
      if (!hasArgument) {
        return remainingParametersAreOptional || (functionAssignment && typescript);
      }

      // isAssignableType treats a null parameter type as accepting anything. The reverse check
      // makes non-JSDoc function assignment bivariant in parameter types.
      if (!(isAssignableType(parameter, argument, processingContext) ||
            functionAssignment && !jsDocFunctionAssignment && isAssignableType(argument, parameter, processingContext))) {
        return false;
      }
    } while (true);
  }

  /**
   * True when the dotted names are equal, or one is a prefix of the other ending at a dot
   * boundary. a.b and a.b.c relate, a.b and a.bc do not, and a.b and a.c do not since a character
   * differs within the common length.
   */
  public static boolean haveAncestorChildRelation(@NotNull String qname1, @NotNull String qname2) {
    int i;
    for (i = 0; i < qname1.length() && i < qname2.length(); ++i) {
      if (qname1.charAt(i) != qname2.charAt(i)) return false;
    }

    return (qname1.length() == qname2.length()) ||
           (i < qname1.length() && qname1.charAt(i) == '.') ||
           (i < qname2.length() && qname2.charAt(i) == '.');
  }

  /**
   * Defaults skipSelf to false.
   */
  public static JSType applyGenericArguments(@Nullable final JSType sourceType, @Nullable final Map<String, JSType> typeArguments,
                                             final boolean call, @Nullable final JSGenericTypesEvaluator.GenericErrorReporter report) {
    return applyGenericArguments(sourceType, typeArguments, call, report, false);
  }

  /**
   * Rewrites sourceType by replacing each named type or generic parameter whose text is a key of
   * typeArguments with its mapped type, throughout the hierarchy. Generic arguments and parameter
   * constraints are mapped first. When a reporter is given, an argument that violates its
   * constraint is reported and the constraint is used instead. Null inputs or an empty map return
   * sourceType unchanged; e.g. {T to string} turns Array<T> into Array<string>.
   */
  public static JSType applyGenericArguments(@Nullable final JSType sourceType, @Nullable final Map<String, JSType> typeArguments,
                                             final boolean call, @Nullable final JSGenericTypesEvaluator.GenericErrorReporter report, final boolean skipSelf) {
    if (sourceType == null || typeArguments == null || typeArguments.isEmpty()) {
      return sourceType;
    }
    return sourceType.transformTypeHierarchy(new JSRecursiveExpandTransformer(true) {
        @Override
        @NotNull
        protected JSType processExpanded(@NotNull JSType type) {
          if (type instanceof JSGenericTypeImpl) {
            List<JSType> initialArguments = ((JSGenericTypeImpl)type).getArguments();
            // The arguments are rewritten explicitly, and the generic is rebuilt with its original
            // source, base type and outer arguments.
            List<JSType> processedArguments = applyCompositeMappingForArguments(type, initialArguments);
            type = new JSGenericTypeImpl(type.getSource(),
                                         ((JSGenericTypeImpl)type).getType(),
                                         processedArguments,
                                         ((JSGenericTypeImpl)type).getOuterArguments());
          }
          if (type instanceof JSGenericParameterImpl) {
            JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
            // A constraint such as T extends Array<U> has U replaced too; a new parameter is built
            // only when the constraint instance changed.
            JSType newConstraintType = constraintType != null ? JSTypeUtils.applyCompositeMapping(constraintType, this) : null;

            if (constraintType != newConstraintType) {
              type = new JSGenericParameterImpl(((JSGenericParameterImpl)type).getName(),
                                                type.getSource(),
                                                newConstraintType,
                                                ((JSGenericParameterImpl)type).isCallEnvironment());
            }
          }

          if (type instanceof JSTypeImpl || type instanceof JSGenericParameterImpl) {
            if (call) {
              // In call mode, generic parameter types are marked as call-environment types before
              // the lookup.
              type = TypeScriptUtil.setCallEnvironmentIfGenericParameterType(type);
            }

            // Lookup is by type text, so a named type T and a generic parameter T both match key
            // T; a mapped typeof type is evaluated before use.
            JSType jsType = typeArguments.get(type.getTypeText());
            if (jsType instanceof JSTypeofTypeImpl) {
              jsType = ((JSTypeofTypeImpl)jsType).evaluateType();
            }
            if (jsType != null) {
              // skipSelf returns the matched node unreplaced, although its arguments and
              // constraint were already processed above.
              if (skipSelf) return type;
              if (type instanceof JSGenericParameterImpl) {
                final JSType constraintType =
                  JSTypeUtils.applyCompositeMapping(((JSGenericParameterImpl)type).getConstraintType(), this);
                if (report != null && constraintType != null && !constraintType.isDirectlyAssignableType(jsType, null)) {
                  final PsiElement sourceElement = type.getSource().getSourceElement();
                  final TypeScriptPropertySignature propertySignature = (TypeScriptPropertySignature)PsiTreeUtil
                    .getContextOfType(sourceElement, new Class[]{TypeScriptPropertySignature.class});

                  if (propertySignature == null || !propertySignature.isOptional()) {
                    report.error("typescript.validation.cannot.find.best.common.type");
                  }
                  // A violated constraint replaces the argument, e.g. T extends number mapped to
                  // string yields number. The error is skipped inside an optional property
                  // signature, but the constraint is still returned.
                  return constraintType;
                }
              }
              // The mapped type is transformed again with this transformer, so a value mentioning
              // other keys is rewritten as well, e.g. {T to U[], U to string} turns T into
              // string[].
              final JSType type1 = JSTypeUtils.applyCompositeMapping(jsType, this);
              return type1;
            }
            if (type instanceof JSResolvableType) {
              JSResolvedTypeInfo resolvedType = ((JSResolvableType)type).resolveType();
              if (resolvedType != null && resolvedType.isLocal()) {
                // A type resolved as local that is not a key gets the whole map attached as its
                // generic arguments.
                JSGenericTypeImpl impl = new JSGenericTypeImpl(type.getSource(), type, typeArguments);
                return impl;
              }
            }
          }
          else if (type instanceof JSGenericTypeImpl) {
            // For a generic over a local base that is not itself a key, the map is merged into the
            // outer arguments; a null result leaves the node unchanged.
            final JSType result = concatGenericsToJSGenericTypeIfNestedLocal((JSGenericTypeImpl)type, typeArguments);
            if (result != null) {
              return result;
            }
          }
          return type;
        }

        // If any mapped value has the same resolved id as the generic being processed, its
        // arguments are left untouched. This stops a map like {T to Foo<T>} from rewriting Foo<T>
        // into Foo<Foo<T>>.
        @NotNull
        public List<JSType> applyCompositeMappingForArguments(@NotNull JSType type, @NotNull List<JSType> initialArguments) {
          List<JSType> processedArguments = ContainerUtil.newArrayListWithCapacity(initialArguments.size());
          boolean stop = false;
          final JSResolvedTypeId ownId = type.getResolvedTypeId();
          for (final JSType subst : typeArguments.values()) {
            if (subst != null && Objects.equals(ownId, subst.getResolvedTypeId())) {
              stop = true;
              break;
            }
          }

          for (final JSType arg : initialArguments) {
            processedArguments.add(stop ? arg : JSTypeUtils.applyCompositeMapping(arg, this));
          }

          return processedArguments;
        }
      });
  }

  /**
   * Runs applyCompositeMapping under RecursionManager keyed by the type's resolved id; a
   * re-entrant call for the same id gets null from the guard, and the original type is returned
   * instead.
   */
  @Nullable
  @Contract("null, _ -> null")
  private static JSType applyCompositeMappingNoRecurse(
    @Nullable JSType constraintType, @NotNull Function<JSType, JSType> map) {
    final JSType result = constraintType == null
                          ? null
                          : (JSType)RecursionManager.doPreventingRecursion(constraintType.getResolvedTypeId(), false, () -> {
                            return applyCompositeMapping(constraintType, map);
                          });
    return result == null ? constraintType : result;
  }

  /**
   * Returns null when the base is not resolvable, does not resolve as local, or is itself a key in
   * the map. Existing outer arguments are merged with the new map through ContainerUtil.union.
   */
  private static JSType concatGenericsToJSGenericTypeIfNestedLocal(JSGenericTypeImpl genericType,
                                                                   @NotNull Map<String, JSType> typeArguments) {
    final JSType innerType = genericType.getType();
    if (innerType instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)innerType).resolveType();
      if (resolvedType != null && resolvedType.isLocal()) {
        final JSType jsType = typeArguments.get(innerType.getTypeText());
        if (jsType == null) {
          Map<String, JSType> newOuterArguments = typeArguments;
          final Map<String, JSType> outerArguments = genericType.getOuterArguments();
          if (!outerArguments.isEmpty()) {
            newOuterArguments = ContainerUtil.union(newOuterArguments, outerArguments);
          }
          return new JSGenericTypeImpl(genericType.getSource(), innerType, genericType.getArguments(), newOuterArguments);
        }
      }
    }
    return null;
  }

  /**
   * Non-call variant that reports constraint violations through report.
   */
  public static JSType applyGenericArguments(@NotNull final JSType sourceType, @Nullable final Map<String, JSType> typeArguments,
                                             @Nullable final JSGenericTypesEvaluator.GenericErrorReporter report) {
    return applyGenericArguments(sourceType, typeArguments, false, report);
  }

  /**
   * Plain substitution with no reporter and no call marking, e.g. {T to number} turns (x: T) => T
   * into (x: number) => number.
   */
  @Nullable
  @Contract(value = "!null, _ -> !null")
  public static JSType applyGenericArguments(@Nullable final JSType sourceType, @Nullable final Map<String, JSType> typeArguments) {
    return applyGenericArguments(sourceType, typeArguments, false, null);
  }

  /**
   * Plain substitution where skipSelf keeps matched nodes themselves unreplaced.
   */
  @Nullable
  @Contract(value = "!null, _, _ -> !null")
  public static JSType applyGenericArguments(@Nullable final JSType sourceType, @Nullable final Map<String, JSType> typeArguments, final boolean skipSelf) {
    return applyGenericArguments(sourceType, typeArguments, false, null, skipSelf);
  }

  /**
   * Turns every named type whose text is in genericParameters into a generic parameter with that
   * name and source, anywhere in the hierarchy. E.g. with {T}, Array<T> gets a generic parameter
   * T; null or an empty set returns the input.
   */
  @Contract(value = "!null, _ -> !null")
  @Nullable
  public static JSType addGenericParameters(@Nullable JSType sourceType, @NotNull Set<String> genericParameters) {
    if (sourceType == null || genericParameters.isEmpty()) {
      return sourceType;
    }
    return applyCompositeMapping(sourceType, t -> {
      if (t instanceof JSTypeImpl && genericParameters.contains(t.getTypeText())) {
        return new JSGenericParameterImpl(t.getTypeText(), t.getSource());
      }
      return t;
    });
  }


  /**
   * Applies f to the whole hierarchy through transformTypeHierarchy; null stays null.
   */
  @Nullable
  @Contract(value = "!null, _ -> !null")
  public static JSType applyCompositeMapping(@Nullable final JSType type, @NotNull final Function<JSType, JSType> f) {
    return transformTypeHierarchySafe(type, f);
  }

  /**
   * True when a generic parameter occurs anywhere in the type, typeof types not evaluated.
   */
  public static boolean hasGenericParameter(@Nullable JSType type) {
    return hasTypes(type, JSGenericParameterImpl.class);
  }

  public static boolean hasTypes(@Nullable JSType type, @NotNull final Class<?>... typeClasses) {
    return hasTypes(type, false, typeClasses);
  }

  /**
   * The classes are tested with isInstance, so subclasses of a listed class also match.
   */
  public static boolean hasTypes(@Nullable JSType type, boolean expandTypeOfType, @NotNull final Class<?>... typeClasses) {
    return hasTypes(type, expandTypeOfType, t -> {
      for (Class<?> typeClass : typeClasses) {
        if (typeClass.isInstance(t)) return true;
      }
      return false;
    });
  }

  /**
   * Tests the root first, then visits children recursively. A hit skips only that node's children,
   * and sibling branches are still walked, so the result is true when any node matched. With
   * expandTypeOfType, a typeof node is replaced by its evaluated type instead of visiting its own
   * children.
   */
  public static boolean hasTypes(@Nullable JSType type, final boolean expandTypeOfType, @NotNull final Condition<JSType> condition) {
    if (type == null) return false;
    if (condition.value(type)) return true;

    final Ref<Boolean> result = Ref.create(Boolean.FALSE);
    type.acceptChildren(new JSRecursiveTypeVisitor(expandTypeOfType) {
      @Override
      public void visitJSType(@NotNull JSType typeToVisit) {
        // Lets a cancelled operation abort the walk at any node of a large type.
        ProgressManager.checkCanceled();
        if (condition.value(typeToVisit)) {
          result.set(Boolean.TRUE);
          return;
        }
        if (expandTypeOfType && typeToVisit instanceof JSTypeofTypeImpl) {
          ((JSTypeofTypeImpl)typeToVisit).evaluateType().accept(this);
        }
        else {
          super.visitJSType(typeToVisit);
        }
      }
    });
    return result.get();
  }

  /**
   * Searches for the polymorphic this type, evaluating typeof types on the way.
   */
  public static boolean hasThisGenericType(@Nullable JSType type) {
    return hasTypes(type, true, TypeScriptGenericThisTypeImpl.class);
  }

  /**
   * Returns the type itself when it already has exactly this source instance; otherwise sources
   * are replaced throughout.
   */
  @Deprecated
  @Contract(value = "!null, _ -> !null")
  public static JSType copyWithNewSourceRecursive(@Nullable JSType type, @NotNull JSTypeSource source) {
    if (type == null) return null;
    if (source == type.getSource()) return type;
    return JSTypeBaseImpl.replaceSourceRecursive(type, source);
  }

  /**
   * Sets the strict flag on every node whose flag differs. A node that copyWithStrict actually
   * replaced is transformed again with the same function so its own children get the flag;
   * unchanged nodes are returned as they are.
   */
  @Contract(value = "!null, _ -> !null")
  public static JSType copyWithStrictRecursive(@Nullable JSType type, final boolean strict) {
    if (type == null) return null;
    return type.transformTypeHierarchy(new Function<JSType, JSType>() {
      @Override
      public JSType fun(@Nullable JSType type) {
        if (type != null && type.getSource().isStrict() != strict) {
          JSType newType = JSTypeUtils.copyWithStrict(type, strict);
          if (newType != type) {
            return newType.transformTypeHierarchy(this);
          }
          return type;
        }
        return type;
      }
    });
  }

  /**
   * Null-tolerant single-node copy; children keep their flags.
   */
  @Contract(value = "!null, _ -> !null")
  public static JSType copyWithStrict(@Nullable JSType type, boolean strict) {
    if (type == null) return null;
    return type.copyWithStrict(strict);
  }

  /**
   * Returns only the parts of newOption that are new relative to types, not the merged list. A
   * non-strict composite contributes each of its parts, and anything else contributes itself;
   * parts whose simple text is already present are dropped. In non-TypeScript sources with more
   * than five known types, a new part becomes any instead, added only if no any was known; e.g.
   * six known JavaScript types plus a new Foo yields [any].
   */
  @NotNull
  public static List<JSType> addPossibleOption(@NotNull Collection<JSType> types, @NotNull JSType newOption) {
    boolean hasAnyType = false;
    int typesCount = 0;
    for (JSType addedType : types) {
      typesCount++;
      if (addedType instanceof JSAnyType) {
        hasAnyType = true;
      }
    }

    final JSTypeSource optionSource = newOption.getSource();

    final List<JSType> typesToAdd =
      newOption instanceof JSCompositeTypeImpl && !optionSource.isStrict() ?
      ((JSCompositeTypeImpl)newOption).getTypes() :
      Collections.singletonList(newOption);

    final List<JSType> result = new SmartList<>();

    // With nothing known, every part is returned with no deduplication and no count limit.
    if (types.isEmpty()) {
      result.addAll(typesToAdd);
      return result;
    }

    for (JSType typeToAdd : typesToAdd) {
      boolean alreadyPresent = false;
      String typeToAddText = typeToAdd.getTypeText(JSType.TypeTextFormat.SIMPLE);
      for (JSType addedType : types) {
        if (StringUtil.equals(typeToAddText, addedType.getTypeText(JSType.TypeTextFormat.SIMPLE))) {
          alreadyPresent = true;
          break;
        }
      }
      
      if (!alreadyPresent) {
        if (!newOption.isTypeScript() && typesCount > 5) {
          if (!hasAnyType) {
            result.add(JSAnyType.get(optionSource.getScope(), false));
            typesCount++;
          }
        }
        else {
          result.add(typeToAdd);
          ++typesCount;
        }
      }
    }
    return result;
  }

  /**
   * Adapter for a JSTypeProcessor: strict TypeScript unions and intersections are substituted, the
   * walk does not recurse, and intermediate types are reported; processor results never stop the
   * walk.
   */
  public static boolean processExpandedType(final JSTypeProcessor processor, final JSType type, @NotNull final JSEvaluateContext context, final PsiElement source) {
    return processExpandedType(t -> {
      processor.process(t, context, source);
      return true;
    }, type, true, false, false);
  }

  /**
   * Default walk: no union substitution, recursive, reporting only types that expand no further.
   */
  public static boolean processExpandedType(@NotNull Processor<JSType> processor, @Nullable JSType type) {
    return processExpandedType(processor, type, false, true, true);
  }

  /**
   * Starts with no visited set, so the root is never rejected as already seen.
   */
  public static boolean processExpandedType(@NotNull Processor<JSType> processor,
                                            @Nullable JSType type,
                                            boolean substituteUnionsAndIntersections,
                                            boolean recurse,
                                            boolean processOnlyFinalType) {
    return processExpandedType(processor, type, substituteUnionsAndIntersections, recurse, processOnlyFinalType, null);
  }

  /**
   * Lazily creates the cycle-guard set, seeding it with the current type's id so recursion cannot
   * come back to this type.
   */
  private static Set<JSResolvedTypeId> getOrCreateProcessingSet(@NotNull JSType type, @Nullable Set<JSResolvedTypeId> processedTypeIds) {
    if (processedTypeIds != null) return processedTypeIds;
    final Set<JSResolvedTypeId> set = ContainerUtil.newHashSet();
    set.add(type.getResolvedTypeId());
    return set;
  }

  /**
   * Walks a type through its expansions and calls processor on component types. Unions and
   * intersections are substituted (strict TypeScript with substitution on) or split into members.
   * Strict named types without a class are replaced by their typedef, decorated types by their
   * inner type, polymorphic this and incompletely substituted types by their substitute.
   * processOnlyFinalType reports only types that expand no further; otherwise each intermediate is
   * reported and the root is not.
   */
  public static boolean processExpandedType(@NotNull Processor<JSType> processor,
                                            @Nullable JSType type,
                                            boolean substituteUnionsAndIntersections,
                                            boolean recurse,
                                            boolean processOnlyFinalType,
                                            @Nullable Set<JSResolvedTypeId> processedTypeIds) {
    // A type already in the set returns false without calling processor.
    if (type != null && processedTypeIds != null && !processedTypeIds.add(type.getResolvedTypeId())) return false;

    if (type instanceof JSUnionOrIntersectionType) {
      final boolean isStrictTypeScript = JSTypeCastUtil.isStrictTypeScriptUnionType((JSUnionOrIntersectionType)type);
      // The substituted union is reported even when only final types are wanted, and is not walked
      // further.
      if (isStrictTypeScript && substituteUnionsAndIntersections) {
        JSType resolveUnionType = type.substitute();
        processor.process(resolveUnionType);
      }
      else {
        processedTypeIds = getOrCreateProcessingSet(type, processedTypeIds);

        for (JSType jsType : ((JSUnionOrIntersectionType)type).getTypes()) {
          // With recurse false and processOnlyFinalType true, members are never reported at all.
          if (!processOnlyFinalType) processor.process(jsType);

          if (recurse) {
            processExpandedType(processor, jsType, substituteUnionsAndIntersections, true, processOnlyFinalType,
                                processedTypeIds
            );
          }
        }
      }
      return false;
    }
    else if (type instanceof JSTypeImpl) {
      JSTypeSource typeSource = type.getSource();
      JSType typedefValue;
      // resolveClass() == null excludes names that resolve to a class, so only non-class names are
      // treated as typedefs.
      if (typeSource.isStrict() && type.resolveClass() == null &&
          (typedefValue = ((JSTypeImpl)type).getTypedef(null, new ProcessingContext())) != null) {
        if (!processOnlyFinalType) processor.process(typedefValue);
        if (!recurse) return true;
        return processExpandedType(processor, typedefValue, substituteUnionsAndIntersections, true, processOnlyFinalType,
                                   getOrCreateProcessingSet(type, processedTypeIds));
      }
    }
    else if (type instanceof JSDecoratedTypeImpl) {
      JSType jsType = ((JSDecoratedTypeImpl)type).getType();
      if (!processOnlyFinalType) processor.process(jsType);
      if (recurse) {
        processExpandedType(processor, jsType, substituteUnionsAndIntersections, true, processOnlyFinalType,
                            getOrCreateProcessingSet(type, processedTypeIds)
        );
      }
      return false;
    }
    if (type instanceof TypeScriptGenericThisTypeImpl || type instanceof JSTypeWithIncompleteSubstitution) {
      JSType newType = type.substitute();
      if (type != newType) {
        if (!processOnlyFinalType) processor.process(newType);
        if (recurse) {
          processExpandedType(processor, newType, substituteUnionsAndIntersections, true, processOnlyFinalType,
                              getOrCreateProcessingSet(type, processedTypeIds)
          );
        }
        return false;
      }
    }
    // Final types are reported here only in final-only mode; in intermediate mode the level above
    // has already reported them.
    if (processOnlyFinalType) processor.process(type);
    return true;
  }

  /**
   * Symmetric compatibility. Nulls become any, typeof types are evaluated, and a string literal
   * matches only a string type. An array type matches the untyped Array primitive or a Vector
   * generic, and then equivalence decides. With a non-ActionScript context, types assignable in
   * both directions also count; e.g. "a" against number is false whatever assignability would say.
   */
  public static boolean areTypesCompatible(@Nullable JSType type1,
                                           @Nullable JSType type2,
                                           @Nullable final ProcessingContext processingContext, @Nullable PsiElement psiContext) {
    if (type1 == null) type1 = JSAnyType.get(psiContext, false);
    if (type2 == null) type2 = JSAnyType.get(psiContext, false);
    if (type1 instanceof JSTypeofTypeImpl) return areTypesCompatible(((JSTypeofTypeImpl)type1).evaluateType(), type2, processingContext, psiContext);
    if (type2 instanceof JSTypeofTypeImpl) return areTypesCompatible(type1, ((JSTypeofTypeImpl)type2).evaluateType(), processingContext, psiContext);
    if (type1 instanceof JSStringLiteralTypeImpl) return type2 instanceof JSStringType;
    if (type2 instanceof JSStringLiteralTypeImpl) return type1 instanceof JSStringType;

    if (type1 instanceof JSArrayTypeImpl) {
      if (type2 instanceof JSPrimitiveArrayType) return true;
      if (JSGenericTypeImpl.isGenericActionScriptVectorType(type2)) return true;
    }
    if (type2 instanceof JSArrayTypeImpl) {
      if (type1 instanceof JSPrimitiveArrayType) return true;
      if (JSGenericTypeImpl.isGenericActionScriptVectorType(type1)) return true;
    }
    boolean eq = type1.isEquivalentTo(type2, processingContext);
    if (eq) {
      return true;
    }
    if (psiContext == null || DialectDetector.isActionScript(psiContext)) {
      return false;
    }
    return type1.isDirectlyAssignableType(type2, processingContext) &&
           type2.isDirectlyAssignableType(type1, processingContext);
  }

  /**
   * Reads a type from a PSI element by kind. Local implicit elements carry a type, other implicit
   * elements have their type string parsed against the element's source, and fields, properties
   * and definition expressions report their type. Getters give their return type. Classes give a
   * static-context named type by qualified name, or a type built from the class when the name is
   * empty. Other elements give null.
   */
  @Nullable
  public static JSType getTypeOfElement(@Nullable final PsiElement element) {
    if (element instanceof JSLocalImplicitElementImpl) {
      return ((JSLocalImplicitElementImpl)element).getJSType();
    }
    if (element instanceof JSImplicitElement) {
      return createType(((JSImplicitElement)element).getTypeString(), JSTypeSourceFactory.createTypeSource(element, true));
    }
    if (element instanceof JSFieldVariable) {
      return ((JSFieldVariable)element).getType();
    }
    if (element instanceof JSFunction && ((JSFunction)element).isGetProperty()) {
      return ((JSFunction)element).getReturnType();
    }
    if (element instanceof JSDefinitionExpression) {
      return ((JSDefinitionExpression)element).getType();
    }
    if (element instanceof JSProperty) {
      return ((JSProperty)element).getType();
    }
    if (element instanceof JSClass) {
      String name = ((JSClass)element).getQualifiedName();
      if (StringUtil.isNotEmpty(name)) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(element, false);
        // Static context makes the type stand for the class itself rather than an instance of it.
        return JSNamedType.createType(name, typeSource, JSContext.STATIC);
      }
      return TypeScriptTypeParser.buildTypeFromClass((JSClass)element, false);
    }
    return null;
  }

  /**
   * TypeScript-sourced types never qualify. Otherwise one generic layer is unwrapped and the base
   * must be a named type whose text is Vector, so both Vector.<int> and bare Vector match.
   */
  public static boolean isActionScriptVectorType(@Nullable JSType type) {
    if (type != null &&
        type.getSource().isTypeScript()) {
      return false;
    }
    if (type instanceof JSGenericTypeImpl) {
      type = ((JSGenericTypeImpl)type).getType();
    }
    return type instanceof JSTypeImpl && "Vector".equals(type.getTypeText());
  }

  /**
   * Source text of a zero value for number, boolean and string types; other types, including null,
   * give null, unlike the string overload, which returns the text null.
   */
  public static String defaultValueOfType(@Nullable JSType retType) {
    if (retType instanceof JSNumberType) {
      return "0";
    }
    if (retType instanceof JSBooleanType) {
      return "false";
    }
    if (retType instanceof JSStringType) {
      return "\"\"";
    }
    return null;
  }

  /**
   * Works on type names: int, uint and Number give 0, Boolean gives false, String gives an empty
   * string literal, and any other name, including null, gives the literal null.
   */
  @NonNls
  @Deprecated
  public static String defaultValueOfType(@NonNls String retType) {
    if ("int".equals(retType) || "uint".equals(retType) || "Number".equals(retType)) {
      return "0";
    }
    if ("Boolean".equals(retType)) {
      return "false";
    }
    if ("String".equals(retType)) {
      return "\"\"";
    }
    return "null";
  }

  /**
   * Arguments of a generic, or a single-element list for arrays, tuples (through their array form)
   * and the untyped Array primitive (any); null for other kinds.
   */
  @Nullable
  public static List<JSType> getGenericTypeArguments(@Nullable JSType type) {
    if (type instanceof JSGenericTypeImpl) {
      return ((JSGenericTypeImpl)type).getArguments();
    }
    if (type instanceof JSTupleTypeImpl) {
      return getGenericTypeArguments(((JSTupleTypeImpl)type).toArrayType(true));
    }
    if (type instanceof JSArrayTypeImpl) {
      return Collections.singletonList(((JSArrayTypeImpl)type).getType());
    }
    if (type instanceof JSPrimitiveArrayType) {
      return Collections.singletonList(JSAnyType.get(type.getSource().getSourceElement(), ((JSPrimitiveArrayType) type).getSource().isStrict()));
    }
    return null;
  }

  /**
   * Keeps original when the expected type contains literal types, or when original is an enum
   * literal expected as number or string. Otherwise literals are widened, and a widened enum
   * literal is replaced by its base type; e.g. a widenable literal 1 with a number expectation
   * becomes number.
   */
  @Nullable
  public static JSType expandEnumAndLiteralTypeByExpectedType(@Nullable JSType original, @Nullable JSType expectedType) {
    if (containsLiteralTypes(expectedType)) {
      return original;
    }
    if (isEnumLiteralWithContextNumberOrString(original, expectedType)) {
      return original;
    }
    return expandEnumLiteralIfNeeded(widenLiteralTypes(original));
  }

  /**
   * True for an enum literal whose expected type is a string or number type.
   */
  private static boolean isEnumLiteralWithContextNumberOrString(@Nullable JSType expressionJSType, @Nullable JSType expectedType) {
    return isEnumLiteral(expressionJSType) && (expectedType instanceof JSStringType || expectedType instanceof JSNumberType);
  }

  /**
   * Scans the leaf types of the expansion and answers true when any of them is a literal type,
   * looking through typeof.
   */
  @Contract("null -> false")
  public static boolean containsLiteralTypes(@Nullable JSType type) {
    Ref<Boolean> hasLiteral = Ref.create(false);
    processExpandedType(t -> {
      if (isLiteralType(t, true)) {
        hasLiteral.set(true);
      }
      return true;
    }, type);
    return hasLiteral.get();
  }

  /**
   * Literal types, type-operator types and enum literals count. With expandTypeof, a typeof type
   * is checked through its evaluation, and any other type through its expanded and optimized form,
   * each only one level deep.
   */
  public static boolean isLiteralType(@Nullable JSType t, boolean expandTypeof) {
    if (t instanceof JSLiteralType) {
      return true;
    }
    if (t instanceof TypeScriptTypeOperatorJSTypeImpl) {
      return true;
    }
    if (isEnumLiteral(t)) {
      return true;
    }

    if (expandTypeof) {
      if (t instanceof JSTypeofTypeImpl) {
        return isLiteralType(((JSTypeofTypeImpl)t).evaluateType(), false);
      }
      return isLiteralType(TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(t), false);
    }
    return false;
  }

  /**
   * Resolves the type and asks the resolved info whether it names an enum literal; non-resolvable
   * types answer false.
   */
  @Contract("null -> false")
  public static boolean isEnumLiteral(@Nullable JSType type) {
    if (!(type instanceof JSResolvableType)) {
      return false;
    }
    JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
    return info.isEnumLiteral();
  }

  /**
   * True for string types and for qualifying unions whose every member is, recursively,
   * string-like; a union with a number member fails. allowResolve expands and optimizes the type
   * again at every level.
   */
  @Contract("null, _ -> false")
  public static boolean isStringOrStringUnion(@Nullable JSType type, boolean allowResolve) {
    if (type == null) {
      return false;
    }
    if (allowResolve) {
      type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    }

    if (type instanceof JSStringType) return true;

    if (isUnionTypeWithLiteralCandidate(type)) {
      return ((JSUnionType)type).getTypes().stream().allMatch(el -> isStringOrStringUnion(el, allowResolve));
    }
    return false;
  }

  /**
   * True for a literal type, or a qualifying union with at least one literal member at any depth,
   * e.g. a union of number and a number literal.
   */
  @Contract("null -> false")
  public static boolean isLiteralOrCompositeWithLiteralType(@Nullable JSType type) {
    if (type == null) {
      return false;
    }

    if (isLiteralType(type, true)) {
      return true;
    }
   
    if (isUnionTypeWithLiteralCandidate(type)) {
      return ((JSUnionType)type).getTypes().stream().anyMatch(el -> isLiteralOrCompositeWithLiteralType(el));
    }

    return false;
  }

  /**
   * Scans leaf types and flags string, number, boolean and literal types; named types are also
   * resolved to detect enums.
   */
  @Contract("null -> false")
  public static boolean containsLiteralOrEnumOrPrimitiveTypes(@Nullable JSType type) {
    Ref<Boolean> hasLiteralOrPrimitiveOrEnum = Ref.create(false);
    processExpandedType(t -> {
      if (t instanceof JSStringType || t instanceof JSNumberType || t instanceof JSBooleanType ||
          isLiteralType(t, true)) {
        hasLiteralOrPrimitiveOrEnum.set(true);
      }
      if (t instanceof JSTypeImpl) {
        JSResolvedTypeInfo info = ((JSTypeImpl) t).resolveType();
        if (info.isEnum()) {
          hasLiteralOrPrimitiveOrEnum.set(true);
        }
      }
      return true;
    }, type);
    return hasLiteralOrPrimitiveOrEnum.get();
  }

  /**
   * Only a widened resolvable type that resolves to an enum literal is replaced, by the base type
   * of that enum literal; everything else is returned unchanged.
   */
  @Contract("null -> null")
  public static JSType expandEnumLiteralIfNeeded(@Nullable JSType exprType) {
    if (exprType instanceof JSResolvableType && ((JSResolvableType)exprType).isWidened()) {
      JSResolvedTypeInfo resolvedType = ((JSResolvableType)exprType).resolveType();
      if (resolvedType != null && resolvedType.isEnumLiteral()) {
        return TypeScriptUtil.getBaseTypeOfEnumLiteralType((JSResolvableType)exprType);
      }
    }
    return exprType;
  }

  /**
   * Widens one level. A widenable literal becomes its primitive, a named type becomes its widened
   * copy (which is what expandEnumLiteralIfNeeded checks), and a qualifying union is rebuilt
   * member by member. Other types, including literals that cannot be widened, are returned
   * unchanged.
   */
  @Contract("null -> null")
  @Nullable
  public static JSType widenLiteralTypes(@Nullable JSType type) {
    if (type == null) {
      return null;
    }

    if (type instanceof JSLiteralType && ((JSLiteralType)type).canBeWidened()) {
      return ((JSLiteralType)type).asPrimitiveType();
    }

    if (type instanceof JSTypeImpl) {
      return ((JSTypeImpl)type).copyAsWidened();
    }

    if (isUnionTypeWithLiteralCandidate(type)) {
      final List<JSType> types = ((JSCompositeTypeImpl)type).getTypes();
      final List<JSType> newTypes = ContainerUtil.newArrayListWithCapacity(types.size());
      for (JSType part : types) {
        newTypes.add(widenLiteralTypes(part));
      }
      // Members are not merged, so two literals that widen to the same primitive both remain in
      // the new composite.
      return new JSCompositeTypeImpl(type.getSource(), newTypes);
    }

    return type;
  }

  /**
   * A union qualifies when hasTypes finds a string, number or boolean literal, or a named type,
   * anywhere in its hierarchy, not only among its direct members.
   */
  private static boolean isUnionTypeWithLiteralCandidate(@NotNull JSType type) {
    return type instanceof JSUnionType &&
           hasTypes(type,
                    JSStringLiteralTypeImpl.class,
                    JSNumberLiteralTypeImpl.class,
                    JSBooleanLiteralTypeImpl.class,
                    JSTypeImpl.class
           );
  }

  /**
   * Widens literals first. null and undefined become any for their source, and a typeof type that
   * forbids widening is copied to allow it. A type containing unions, intersections or tuples is
   * then transformed throughout: composites are optimized, dropping null and undefined unless
   * strict null checks are on, and tuples are rebuilt from transformed members.
   */
  public static JSType getApparentType(@Nullable JSType type) {
    type = widenLiteralTypes(type);

    if (type instanceof JSNullType || type instanceof JSUndefinedType) {
      return JSAnyType.getByTypeSource(type.getSource());
    }
    else if (type instanceof JSTypeofTypeImpl) {
      if (((JSTypeofTypeImpl)type).isProhibitWidening()) {
        return ((JSTypeofTypeImpl)type).copyAllowingWidening();
      }
    } else if (hasTypes(type, JSUnionOrIntersectionType.class, JSTupleTypeImpl.class)) {
      Function<JSType, JSType> transformation = new Function<JSType, JSType>() {
        @Override
        public JSType fun(JSType type) {
          if (type instanceof JSUnionOrIntersectionType) {
            JSType optimizeTypeIfComposite = JSCompositeTypeImpl
              .optimizeTypeIfComposite(type,
                                       false, TypeScriptConfigUtil.strictNullChecks(type) ?
                                              JSCompositeTypeImpl.OptimizedKind.NOT_OPTIMIZED :
                                              JSCompositeTypeImpl.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED);
            // Only an optimization that changed the type is transformed again; an unchanged union
            // falls through to the tuple check and is returned.
            if (type != optimizeTypeIfComposite) return optimizeTypeIfComposite.transformTypeHierarchy(this);
          }

          if (type instanceof JSTupleTypeImpl) {
            // The tuple is rebuilt with the third constructor argument true, and each member is
            // transformed by this same function.
            return new JSTupleTypeImpl(
              type.getSource(),
              ((JSTupleTypeImpl)type).getTypes().stream().map(t -> t.transformTypeHierarchy(this)).collect(Collectors.toList()), true
            );
          }

          return type;
        }
      };
      type = type.transformTypeHierarchy(transformation);
    }
    return type;
  }

  /**
   * Two string types merge into string unless both are string literals in TypeScript. TypeScript
   * then defers to the composite common-type logic, and other dialects keep type1 when the types
   * are equivalent and otherwise collapse to any; e.g. number and string in JavaScript give any.
   */
  public static JSType getCommonType(@NotNull JSType type1, @NotNull JSType type2,
                                     @Nullable DialectOptionHolder holder,
                                     boolean allowResolve) {
    final JSTypeSource source = type1.getSource();
    final boolean isTypeScript = holder != null && holder.isTypeScript;

    if (type1 instanceof JSStringType && type2 instanceof JSStringType) {
      if (!isTypeScript || !(type1 instanceof JSStringLiteralTypeImpl) || !(type2 instanceof JSStringLiteralTypeImpl)) {
        return JSNamedType.createType("string", source, ((JSStringType)type1).isStaticOrInstance());
      }
    }
    if (isTypeScript) {
      return JSCompositeTypeImpl.getCommonType(type1, type2, null, allowResolve);
    }

    if (type1.isEquivalentTo(type2, null, allowResolve)) return type1;

    return JSAnyType.get(source.getScope(), false);
  }

  /**
   * Replaces each node whose valuable form is a non-strict TypeScript type with a strict any for
   * that source element; other nodes keep their written form, not their reduced one.
   */
  @NotNull
  public static JSType replaceImplicitTypesWithAny(@NotNull JSType type) {
    JSType type1 = type.transformTypeHierarchy(
      (Function<JSType, JSType>)t -> {
        JSType toProcess = getValuableType(t);
        if (!toProcess.isSourceStrict() && toProcess.isTypeScript()) {
          return JSAnyType.get(toProcess.getSource().getSourceElement(), true);
        }

        return t;
      });

    return type1;
  }

  /**
   * Resolvable types only; the resolved info must exist and report an enum.
   */
  public static boolean isEnumType(@Nullable JSType expectedType) {
    if (expectedType == null) {
      return false;
    }
    if (!(expectedType instanceof JSResolvableType)) {
      return false;
    }
    JSResolvedTypeInfo resolvedType = ((JSResolvableType)expectedType).resolveType();
    return resolvedType != null && resolvedType.isEnum();
  }

  /**
   * Builds IterableIterator<type> whose base and generic share a copy of the type's source, made
   * with the copy flag true.
   */
  @NotNull
  public static JSGenericTypeImpl wrapWithIterableIterator(@NotNull JSType type) {
    final JSTypeSource source = JSTypeSourceFactory.copyTypeSource(type.getSource(), true);
    final JSGenericTypeImpl impl = new JSGenericTypeImpl(
      source,
      JSNamedTypeFactory.createType("IterableIterator", source, JSTypeContext.INSTANCE),
      type);

    return impl;
  }

  /**
   * Folds provider types pairwise for non-TypeScript dialects and stops early once any is reached;
   * TypeScript contexts use getTypeScriptCommonType. A null provider type replaces the accumulated
   * result, so [number, null, string] folds to string. With no types at all the result is any.
   */
  public static JSType getCommonType(@NotNull Collection<TypeProvider> providers, @Nullable PsiElement context, boolean allowResolve) {
    final DialectOptionHolder holder = context == null ? null : DialectDetector.dialectOfElement(context);

    if (holder != null && holder.isTypeScript) return getTypeScriptCommonType(providers, context, allowResolve);

    JSType commonType = null;

    for (TypeProvider provider : providers) {
      final JSType exprType = provider.getType();
      commonType = commonType == null || exprType == null ? exprType : getCommonType(commonType, exprType, holder, allowResolve);
      if (commonType instanceof JSAnyType) break;
    }
    if (commonType == null) commonType = JSAnyType.get(context, false);
    return commonType;
  }

  /**
   * A provider typed any is returned at once. When a non-literal string type is present, string
   * literal entries are dropped because string already covers them. The remaining entries, nulls
   * included, are combined by the composite common-type logic with a source built for context.
   */
  public static JSType getTypeScriptCommonType(@NotNull Collection<TypeProvider> providers, @Nullable PsiElement context, boolean allowResolve) {
    List<JSType> types = ContainerUtil.newArrayListWithCapacity(providers.size());

    boolean hasStringType = false;
    for (TypeProvider provider : providers) {
      JSType type = provider.getType();
      if (type instanceof JSAnyType) {
        return type;
      }
      types.add(type);
      if (type instanceof JSStringType && !(type instanceof JSStringLiteralTypeImpl)) {
        hasStringType = true;
      }
    }

    if (hasStringType) {
      types = types.stream().filter(el -> !(el instanceof JSStringLiteralTypeImpl)).collect(Collectors.toList());
    }

    JSTypeSource source = JSTypeSourceFactory.createTypeSource(context, true);

    return JSCompositeTypeImpl.getCommonType(types, source, allowResolve);
  }


  /**
   * A null target type accepts any element type, including null.
   */
  private static boolean isAssignableType(@Nullable JSType thisType, @Nullable JSType elementType, ProcessingContext processingContext) {
    return thisType == null || thisType.isDirectlyAssignableType(elementType, processingContext);
  }

  /**
   * Supplies one candidate type, possibly null, to the getCommonType folds.
   */
  public interface TypeProvider {
    @Nullable
    JSType getType();
  }

  /**
   * Wraps plain types as decorators with the rest and optional flags false, so argument lists can
   * be compared positionally with areArgumentsAssignable.
   */
  public static List<JSParameterTypeDecorator> getParameterTypeDecorators(List<JSType> parameters) {
    List<JSParameterTypeDecorator> decorators = new ArrayList<>(parameters.size());
    for (JSType parameter : parameters) {
      decorators.add(new JSParameterTypeDecoratorImpl(parameter, false, false, true));
    }
    return decorators;
  }

  /**
   * Static only when both are static, instance when either is instance, otherwise unknown (e.g.
   * static with unknown).
   */
  @NotNull
  public static JSContext combineJSContexts(@NotNull JSContext f, @NotNull JSContext g) {
    if (f == JSContext.STATIC && g == JSContext.STATIC) {
      JSContext context = JSContext.STATIC;
      return context;
    }

    if (f == JSContext.INSTANCE || g == JSContext.INSTANCE) {
      JSContext context = JSContext.INSTANCE;
      return context;
    }

    JSContext context = JSContext.UNKNOWN;
    return context;
  }

  /**
   * Returns the global PSI modification count key, so a cache depending on it is dropped after any
   * PSI change.
   */
  @NotNull
  public static Object getTypeInvalidationDependency() {
    Key key = PsiModificationTracker.MODIFICATION_COUNT;
    return key;
  }

  /**
   * Converts the map into name and type-string pairs in the map's iteration order and builds a
   * nested record from them.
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
   * Tree node for one name component. Children keep insertion order, so members appear in the
   * order they were first seen; myType holds the parsed type when a name ends here, and myOptional
   * is fixed when the node is created.
   */
  private static class RecordTypeNode {
    Map<String, RecordTypeNode> myChildren = new LinkedHashMap<>();
    boolean myOptional;
    JSType myType;
  }

  /**
   * Inserts each dotted name into a component tree, parsing its type string in JSDoc mode onto the
   * last node, then turns the tree into nested records. E.g. a: Object, a.b: string, c: number
   * gives { a: { b: string }, c: number }, since a node with children becomes a record and its own
   * parsed type is dropped. An empty collection yields null.
   */
  @Nullable
  public static JSRecordType buildRecordTypeFromQualifiedNames(
    @NotNull Collection<Pair<JSQualifiedName, String>> qualifiedNames,
    @NotNull Set<JSQualifiedName> optional,
    @NotNull JSTypeSource typeSource) {

    RecordTypeNode root = new RecordTypeNode();
    for (Pair<JSQualifiedName, String> property : qualifiedNames) {
      final List<String> components = property.getFirst().toComponents();
      RecordTypeNode currentPath = root;

      for (int i = 0; i < components.size(); i++) {
        String component = components.get(i);
        RecordTypeNode child = currentPath.myChildren.get(component);
        if (child == null) {
          child = new RecordTypeNode();
          // The name that first creates a node fixes its flag: if a.b comes before a, intermediate
          // node a takes a.b's optional flag, and the later entry for a does not change it.
          child.myOptional = optional.contains(property.getFirst());
          currentPath.myChildren.put(component, child);
        }
        currentPath = child;
        if (i == components.size() - 1) {
          final String typeString = property.getSecond();
          // A repeated name overwrites the type parsed for it earlier.
          currentPath.myType = createTypeFromJSDoc(typeString, typeSource);
        }
      }
    }

    return (JSRecordType)buildTypeFromRecordTypeNode(root, typeSource);
  }

  /**
   * Leaves return their parsed type, possibly null; inner nodes become records whose members are
   * named by the child keys and carry each child's optional flag.
   */
  @Nullable
  private static JSType buildTypeFromRecordTypeNode(@NotNull RecordTypeNode node, @NotNull JSTypeSource typeSource) {
    if (node.myChildren.isEmpty()) {
      return node.myType;
    }

    List<JSRecordType.TypeMember> typeMembers = new ArrayList<>(node.myChildren.size());
    for (Map.Entry<String, RecordTypeNode> entry : node.myChildren.entrySet()) {
      JSType type = buildTypeFromRecordTypeNode(entry.getValue(), typeSource);
      typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(entry.getKey(), type, entry.getValue().myOptional));
    }
    return new JSRecordTypeImpl(typeSource, typeMembers);
  }

  /**
   * Creates a minor-importance property element for each property signature under namespace and
   * ignores other members. Record-typed properties are recursed into with their name appended to
   * the namespace, and those nested elements are added before the property's own; e.g. { a: { b:
   * string } } yields a.b, then a.
   */
  @NotNull
  public static Collection<JSImplicitElement> getImplicitMembersFromRecordType(@NotNull JSRecordType type,
                                                                               @Nullable JSQualifiedName namespace,
                                                                               @Nullable PsiElement parent) {

    SmartList<JSImplicitElement> elements = new SmartList<>();
    for (JSRecordType.TypeMember member : type.getTypeMembers()) {
      if (member instanceof JSRecordType.PropertySignature) {

        String name = ((JSRecordType.PropertySignature)member).getMemberName();

        JSImplicitElementImpl.Builder builder =
          new JSImplicitElementImpl.Builder(name, parent)
            .setNamespace(namespace)
            .setProperties(JSImplicitElement.Property.MinorImportance)
            .setType(JSImplicitElement.Type.Property)
            .setNamespaceExplicitlyDeclared(namespace != null);

        JSType jsType = ((JSRecordType.PropertySignature)member).getType();
        if (jsType instanceof JSRecordType) {
          Collection<JSImplicitElement> childElements =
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
   * Null-tolerant wrapper around transformTypeHierarchy.
   */
  @Contract("!null,_ -> !null")
  public static JSType transformTypeHierarchySafe(
    @Nullable final JSType type,
    @NotNull final Function<JSType, JSType> transformation) {

    if (type == null) return null;
    return type.transformTypeHierarchy(transformation);
  }

  /**
   * Evaluates each argument expression's type in order; a null argument list gives an empty list.
   */
  @NotNull
  public static List<JSType> getArgumentTypes(@Nullable JSArgumentList argumentList) {
    if (argumentList == null) {
      List<JSType> list = Collections.emptyList();
      return list;
    }

    final JSExpression[] arguments = argumentList.getArguments();
    final List<JSType> argumentTypes = new ArrayList<>(arguments.length);
    for (JSExpression argument : arguments) {
      argumentTypes.add(JSResolveUtil.getExpressionJSType(argument));
    }
    return argumentTypes;
  }

  /**
   * True for union, intersection, function and type-operator types; other kinds answer false.
   */
  public static boolean isNeedWrapTypeForSerialization(@Nullable JSType type) {
    return type instanceof JSUnionOrIntersectionType ||
           type instanceof JSFunctionTypeImpl ||
           type instanceof TypeScriptTypeOperatorJSTypeImpl;
  }

  /**
   * Grades from best to worst. chooseOverloadFunctionTypes compares ordinals, so the declaration
   * order is the ranking; UNKNOWN is only the starting grade and is worse than any grade
   * checkOverload returns.
   */
  enum OverloadPriority {
    ASSIGNABLE_EXACT,
    ASSIGNABLE,
    NOT_ASSIGNABLE_SAME_PARAMETERS_LENGTH,
    NOT_ASSIGNABLE_PARAMETERS,
    INCORRECT_GENERICS_LENGTH,
    INCORRECT_PARAMETERS_LENGTH,
    UNKNOWN
  }
}

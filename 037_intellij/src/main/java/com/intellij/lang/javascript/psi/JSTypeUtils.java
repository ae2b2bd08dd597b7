/*
 * Static helpers for the JavaScript and TypeScript type model. They parse type text into JSType
 * objects, classify types (indexable, map-like, promise, enum, literal), find callable signatures
 * and pick an overload for a call, check arguments against parameters, substitute generic
 * arguments, and build record types from dotted property names. Most queries first normalize a
 * type with getValuableType or unwrapDecorations, which strip decorations and expand typedefs or
 * evaluable types, and then branch on the concrete JSType class. Call resolution runs from
 * getFunctionType, which streams candidate signatures, through chooseOverloadFunctionTypes, which
 * ranks them with checkOverload and areArgumentsAssignable, to getNewOrReturnType. Recursive walks
 * stop cycles with sets of resolved type ids or with RecursionManager, and the class holds no
 * static state of its own.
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

public class JSTypeUtils {

  /**
   * Maps an element, possibly from a completion copy of the file, back to the original tree.
   * Implicit variables are returned as they are. Otherwise the original recorded by the completion
   * utility is used, and as a last resort the leaf at the same start offset in the original file,
   * which is null if nothing is found there.
   */
  @Nullable
  public static PsiElement getScopeInOriginalTree(@NotNull PsiElement scope) {
    if (scope instanceof ImplicitJSVariableImpl) return scope;

    PsiElement originalElement = CompletionUtilCoreImpl.getOriginalElement(scope);
    if (originalElement != null) return originalElement;
    // This fallback returns a leaf token found by offset, so it need not be the same kind of
    // element as scope.
    PsiElement someElementAtOriginalTree = scope.getContainingFile().getOriginalFile().findElementAt(scope.getTextRange().getStartOffset());
    return someElementAtOriginalTree;
  }

  /**
   * Not instantiable; every member is static.
   */
  private JSTypeUtils() {
  }

  /**
   * Maps the ActionScript names int and uint to Number; any other string, including null, passes
   * through unchanged.
   */
  public static String transformActionScriptSpecificTypesIntoEcma(String type) {
    if ("int".equals(type) || "uint".equals(type)) {
      type = "Number";
    }
    return type;
  }

  /**
   * Answers whether new properties may be assigned on a value of this type. After normalization,
   * these all allow it: a null type, any, Object, the primitive Array and Function types, function
   * types, two-argument map-like generics, any type whose source is not strict, and named types in
   * prototype context. A strict named instance type, for example, returns false.
   */
  public static boolean isNewPropertiesDefinitionAllowed(@Nullable JSType type) {
    type = getValuableType(type);

    return type == null ||
           (type instanceof JSAnyType) ||
           (type instanceof JSObjectType) ||
           (type instanceof JSPrimitiveArrayType) ||
           (type instanceof JSPrimitiveFunctionType) ||
           (type instanceof JSFunctionTypeImpl) ||
           isMapType(type) ||
           !type.getSource().isStrict() ||
           (type instanceof JSNamedType && ((JSNamedType)type).getTypeContext() == JSTypeContext.PROTOTYPE);
  }

  /**
   * isRestrictiveType runs first, so its null check protects the getSource() call; the result is
   * true only for a strict type other than any or Object.
   */
  public static boolean isStrictType(@Nullable JSType type) {
    return isRestrictiveType(type) && type.getSource().isStrict();
  }

  /**
   * Excludes null, any and Object; every other type, including unions and primitives, counts as
   * restrictive.
   */
  @Contract("null -> false")
  public static boolean isRestrictiveType(@Nullable JSType type) {
    return type != null && !(type instanceof JSAnyType) && !(type instanceof JSObjectType);
  }

  /**
   * Delegates to createType with trailing comments disallowed, so null or empty text yields null.
   */
  @Nullable
  public static JSType parseSerializedType(@Nullable String s, @NotNull JSTypeSource source) {
    return createType(s, source);
  }

  /**
   * Parses with the JSDoc flag set on the parser, the same flag createParameterType passes as
   * isFromJSDoc, and with trailing comments never allowed. Null or empty text gives null before a
   * parser is built.
   */
  public static JSType createTypeFromJSDoc(@Nullable String s, @NotNull JSTypeSource source) {
    if(StringUtil.isEmpty(s)) {
      return null;
    }
    JSTypeParser parser = new JSTypeParser(s, source, true);
    return parser.parse(false);
  }

  @Nullable
  public static JSType createType(@Nullable String s, @NotNull JSTypeSource source) {
    return createType(s, source, false);
  }

  /**
   * Empty or null text short-circuits to null, and allowCommentAfterType is passed straight to the
   * parser.
   */
  @Nullable
  public static JSType createType(@Nullable String s, @NotNull JSTypeSource source, boolean allowCommentAfterType) {
    if (StringUtil.isEmpty(s)) return null;

    JSTypeParser parser = new JSTypeParser(s, source);
    return parser.parse(allowCommentAfterType);
  }

  @Nullable
  public static JSParameterTypeDecorator createParameterType(@Nullable String s, @NotNull JSTypeSource source) {
    return createParameterType(s, source, false, false);
  }

  /**
   * Returns a decorator that carries the rest and optional flags along with the parsed type.
   * isFromJSDoc selects the same parser mode that createTypeFromJSDoc uses.
   */
  @Nullable
  public static JSParameterTypeDecorator createParameterType(
    @Nullable String s,
    @NotNull JSTypeSource source,
    boolean allowCommentAfterType,
    boolean isFromJSDoc
  ) {
    if (StringUtil.isEmpty(s)) return null;

    JSTypeParser parser = new JSTypeParser(s, source, isFromJSDoc);
    return parser.parseParameterType(allowCommentAfterType);
  }

  /**
   * Iterable means an indexable component exists, or the type text is one of the typed-array names
   * or IArguments.
   */
  public static boolean isIterableCollectionType(@NotNull JSType type) {
    if (JSTypeUtils.isIndexableType(type)) return true;
    if (JSCommonTypeNames.TYPED_ARRAY_NAMES.contains(type.getTypeText())) return true;
    if ("IArguments".equals(type.getTypeText())) return true;
    return false;
  }

  /**
   * Built on getIndexableComponentType, so it does a full component lookup, which may resolve a
   * class and walk its hierarchy.
   */
  public static boolean isIndexableType(@NotNull JSType type) {
    return getIndexableComponentType(type) != null;
  }

  /**
   * Matches only a generic with exactly two arguments whose named base is spelled Array, Object,
   * Map or WeakMap, e.g. Map<K, V>. A one-argument Array<T> is not a map.
   */
  public static boolean isMapType(@NotNull JSType type) {
    if (type instanceof JSGenericTypeImpl && ((JSGenericTypeImpl)type).getArguments().size() == 2) {
      JSType baseType = ((JSGenericTypeImpl)type).getType();
      if (baseType instanceof JSNamedType) {
        String typeText = baseType.getTypeText(JSType.TypeTextFormat.SIMPLE);
        return "Array".equals(typeText) || "Object".equals(typeText) || "Map".equals(typeText) || "WeakMap".equals(typeText);
      }
    }
    return false;
  }

  /**
   * Normalizes first so that typedefs and decorations do not hide the Promise base; a generic
   * Promise<T> matches because the name lookup follows the generic's base.
   */
  public static boolean isPromiseType(@Nullable JSType type) {
    type = getValuableType(type);
    return type != null && "Promise".equals(JSTypeUtils.getQualifiedNameMatchingType(type, false));
  }

  /**
   * Builds Promise<jsType>. The Promise named type takes its source element from jsType, and the
   * generic reuses the Promise type's source.
   */
  public static @NotNull JSType wrapInPromiseType(@NotNull JSType jsType) {
    JSType promiseType = JSNamedType.createExplicitlyDeclaredType("Promise", jsType.getSource().getSourceElement());
    return new JSGenericTypeImpl(promiseType.getSource(), promiseType, jsType);
  }

  /**
   * Any generic qualifies, whatever its base, and its first argument is returned, so Map<K, V>
   * yields K. Non-generic types give null.
   */
  public static @Nullable JSType getPromiseComponentTypeOrNull(@NotNull JSType type) {
    if (type instanceof JSGenericTypeImpl) {
      List<JSType> arguments = ((JSGenericTypeImpl)type).getArguments();

      if (arguments.size() >= 1) {
        return ContainerUtil.getFirstItem(arguments);
      }
    }

    return null;
  }

  /**
   * Finds the element type produced by indexing. That is T for an array of T, the array form for
   * tuples, any for the primitive Array, or the last argument of a known collection generic,
   * searching the class hierarchy. For record types it is the member type of the numeric index
   * signature, falling back to the string one. Null when none applies.
   */
  @Nullable
  public static JSType getIndexableComponentType(@NotNull JSType type) {
    if (type instanceof JSArrayTypeImpl) {
      return ((JSArrayTypeImpl)type).getType();
    }
    if (type instanceof JSTupleTypeImpl) {
      // The tuple is converted to an array form and the recursion handles whatever type that
      // produces.
      return getIndexableComponentType(((JSTupleTypeImpl)type).toArrayType(true));
    }
    if (type instanceof JSPrimitiveArrayType) {
      // The untyped Array carries no element type, so any is returned, scoped to the array type's
      // source.
      return JSAnyType.get(type.getSource().getScope(), false);
    }
    if (type instanceof JSGenericTypeImpl) {
      return getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)type, JSTypeUtils::isSingleGenericComponentType, true);
    }
    if (type instanceof JSRecordType) {
      JSRecordType recordType = (JSRecordType)type;
      // The numeric indexer wins: for a record with both number and string index signatures, the
      // numeric member type is returned.
      JSRecordType.IndexSignature indexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC);
      if (indexer == null) {
        indexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.STRING);
      }
      if (indexer != null) {
        return indexer.getMemberType();
      }
    }

    return null;
  }

  /**
   * Extracts the element type of a generic collection. If acceptType accepts the base, the last
   * argument is returned. Otherwise, with traverseClassHierarchy set, the base is resolved to a
   * class and its supertypes are walked. Each is rebuilt as a generic over its own type parameters
   * plus the walk's substitution and tested by name with traversal off. The first hit is mapped
   * back through the starting class's actual arguments.
   */
  @Nullable
  public static JSType getSingleGenericArgTypeFromGenericType(@NotNull JSGenericTypeImpl genericType,
                                                              @NotNull Predicate<JSType> acceptType,
                                                              boolean traverseClassHierarchy) {
    final JSType baseType = genericType.getType();
    // Only named bases can be matched by name or resolved to a class.
    if (!(baseType instanceof JSNamedType)) return null;

    List<JSType> genericArguments = genericType.getArguments();
    if (genericArguments.isEmpty()) {
      return null;
    }
    if (acceptType.test(baseType)) {
      // The last argument is taken, e.g. Array<string> gives string and Object<string, number>
      // gives number.
      return genericArguments.get(genericArguments.size() - 1);
    }
    if (!traverseClassHierarchy) {
      return null;
    }
    if (!(baseType instanceof JSResolvableType)) {
      return null;
    }
    final JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType)baseType).resolveType();
    if (resolvedTypeInfo == null) {
      return null;
    }
    final JSClass sourceElement = resolvedTypeInfo.getDeclarationOfType(JSClass.class);
    if (sourceElement == null) {
      return null;
    }

    // The Ref carries the first match out of the lambda; returning false from the callback stops
    // the hierarchy walk.
    final Ref<JSType> indexerType = new Ref<>(null);

    JSClassUtils.processClassesInHierarchy(
      sourceElement,
      true,
      (klass, subst, fromImplements) -> {
        if (!(klass instanceof TypeScriptTypeParameterListOwner)) return true;

        final TypeScriptTypeParameterList list = ((TypeScriptTypeParameterListOwner)klass).getTypeParameterList();
        if (list == null) return true;

        // The starting class uses the caller's actual arguments. Supertypes use their declared
        // type parameters as placeholders, which subst may then replace.
        final List<JSType> generics = klass == sourceElement ?
                                      genericArguments :
                                      TypeScriptGenericTypesEvaluator.buildGenericParameters(list.getTypeParameters());
        if (generics.size() == 0) return true;

        final String qualifiedName = klass.getQualifiedName();
        if (qualifiedName == null) return true;

        JSType type = JSNamedType.createType(qualifiedName, JSTypeSourceFactory.createTypeSource(klass, true), JSTypeContext.INSTANCE);
        type = new JSGenericTypeImpl(JSTypeSourceFactory.createTypeSource(sourceElement, true), type, generics);
        // An empty substitution is skipped, so no transform runs when the walk supplies nothing to
        // replace.
        if (!subst.isEmpty()) {
          type = applyGenericArguments(type, subst);
        }
        // Traversal is off here, so only the name test runs and no nested hierarchy walk starts.
        JSType idx = getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)type, acceptType, false);
        if (idx != null) {
          // Maps the hit from the starting class's type parameters onto the actual
          // genericArguments before it is stored.
          idx = TypeScriptGenericTypesEvaluator.processClassWithGenericArguments(sourceElement, genericArguments, sourceElement, idx);
          indexerType.set(idx);
          return false;
        }
        return true;
      }
    );
    return indexerType.isNull() ? null : indexerType.get();
  }

  /**
   * Collection-like base names whose last type argument is the element type, compared on the
   * simple type text.
   */
  private static boolean isSingleGenericComponentType(@NotNull JSType baseType) {
    final String s = baseType.getTypeText(JSType.TypeTextFormat.SIMPLE);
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
   * Expands the type and tries the indexable component first. Only when that fails does it look
   * for a [Symbol.iterator] member whose type is, or returns, Iterator<T>, which yields T. The
   * record view is built only on that fallback path.
   */
  @Nullable
  public static JSType getIterableComponentType(@NotNull JSType type) {
    JSType realType = TypeScriptTypeRelations.expandTypeRecursive(type);
    JSType componentType = getIndexableComponentType(realType);
    if (componentType == null) {
      JSRecordType recordType = realType.asRecordType();
      JSRecordType.PropertySignature propertySignature = recordType.findPropertySignature("[Symbol.iterator]");
      if (propertySignature != null) {
        JSType genericType = getIteratorComponentType(propertySignature.getMemberName(), propertySignature.getType());
        if (genericType != null) return genericType;
      }
    }
    return componentType;
  }

  /**
   * A function type is replaced by its return type before matching, so a signature returning
   * Iterator<number> gives number. Only a base spelled Iterator matches; IterableIterator, for
   * example, gives null.
   */
  @Nullable
  private static JSType getIteratorComponentType(String name, JSType iteratorType) {
    if (!"[Symbol.iterator]".equals(name)) return null;

    if (iteratorType instanceof JSFunctionTypeImpl) {
      iteratorType = ((JSFunctionTypeImpl)iteratorType).getReturnType();
    }
    if (iteratorType instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)iteratorType;
      if ("Iterator".equals(genericType.getType().getTypeText(JSType.TypeTextFormat.SIMPLE))) {
        return ContainerUtil.getFirstItem(genericType.getArguments());
      }
    }
    return null;
  }

  /**
   * Decides whether rOpType fits lOpType with no implicit conversion. Number accepts int, uint and
   * Number, and int and uint accept only each other. Object accepts anything. Special named types,
   * undefined, null and void need an equivalent right side, and a composite left side succeeds if
   * any member does. For every other left type, any non-null right side except any, Object,
   * undefined, null and void is accepted without comparing the two.
   */
  public static boolean typeCanBeAssignedWithoutCoercion(@NotNull final JSType lOpType, @Nullable final JSType rOpType) {
    if (lOpType instanceof JSNumberType) {
      return (rOpType instanceof JSIntType || rOpType instanceof JSNumberType || rOpType instanceof JSUintType);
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
    else if (lOpType instanceof JSCompositeTypeImpl) {
      boolean anyTypeCanBeAssignedWithoutCoercion = false;

      for (JSType lOpTypePart : ((JSCompositeTypeImpl)lOpType).getTypes()) {
        // The |= keeps evaluating the remaining members after a match; the result equals a
        // short-circuit any-match.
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
   * Parses the text as a TypeScript-sourced type and maps it to a qualified name through
   * getQualifiedNameMatchingType. Text that fails to parse, or a type with no matching name, comes
   * back unchanged.
   */
  @NotNull
  public static String getTypeMatchingNamespace(@NotNull String type) {
    final JSType jsType = createType(type, JSTypeSource.EMPTY_TS);
    if (jsType == null) return type;

    final String qName = getQualifiedNameMatchingType(jsType, false);
    return qName != null ? qName : type;
  }

  /**
   * Maps a type to a qualified name. Generics use their base, arrays and tuples give Array,
   * strings String, numbers Number, booleans and type predicates Boolean, functions Function, and
   * generic parameters follow their constraint. Named types give their simple or resolved text
   * with every "prototype." segment removed, so Foo.prototype.bar becomes Foo.bar. Null, undefined
   * and other kinds give null.
   */
  @Nullable
  public static String getQualifiedNameMatchingType(@NotNull JSType type, final boolean resolved) {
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
      final JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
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
      final String text = type.getTypeText(!resolved ? JSType.TypeTextFormat.SIMPLE : JSType.TypeTextFormat.RESOLVED);
      return StringUtil.replace(text, "prototype.", "");
    }
    return null;
  }

  /**
   * Returns the namespace object itself, following generics and generic-parameter constraints. For
   * a generic, the base's namespace is wrapped with a substitutor found by searching the class
   * hierarchy, but only if the generic has a source element, the namespace has a qualified name
   * and the substitutor is non-empty. forcedExplicitlyDeclared turns a plain namespace into a
   * strict copy.
   */
  @Nullable
  public static JSNamespace getNamespaceMatchingType(@NotNull JSType type, boolean forcedExplicitlyDeclared) {
    type = unwrapDecorations(type);
    if (type instanceof JSGenericTypeImpl) {
      JSNamespace namespace = getNamespaceMatchingType(((JSGenericTypeImpl)type).getType(), forcedExplicitlyDeclared);
      if (namespace != null) {
        final PsiElement sourceElement = type.getSource().getSourceElement();
        final JSQualifiedName name = namespace.getQualifiedName();

        if (sourceElement != null && name != null) {
          JSTypeSubstitutor typeSubstitutor = JSGenericTypesEvaluator.findTypeArgumentsForClassInHierarchy(type, name, sourceElement);

          if (!typeSubstitutor.isEmpty()) {
            return new JSNamespaceWithGenerics(namespace, typeSubstitutor);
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
      return (JSNamespace)(forcedExplicitlyDeclared ? type.copyWithStrict(true) : type);
    }
    return null;
  }

  /**
   * Only string literal types are replaced, by a plain instance string type with the literal's
   * source. Number and boolean literals are returned as they are.
   */
  @NotNull
  public static JSType getNonValueType(@NotNull JSType type) {
    if (type instanceof JSStringLiteralTypeImpl) {
      return new JSStringType(true, type.getSource(), JSTypeContext.INSTANCE);
    }
    return type;
  }

  /**
   * String literal types print as string, or as String when resolved or when isEcma is set. Other
   * types use their resolved or plain type text, and null gives null.
   */
  @Nullable
  public static String getPresentableType(@Nullable JSType type, boolean resolved) {
    if (type == null) return null;
    if (type instanceof JSStringLiteralTypeImpl) {
      return !((JSStringLiteralTypeImpl)type).isEcma() && !resolved ? "string" : "String";
    }
    return resolved ? type.getResolvedTypeText() : type.getTypeText();
  }

  public static boolean hasFunctionType(@NotNull JSType type) {
    return hasFunctionType(type, false);
  }

  /**
   * For record types the true flag selects construct signatures instead of call signatures. Plain
   * function types, the primitive Function and always-assignable types are still returned, and a
   * named type with no signatures gets a synthesized constructor.
   */
  public static boolean hasConstructorType(@NotNull JSType type) {
    return hasFunctionType(type, true);
  }

  /**
   * Only the presence of a first element is checked, so the stream is not fully consumed.
   */
  public static boolean hasFunctionType(@NotNull JSType type, boolean includeConstructorSignatures) {
    return getFunctionType(type, false, includeConstructorSignatures, null).findAny().isPresent();
  }

  /**
   * Null gives an empty stream; otherwise the walk starts with typedefs not yet expanded and no
   * visited set.
   */
  @NotNull
  public static Stream<JSType> getFunctionType(@Nullable JSType type, boolean includeConstructorSignatures) {
    if (type == null) return Stream.empty();
    return getFunctionType(type, false, includeConstructorSignatures, null);
  }

  /**
   * Streams the function types reachable from sourceType. After normalization, function and
   * always-assignable types are returned directly, and arrays give nothing. Unions and
   * intersections are flattened member by member, and named types try typedef expansion, a
   * Function supertype, TypeScript interfaces for JavaScript names, and substitution. Record types
   * yield call or construct signatures, generics substitute or map the base's signatures through
   * their arguments, and generic parameters use their constraint. visited holds resolved type ids
   * against cycles.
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
      return Stream.of(type);
    }
    // Cycle check: both the original id and the normalized id are added when they differ, and an
    // id already present ends this branch with an empty stream. It runs after the direct-return
    // cases, so a function type is returned even when revisited.
    if (visited != null && (type != sourceType && !visited.add(sourceType.getResolvedTypeId()) ||
                            !visited.add(type.getResolvedTypeId()))) {
      return Stream.empty();
    }
    if (type instanceof JSArrayType) {
      return Stream.empty();
    }
    if (type instanceof JSUnionOrIntersectionType) {
      // One copy of visited is made for the whole composite and shared by its members, so the
      // caller's set is not changed by the members' walks.
      Collection<Object> visitedCopy = visited == null ? ContainerUtil.newHashSet() : ContainerUtil.newHashSet(visited);
      final JSUnionOrIntersectionType compositeType = (JSUnionOrIntersectionType)type;
      final Stream<JSType> resultStream =
        compositeType.getTypes().stream()
          .filter(el -> el != null)
          .flatMap(jsType -> getFunctionType(jsType, typedefsExpanded, includeConstructorSignatures, visitedCopy));

      // For a strict TypeScript union (not an intersection) whose members give more than one
      // signature, those signatures are dropped and the union's substituted form is searched
      // instead. Substitution returning the same object gives nothing. The stream is collected
      // only here, because the count is needed.
      if (!(compositeType instanceof JSIntersectionTypeImpl) && JSTypeCastUtil.isStrictTypeScriptUnionType(compositeType)) {
        List<JSType> types = resultStream.collect(Collectors.toList());
        if (types.size() > 1 && compositeType.getSource().isStrict()) {
          JSType substitute = compositeType.substitute();
          if (visited == null) {
            visited = ContainerUtil.newHashSet();
          }
          return substitute != compositeType ?
                 getFunctionType(substitute, typedefsExpanded, includeConstructorSignatures, visited) :
                 Stream.empty();
        }
        else {
          return types.stream();
        }
      }
      else {
        return resultStream;
      }
    }
    else if (type instanceof JSTypeImpl) {
      final JSTypeImpl typeImpl = (JSTypeImpl)type;
      final JSTypeSource source = type.getSource();

      // The recursive call passes typedefsExpanded as true, so an expanded typedef is never
      // expanded a second time on the same path.
      if (!typedefsExpanded && source.isStrict()) {
        JSType typedefType = JSTypeEvaluateManager.expandTypedefs(source.getScope(), type.getResolvedTypeText());

        if (typedefType != null) {
          return getFunctionType(typedefType, true, includeConstructorSignatures, visited);
        }
      }

      // When inheritsFunction reports true, the named type itself is returned as the callable
      // type.
      if (((JSTypeImpl)type).inheritsFunction()) {
        return Stream.of(type);
      }
      else if (source.isJavaScript() && typeImpl.getTypeContext() != JSTypeContext.STATIC) {
        Collection<TypeScriptInterface> context = getTypeScriptInterfaceInJavaScriptContext(type);
        if (context.size() > 0) {
          return context.stream()
            .flatMap(anInterface -> TypeScriptPsiUtil.getCallSignatures(anInterface, includeConstructorSignatures).stream())
            .map(function -> TypeScriptTypeParser.buildFunctionTypeWithoutTypeArguments(function.myFunctionItem));
        }
      }

      // A changed substitute supplies the signatures. If it yields none while constructors are
      // requested, control falls through to the synthesized constructor below.
      JSType substitute = type.substitute();
      if (substitute != type) {
        if (visited == null) {
          visited = ContainerUtil.newTroveSet();
        }
        Stream<JSType> typeStream = getFunctionType(substitute, true, includeConstructorSignatures, visited);
        List<JSType> types = typeStream.collect(Collectors.toList());
        if (!types.isEmpty() || !includeConstructorSignatures) {
          return types.stream();
        }
      }

      // Fallback for construction: a parameterless function type whose return is the named type,
      // in instance context, with the presentable text of the type; for Foo that is a function
      // returning Foo.
      if (includeConstructorSignatures) {
        return Stream.of(
          new JSFunctionTypeImpl(type.getSource(), ContainerUtil.emptyList(),
                                 JSNamedType.createType(type.getTypeText(JSType.TypeTextFormat.PRESENTABLE), type.getSource(),
                                                        JSContext.INSTANCE)));
      }
    }
    else if (type instanceof JSRecordType) {
      // hasNew must equal the flag, so call and construct signatures are never mixed in one
      // result.
      return ((JSRecordType)type).getCallSignatures()
        .stream()
        .filter(typeMember -> typeMember.hasNew() == includeConstructorSignatures)
        .map(typeMember -> typeMember.getFunctionType());
    }
    else if (type instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      // A substitution that yields signatures wins. Otherwise the base's signatures are mapped so
      // that they carry this generic's arguments.
      JSType substitute = genericType.substitute();
      if (substitute != genericType) {
        if (visited == null) {
          visited = ContainerUtil.newTroveSet();
        }
        Stream<JSType> typeStream = getFunctionType(substitute, typedefsExpanded, includeConstructorSignatures, visited);
        List<JSType> types = typeStream.collect(Collectors.toList());
        if (!types.isEmpty()) {
          return types.stream();
        }
      }

      JSType innerType = genericType.getType();

      return getFunctionType(innerType, typedefsExpanded, includeConstructorSignatures, visited)
        .map(functionType -> {
          // Strict non-TypeScript generics first try substitution by the parameter names stored in
          // JSGenericsIndex. If that leaves the signature unchanged, the TypeScript path below
          // runs.
          if (genericType.getSource().isStrict() && !genericType.getSource().isTypeScript()) {
            JSType resultType = applyJSGenericsForType(genericType.getArguments(), innerType, genericType.getScope(), functionType);

            if (resultType != functionType) {
              return resultType;
            }
          }

          PsiElement sourceElement = functionType.getSource().getSourceElement();

          if (functionType instanceof JSFunctionTypeImpl) {
            // A signature from a TypeScript function with its own type parameters gets those
            // parameters bound to the generic's arguments and substituted.
            if (sourceElement instanceof TypeScriptFunction) {
              final TypeScriptTypeParameter[] tsSignatureTypeParameters =
                TypeScriptPsiUtil.getTypeParametersForOwner(sourceElement);

              if (tsSignatureTypeParameters.length > 0) {
                JSTypeSubstitutor arguments =
                  TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(tsSignatureTypeParameters, genericType.getArguments());

                return applyGenericArguments(functionType, arguments);
              }
            }

            // Otherwise the parameters are kept and the new-or-return type is rewrapped with the
            // same arguments. A base signature returning Box under Box<string> becomes one
            // returning Box<string>.
            JSType newType = getNewOrReturnType(functionType, true);
            return new JSFunctionTypeImpl(
              functionType.getSource(),
              ((JSFunctionTypeImpl)functionType).getParameters(),
              wrapWithGenerics(newType, genericType)
            );
          }
          else {
            // Callable types that are not function types are wrapped in a generic with the same
            // arguments and outer arguments.
            return new JSGenericTypeImpl(genericType.getSource(), functionType, genericType.getArguments(), genericType.getOuterArguments());
          }
        });
    }
    else if (type instanceof JSGenericParameterImpl) {
      JSGenericParameterImpl genericParameter = (JSGenericParameterImpl)type;
      JSType constraintType = genericParameter.getConstraintType();
      if (constraintType != null) {
        return getFunctionType(constraintType, typedefsExpanded, includeConstructorSignatures, visited);
      }
    }
    // Shared fallback for every branch that did not return: take one substitution step and retry.
    // A visited set is started unless the substitute is a record type, because the record branch
    // does not recurse.
    JSType substitute = type.substitute();
    if (substitute != type) {
      if (visited == null && !(substitute instanceof JSRecordType)) {
        visited = ContainerUtil.newTroveSet();
      }
      return getFunctionType(substitute, typedefsExpanded, includeConstructorSignatures, visited);
    }
    return Stream.empty();
  }

  /**
   * Resolves the type's qualified name through the dialect's import handler, starting from the
   * type's source element, and keeps only TypeScript interfaces. A missing source element or name
   * gives an empty list.
   */
  @NotNull
  public static Collection<TypeScriptInterface> getTypeScriptInterfaceInJavaScriptContext(@NotNull JSType type) {
    PsiElement sourceElement = type.getSource().getSourceElement();
    final String qName = getQualifiedNameMatchingType(type, false);
    if (sourceElement != null && qName != null) {
      JSTypeResolveResult result = JSDialectSpecificHandlersFactory.forElement(sourceElement)
        .getImportHandler()
        .resolveTypeName(qName, sourceElement);
      return ContainerUtil.mapNotNull(result.getElements(), TypeScriptUtil.TYPESCRIPT_INTERFACE_FILTER);
    }
    return ContainerUtil.emptyList();
  }

  /**
   * True when any appears directly, inside a composite's members (recursively) or in the evaluated
   * result of a typeof type.
   */
  public static boolean hasAnyType(@NotNull JSType type) {
    if (type instanceof JSAnyType) return true;

    if (type instanceof JSCompositeTypeImpl) {
      return hasAnyType(((JSCompositeTypeImpl)type).getTypes());
    }
    else if (type instanceof JSTypeofTypeImpl) {
      return hasAnyType(((JSTypeofTypeImpl)type).evaluateType());
    }
    return false;
  }

  public static boolean hasAnyType(@NotNull Collection<JSType> types) {
    for (JSType type : types) {
      if (hasAnyType(type)) return true;
    }
    return false;
  }

  /**
   * A concrete function type answers at once with its return type. Other types go through overload
   * selection, using explicit type arguments read from the method expression's parent.
   */
  @Nullable
  public static JSType tryGetReturnType(@NotNull JSType functionType, @NotNull JSApplyCallElement applyCallElement) {
    if (functionType instanceof JSFunctionTypeImpl) {
      return ((JSFunctionTypeImpl)functionType).getReturnType();
    }
    JSExpression methodExpression = applyCallElement.getMethodExpression();
    if (methodExpression == null) {
      return null;
    }
    return JSTypeUtils.getReturnType(
      functionType,
      methodExpression,
      applyCallElement.getArguments(),
      TypeScriptPsiUtil.getNestedTypeArguments(methodExpression.getParent())
    );
  }

  /**
   * Only new expressions are handled: without one the result is null, and with one the private
   * getReturnType picks the overload.
   */
  @Nullable
  public static JSType tryGetReturnType(@NotNull JSType functionType, @NotNull JSApplyInstanceContextElement applyInstanceContextElement) {
    final JSNewExpression newExpression = applyInstanceContextElement.getNewExpression();
    if (newExpression == null) return null;
    return JSTypeUtils.getReturnType(functionType, newExpression);
  }

  /**
   * Only a TypeScript new expression with a non-empty type argument list returns true; plain calls
   * return false.
   */
  public static boolean hasTypeArguments(@NotNull final JSCallExpression expression) {
    if (!(expression instanceof TypeScriptNewExpression)) return false;

    final TypeScriptNewExpression newExpression = (TypeScriptNewExpression)expression;

    final TypeScriptTypeArgumentList arguments = newExpression.getTypeArguments();

    return arguments != null && arguments.getTypeArguments().length > 0;
  }

  @Nullable
  private static JSType getReturnType(@NotNull final JSType functionType, @NotNull final JSCallExpression callExpression) {
    JSExpression methodExpression = callExpression.getMethodExpression();
    if (methodExpression == null) {
      return null;
    }
    return JSTypeUtils.getReturnType(
      functionType,
      methodExpression,
      callExpression.getArguments(),
      TypeScriptPsiUtil.getNestedTypeArguments(callExpression)
    );
  }

  /**
   * The first surviving overload gives its construct type for new expressions or its return type
   * otherwise, and no overload gives null. includeConstructors comes from the method expression's
   * parent, not from the caller.
   */
  @Nullable
  private static JSType getReturnType(@NotNull JSType startFunction,
                                      @NotNull JSExpression methodExpression,
                                      @NotNull JSExpression[] arguments,
                                      @NotNull JSTypeDeclaration[] callArguments) {
    boolean includeConstructors = methodExpression.getParent() instanceof JSNewExpression;
    List<JSType> overloadTypes = chooseOverloadFunctionTypes(startFunction, methodExpression, arguments, callArguments);
    JSType overloadType = ContainerUtil.getFirstItem(overloadTypes);
    return overloadType == null ? null : JSTypeUtils.getNewOrReturnType(overloadType, includeConstructors);
  }

  /**
   * Works on precomputed candidates with generics not applied; constructors count when the call
   * itself is a new expression.
   */
  @NotNull
  public static List<JSType> chooseOverloadFunctionTypes(@NotNull List<JSType> candidates, @NotNull JSCallExpression callExpression) {
    final JSTypeDeclaration[] generics = TypeScriptPsiUtil.getNestedTypeArguments(callExpression);
    boolean includeConstructors = callExpression instanceof JSNewExpression;
    return chooseOverloadFunctionTypes(
      candidates,
      callExpression.getMethodExpression(),
      callExpression.getArguments(),
      generics,
      includeConstructors,
      false
    );
  }

  /**
   * Collects candidate signatures for the callee type, then ranks them with generics applied. An
   * empty candidate list returns at once.
   */
  @NotNull
  public static List<JSType> chooseOverloadFunctionTypes(@NotNull JSType startFunction,
                                                         @NotNull JSExpression methodExpression,
                                                         @NotNull JSExpression[] arguments,
                                                         @NotNull JSTypeDeclaration[] callArguments) {
    boolean includeConstructors = methodExpression.getParent() instanceof JSNewExpression;
    final List<JSType> candidates = getFunctionType(startFunction, includeConstructors).collect(Collectors.toList());

    if (candidates.size() == 0) return ContainerUtil.emptyList();
    return chooseOverloadFunctionTypes(candidates, methodExpression, arguments, callArguments, includeConstructors, true);
  }

  /**
   * Ranks candidates against the call. Argument types are computed once, then fitted to each
   * candidate's declaring element and wrapped as decorators. The first ASSIGNABLE_EXACT candidate
   * wins alone. Otherwise the list holds the candidates of the best (lowest ordinal) priority
   * seen, and ASSIGNABLE candidates replace but never accumulate. Priority is judged on the
   * signature as declared, while the returned signature has TypeScript generics applied when
   * requested.
   */
  @NotNull
  public static List<JSType> chooseOverloadFunctionTypes(@NotNull List<JSType> candidates,
                                                         @NotNull JSExpression methodExpression,
                                                         @NotNull JSExpression[] arguments,
                                                         @NotNull JSTypeDeclaration[] callTypeArguments,
                                                         boolean includeConstructors,
                                                         boolean applyGenerics) {
    List<JSType> argumentTypes =
      TypeScriptGenericTypesEvaluator.getArgumentTypesForSignatureChecking(arguments, true);

    List<JSType> resultCandidates = ContainerUtil.newSmartList();
    // UNKNOWN has the highest ordinal, so the first concrete function candidate always enters the
    // list.
    OverloadPriority candidatePriority = OverloadPriority.UNKNOWN;
    final ProcessingContext processingContext = JSTypeComparingCacheService.getProcessingContextWithCache(methodExpression);
    // CALL_ENV_KEY is set on the shared cached context before any assignability test runs.
    processingContext.put(JSTypeBaseImpl.CALL_ENV_KEY, true);
    for (JSType rawType : candidates) {
      // Candidates that are not concrete function types, such as record types, are skipped and
      // never returned.
      if (!(rawType instanceof JSFunctionTypeImpl)) continue;

      JSFunctionTypeImpl type = (JSFunctionTypeImpl)rawType;
      JSType result = type;

      final JSTypeSource source = type.getSource();
      boolean typeScript = source.isTypeScript();
      PsiElement sourceElement = source.getSourceElement();

      final TypeScriptTypeParameter[] tsTypeParameters =
        TypeScriptPsiUtil.getTypeParametersForOwner(sourceElement);

      // Arguments are re-typed per candidate because the contextual mapping takes the candidate's
      // source element.
      List<JSType> actualArguments = argumentTypes.stream().map(el -> TypeScriptGenericTypesEvaluator.getExplicitTypeOrAnyIfTypeScript(
        methodExpression,
        TypeScriptSignatureChooser.mapContextualTypeForOverload(el, sourceElement)
      )).collect(Collectors.toList());

      final List<JSParameterTypeDecorator> decorators = getParameterTypeDecorators(actualArguments);

      if (tsTypeParameters.length > 0 && applyGenerics) {
        result =
          TypeScriptGenericTypesEvaluator.applyTypeScriptGenericArguments(type, methodExpression, includeConstructors, callTypeArguments);
      }

      final OverloadPriority priority =
        checkOverload(type, decorators, actualArguments, callTypeArguments, tsTypeParameters, processingContext, typeScript);

      if (priority == OverloadPriority.ASSIGNABLE_EXACT) {
        return Collections.singletonList(result);
      }
      // For example, priorities NOT_ASSIGNABLE_PARAMETERS, ASSIGNABLE, ASSIGNABLE leave only the
      // second candidate. The first replaces UNKNOWN, the second has a lower ordinal and replaces
      // it, and the third is not lower, so it is dropped.
      if (candidatePriority != priority || priority == OverloadPriority.ASSIGNABLE) {
        if (candidatePriority.ordinal() > priority.ordinal()) {
          resultCandidates.clear();
          resultCandidates.add(result);
          candidatePriority = priority;
        }
      }
      else {
        resultCandidates.add(result);
      }
    }
    return resultCandidates;
  }

  /**
   * Ranks one signature from worst to best: wrong argument count, too many explicit type
   * arguments, arguments not assignable, then assignable. A failed assignability check ranks
   * higher when the count equals the declared parameter count exactly. An assignable signature is
   * exact when no explicit type arguments are given or their count equals the type parameters;
   * fewer explicit arguments give ASSIGNABLE.
   */
  private static OverloadPriority checkOverload(@NotNull JSFunctionTypeImpl type,
                                                @NotNull List<JSParameterTypeDecorator> decorators,
                                                @NotNull List<JSType> actualArguments,
                                                @NotNull JSTypeDeclaration[] callTypeArguments,
                                                final TypeScriptTypeParameter[] tsTypeParameters,
                                                @NotNull ProcessingContext processingContext,
                                                boolean typeScript) {
    int argumentsLength = actualArguments.size();

    List<JSParameterTypeDecorator> parameters = type.getParameters();
    int min = TypeScriptSignatureChooser.getMinArgumentCount(parameters);
    int max = TypeScriptSignatureChooser.getMaxArgumentCount(parameters);
    // The count check comes first, so no types are compared for a signature of the wrong arity.
    if (!(min <= argumentsLength && argumentsLength <= max)) {
      return OverloadPriority.INCORRECT_PARAMETERS_LENGTH;
    }
    if (callTypeArguments.length > tsTypeParameters.length) {
      return OverloadPriority.INCORRECT_GENERICS_LENGTH;
    }
    // typescript comes from the candidate's source and both assignment flags are off, so this is a
    // call check.
    if (!areArgumentsAssignable(type.getParameters(), decorators, processingContext, false, false, typeScript)) {
      return argumentsLength == parameters.size()
             ? OverloadPriority.NOT_ASSIGNABLE_SAME_PARAMETERS_LENGTH
             : OverloadPriority.NOT_ASSIGNABLE_PARAMETERS;
    }
    if (callTypeArguments.length == 0 || tsTypeParameters.length == callTypeArguments.length) {
      return OverloadPriority.ASSIGNABLE_EXACT;
    }
    return OverloadPriority.ASSIGNABLE;
  }

  /**
   * Looks up the generic parameter names stored in JSGenericsIndex for the base's resolved text
   * and substitutes by name only if their count matches the arguments. Names [K, V] with arguments
   * [string, number] map K to string and V to number; a count mismatch returns resultType
   * unchanged.
   */
  private static JSType applyJSGenericsForType(List<JSType> generics, JSType type, PsiFile scope, JSType resultType) {
    final List<String> genericParameters = JSGenericsIndex.findGenericParameters(type.getResolvedTypeText(), scope);

    if (genericParameters != null && genericParameters.size() == generics.size()) {
      Map<String, JSType> map = ContainerUtil.newHashMap(genericParameters, generics);
      resultType = JSTypeUtils.applyGenericArguments(resultType, map);
    }
    return resultType;
  }

  /**
   * Rewraps type with genericType's arguments and outer arguments; if either is null, type is
   * returned as is.
   */
  @Nullable
  private static JSType wrapWithGenerics(@Nullable JSType type, @Nullable final JSGenericTypeImpl genericType) {
    return genericType != null && type != null
           ? new JSGenericTypeImpl(genericType.getSource(), type, genericType.getArguments(), genericType.getOuterArguments()) : type;
  }

  /**
   * Accepts a function type, optionally wrapped in a generic. A call gets the return type;
   * construction prefers the construct type and falls back to the return type. The generic wrapper
   * is reapplied to the result, and non-function input, including null, gives null.
   */
  @Nullable
  public static JSType getNewOrReturnType(@Nullable JSType rawType, boolean includeConstructors) {
    JSFunctionTypeImpl functionType = null;
    JSGenericTypeImpl genericType = null;
    if (rawType instanceof JSGenericTypeImpl) {
      genericType = (JSGenericTypeImpl)rawType;
      rawType = ((JSGenericTypeImpl)rawType).getType();
    }
    if (rawType instanceof JSFunctionTypeImpl) {
      functionType = (JSFunctionTypeImpl)rawType;
    }
    if (functionType == null) return null;

    if (!includeConstructors) {
      return wrapWithGenerics(functionType.getReturnType(), genericType);
    }
    JSType type = functionType.getNewType();
    return wrapWithGenerics(type == null ? functionType.getReturnType() : type, genericType);
  }

  /**
   * Default normalization, with indexed access types expanded too.
   */
  @Nullable
  @Contract("!null -> !null")
  public static JSType getValuableType(@Nullable JSType type) {
    return getValuableType(type, false, true);
  }

  /**
   * With expandIndexers false, TypeScript indexed access types are left unsubstituted.
   */
  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType getValuableType(@Nullable JSType type, boolean expandIndexers) {
    return getValuableType(type, false, expandIndexers);
  }

  /**
   * Normalizes a type: decorations are removed, then a strict JavaScript-sourced named type is
   * replaced by its typedef, at most once per path, or an evaluable type is substituted.
   * Substitution repeats until it returns the same object. The source is read before unwrapping,
   * so the typedef test uses the outer decoration's source.
   */
  @Nullable
  @Contract("!null, _, _ -> !null")
  private static JSType getValuableType(@Nullable JSType type, boolean typedefExpanded, boolean expandIndexers) {
    if (type == null) return null;

    JSTypeSource source = type.getSource();
    type = unwrapDecorations(type);
    if (type instanceof JSTypeImpl && !typedefExpanded) {
      if (source.isStrict() && source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
        JSType typedefValue = JSTypeEvaluateManager.expandTypedefs(source.getScope(), type.getTypeText());
        if (typedefValue != null) {
          return getValuableType(typedefValue, true, expandIndexers);
        }
      }
    }
    else if (type instanceof JSEvaluableType &&
             (expandIndexers || !(type instanceof TypeScriptIndexedAccessJSTypeImpl))) {
      // Types with incomplete substitution are substituted completely; others take one step, and
      // the recursion repeats it to a fixed point.
      JSType substitute = type instanceof JSTypeWithIncompleteSubstitution
                          ? ((JSTypeWithIncompleteSubstitution)type).substituteCompletely()
                          : type.substitute();
      if (substitute != type) {
        return getValuableType(substitute, typedefExpanded, expandIndexers);
      }
    }
    return type;
  }

  @Nullable
  @Contract("!null -> !null")
  public static JSType unwrapDecorations(@Nullable JSType type) {
    // Strips nested decorations until a non-decorated type is reached.
    return type instanceof JSDecoratedTypeImpl ? unwrapDecorations(((JSDecoratedTypeImpl)type).getType()) : type;
  }

  public static boolean canBeCalledWithArguments(@Nullable JSType functionType,
                                                 List<JSType> arguments,
                                                 boolean inNewExpression,
                                                 @NotNull ProcessingContext processingContext) {
    // The context is marked as a call check before the walk starts without a visited set.
    processingContext.put(JSTypeBaseImpl.CALL_ENV_KEY, true);
    return canBeCalledWithArguments(functionType, arguments, inNewExpression, processingContext, null);
  }

  /**
   * Answers whether the arguments fit some signature. Null, any, the primitive Function and
   * TypeScript null count as callable. Function types check their parameters, composites succeed
   * if any member does, and record types check the signatures whose new flag equals
   * inNewExpression. Otherwise one substitution step is tried. A revisited type answers true, so a
   * cycle never rejects a call.
   */
  private static boolean canBeCalledWithArguments(@Nullable JSType functionType,
                                                  List<JSType> arguments,
                                                  boolean inNewExpression,
                                                  @NotNull ProcessingContext processingContext,
                                                  @Nullable Set<JSResolvedTypeId> visited) {
    if (functionType == null) return true;

    if (functionType instanceof JSAnyType || functionType instanceof JSPrimitiveFunctionType) return true;

    if (functionType instanceof JSNullType && functionType.isTypeScript()) return true;

    if (visited != null && !checkTypeForVisited(functionType, visited)) {
      return true;
    }

    if (functionType instanceof JSFunctionTypeImpl) {
      final boolean typescript = functionType.isTypeScript();
      return areArgumentsAssignable(((JSFunctionTypeImpl)functionType).getParameters(), getParameterTypeDecorators(arguments), processingContext, false, false, typescript);
    }
    else if (functionType instanceof JSCompositeTypeImpl) {
      if (visited == null) {
        visited = ContainerUtil.newHashSet();
      }
      for (JSType type : ((JSCompositeTypeImpl)functionType).getTypes()) {
        if (canBeCalledWithArguments(type, arguments, inNewExpression, processingContext, visited)) {
          return true;
        }
      }
    }
    else if (functionType instanceof JSRecordType) {
      for (JSRecordType.CallSignature typeMember : ((JSRecordType)functionType).getCallSignatures()) {
        if (typeMember.hasNew() == inNewExpression &&
            canBeCalledWithArguments(typeMember.getFunctionType(), arguments, inNewExpression, processingContext, visited)) {
          return true;
        }
      }
    }
    JSType substitute = functionType.substitute();
    if (substitute != functionType) {
      if (visited == null) {
        visited = ContainerUtil.newHashSet();
      }
      return canBeCalledWithArguments(substitute, arguments, inNewExpression, processingContext, visited);
    }
    return false;
  }

  private static boolean checkTypeForVisited(@NotNull JSType type, @NotNull Collection<JSResolvedTypeId> visited) {
    return visited.add(type.getResolvedTypeId());
  }

  /**
   * Normalizes, then TypeScript-sourced types take one more substitution step; other types are
   * returned normalized.
   */
  @Deprecated
  @Contract("!null -> !null")
  public static JSType resolveType(@Nullable JSType type) {
    type = getValuableType(type);
    return type == null ? null : type.getSource().getLanguage() == JSTypeSource.SourceLanguage.TS ? type.substitute() : type;
  }

  /**
   * Walks parameters and arguments in step. Once a rest entry appears on a side, its type is
   * reused past that side's end, and rest or optional marks make the remainder of that side
   * optional. A missing parameter passes only for JavaScript function assignment or optional
   * remaining arguments. A missing argument passes only if remaining parameters are optional or
   * for TypeScript function assignment. Each pair needs the argument assignable to the parameter,
   * or the reverse in non-JSDoc function assignment. Null arguments match only an empty list.
   */
  public static boolean areArgumentsAssignable(@NotNull List<JSParameterTypeDecorator> parameters,
                                               @Nullable List<JSParameterTypeDecorator> arguments,
                                               @Nullable ProcessingContext processingContext,
                                               boolean functionAssignment,
                                               boolean jsDocFunctionAssignment,
                                               boolean typescript) {
    if (arguments == null) return parameters.isEmpty();
    // TypeScript call checks first require the argument count to fit the minimum and maximum;
    // function assignment skips this.
    if (typescript && !functionAssignment) {
      int min = TypeScriptSignatureChooser.getMinArgumentCount(parameters);
      int max = TypeScriptSignatureChooser.getMaxArgumentCount(parameters);
      int argumentSize = arguments.size();

      if (!(min <= argumentSize && argumentSize <= max)) return false;
    }

    Iterator<JSParameterTypeDecorator> paramIterator = parameters.iterator();
    Iterator<JSParameterTypeDecorator> argIterator = arguments.iterator();

    Ref<JSType> paramRestType = null;
    Ref<JSType> argRestType = null;
    boolean remainingArgumentsAreOptional = false;
    boolean remainingParametersAreOptional = false;

    for (; ; ) {
      // The loop ends only when both lists are exhausted, even if a rest type would continue
      // either side.
      if (!paramIterator.hasNext() && !argIterator.hasNext()) break;

      JSType parameter;
      JSParameterTypeDecorator parameterTypeDecorator = null;
      boolean hasParameter = true;
      if (paramIterator.hasNext()) {
        parameterTypeDecorator = paramIterator.next();
        parameter = parameterTypeDecorator.getType();
      }
      else if (paramRestType != null) {
        parameter = paramRestType.get();
      }
      else {
        hasParameter = false;
        parameter = null;
      }

      if (parameterTypeDecorator != null && parameterTypeDecorator.isRest()) {
        paramRestType = Ref.create(parameter);
        remainingParametersAreOptional = true;
      }

      if (parameterTypeDecorator != null && parameterTypeDecorator.isOptional()) {
        remainingParametersAreOptional = true;
      }

      JSType argument;
      JSParameterTypeDecorator argumentTypeDecorator = null;
      boolean hasArgument = true;
      if (argIterator.hasNext()) {
        argumentTypeDecorator = argIterator.next();
        argument = argumentTypeDecorator.getType();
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

      // An argument is left with no parameter.
      if (!hasParameter) {
        return functionAssignment && !typescript || remainingArgumentsAreOptional;
      }
      else if (!hasArgument) {
        // A parameter is left with no argument.
        return remainingParametersAreOptional || functionAssignment && typescript;
      }
      else {
        // A null parameter type accepts anything, as isAssignableType shows.
        if (!isAssignableType(parameter, argument, processingContext) &&
            !(functionAssignment && !jsDocFunctionAssignment && isAssignableType(argument, parameter, processingContext))) return false;
      }
    }
    // After all pairs match, one case still fails. It is JavaScript function assignment where the
    // parameters never became optional or rest, while the arguments did, or had a rest in JSDoc
    // mode. Everything else is accepted.
    return !typescript && functionAssignment && !remainingParametersAreOptional && paramRestType == null &&
           (remainingArgumentsAreOptional || (jsDocFunctionAssignment && argRestType != null)) ? false : true;
  }

  /**
   * True when the names are equal or one is a prefix of the other ending at a dot. So a.b and
   * a.b.c are related, while a.b and a.bc, or a.b and a.c, are not. The loop compares the common
   * prefix, and the tail test looks for a dot in the longer name right after it.
   */
  public static boolean haveAncestorChildRelation(@NotNull String qname1, @NotNull String qname2) {
    int i;
    for (i = 0; i < qname1.length() && i < qname2.length(); i++) {
      if (qname1.charAt(i) != qname2.charAt(i)) return false;
    }
    return qname1.length() == qname2.length() ||
           i < qname1.length() && qname1.charAt(i) == '.' ||
           i < qname2.length() && qname2.charAt(i) == '.';
  }

  public static JSType applyGenericArguments(@Nullable JSType type,
                                             @Nullable final Map<String, JSType> typeArguments,
                                             final boolean call,
                                             @Nullable final JSGenericTypesEvaluator.GenericErrorReporter report) {
    return applyGenericArguments(type, typeArguments, call, report, false);
  }

  /**
   * Replaces generic parameters and named types whose type text is a key of typeArguments,
   * throughout the type. call marks generic parameters as call-environment before the lookup. When
   * a substituted parameter's constraint rejects the argument, report gets an error and the
   * constraint replaces the argument. skipSelf leaves matched types in place, and local named
   * types without a mapping become generics over the whole map. A null or empty map returns the
   * type unchanged.
   */
  public static JSType applyGenericArguments(@Nullable JSType type,
                                             @Nullable final Map<String, JSType> typeArguments,
                                             final boolean call,
                                             @Nullable final JSGenericTypesEvaluator.GenericErrorReporter report,
                                             final boolean skipSelf) {
    if (type == null || typeArguments == null || typeArguments.isEmpty()) return type;

    return type.transformTypeHierarchy(
      new JSRecursiveExpandTransformer(true) {
        @Override
        @NotNull
        protected JSType processExpanded(@NotNull JSType type) {
          // Generic arguments are mapped first with this same transformer, and a new generic is
          // built only when some argument object changed.
          if (type instanceof JSGenericTypeImpl) {
            List<JSType> initialArguments = ((JSGenericTypeImpl)type).getArguments();
            List<JSType> processedArguments = applyCompositeMappingForArguments(type, initialArguments);
            if (!ContainerUtil.equalsIdentity(processedArguments, initialArguments)) {
              type = new JSGenericTypeImpl(
                type.getSource(),
                ((JSGenericTypeImpl)type).getType(),
                processedArguments,
                ((JSGenericTypeImpl)type).getOuterArguments()
              );
            }
          }

          if (type instanceof JSGenericParameterImpl) {
            JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
            JSType newConstraintType = constraintType != null ? applyCompositeMapping(constraintType, this) : null;
            // The constraint is mapped with this transformer, and the identity check avoids
            // rebuilding an unchanged parameter.
            if (constraintType != newConstraintType) {
              type = new JSGenericParameterImpl(((JSGenericParameterImpl)type).getName(), type.getSource(),
                                                newConstraintType, ((JSGenericParameterImpl)type).isCallEnvironment());
            }
          }

          if (type instanceof JSTypeImpl || type instanceof JSGenericParameterImpl) {

            if (call)
              type = TypeScriptUtil.setCallEnvironmentIfGenericParameterType(type);

            // The key is the type's own text, so T maps through {T: string} to string.
            JSType jsType = typeArguments.get(type.getTypeText());
            // A typeof argument is evaluated, so the value's type is substituted instead of the
            // typeof wrapper.
            if (jsType instanceof JSTypeofTypeImpl) {
              jsType = ((JSTypeofTypeImpl)jsType).evaluateType();
            }
            if (jsType != null) {
              // With skipSelf the matched type is kept; only its arguments and constraint were
              // rewritten above.
              if (skipSelf) return type;
              if (type instanceof JSGenericParameterImpl) {
                JSType constraintType = applyCompositeMapping(((JSGenericParameterImpl)type).getConstraintType(), this);
                if (report != null &&
                    constraintType != null &&
                    !constraintType.isDirectlyAssignableType(jsType, null)) {
                  PsiElement sourceElement = type.getSource().getSourceElement();
                  TypeScriptPropertySignature propertySignature = PsiTreeUtil.getContextOfType(sourceElement, TypeScriptPropertySignature.class);

                  // The error is suppressed inside an optional property signature, but the
                  // constraint still replaces the argument.
                  if (propertySignature == null || !propertySignature.isOptional()) {
                    report.error("typescript.validation.cannot.find.best.common.type");
                  }
                  return constraintType;
                }
              }
              // The substituted argument is mapped again, so with {T: Array<U>, U: number}, T
              // becomes Array<number>.
              return applyCompositeMapping(jsType, this);
            }

            if (type instanceof JSResolvableType) {
              final JSResolvedTypeInfo resolvedType = ((JSResolvableType)type).resolveType();
              // A local type with no mapping becomes a generic carrying the whole map as its
              // arguments.
              if (resolvedType != null && resolvedType.isLocal()) {
                return new JSGenericTypeImpl(type.getSource(), type, typeArguments);
              }
            }
          }
          else if (type instanceof JSGenericTypeImpl) {
            // Local generic bases keep their arguments and gain the map as outer arguments, united
            // with any existing ones.
            JSType result = concatGenericsToJSGenericTypeIfNestedLocal((JSGenericTypeImpl)type, typeArguments);
            if (result != null) return result;
          }
          return type;
        }

        @NotNull
        public List<JSType> applyCompositeMappingForArguments(@NotNull JSType type, @NotNull List<JSType> initialArguments) {
          List<JSType> processedArguments = ContainerUtil.newArrayListWithCapacity(initialArguments.size());
          boolean stop = false;
          JSResolvedTypeId ownId = type.getResolvedTypeId();
          for (JSType subst : typeArguments.values()) {
            if (subst != null && Objects.equals(ownId, subst.getResolvedTypeId())) {
              stop = true;
              break;
            }
          }
          for (JSType arg : initialArguments) {
            processedArguments.add(stop ? arg : applyCompositeMapping(arg, this));
          }
          return processedArguments;
        }
      }
    );
  }

  /**
   * Runs applyCompositeMapping under RecursionManager, keyed by the type's resolved id. A nested
   * run for the same id gets null, and then the input is returned unchanged; null input gives
   * null.
   */
  @Nullable
  @Contract("null, _ -> null")
  private static JSType applyCompositeMappingNoRecurse(@Nullable JSType constraintType, @NotNull Function<JSType, JSType> map) {
    JSType result =
      constraintType == null ? null : RecursionManager.doPreventingRecursion(constraintType.getResolvedTypeId(), false, () -> applyCompositeMapping(constraintType, map));
    return result == null ? constraintType : result;
  }

  /**
   * Gives null unless the base is a local resolvable type whose text is not itself a key of
   * typeArguments. In that case the result is a copy whose outer arguments are typeArguments
   * united with the existing outer ones.
   */
  private static JSType concatGenericsToJSGenericTypeIfNestedLocal(final JSGenericTypeImpl genericType,
                                                                   @NotNull final Map<String, JSType> typeArguments) {
    JSType innerType = genericType.getType();
    if (innerType instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)innerType).resolveType();
      if (resolvedType != null && resolvedType.isLocal()) {
        JSType jsType = typeArguments.get(innerType.getTypeText());
        if (jsType == null) {
          Map<String, JSType> newOuterArguments = typeArguments;
          Map<String, JSType> outerArguments = genericType.getOuterArguments();
          if (!outerArguments.isEmpty()) {
            newOuterArguments = ContainerUtil.union(newOuterArguments, outerArguments);
          }
          return new JSGenericTypeImpl(genericType.getSource(), innerType, genericType.getArguments(), newOuterArguments);
        }
      }
    }
    return null;
  }

  public static JSType applyGenericArguments(@NotNull JSType type,
                                             @Nullable Map<String, JSType> typeArguments,
                                             @Nullable JSGenericTypesEvaluator.GenericErrorReporter report) {
    return applyGenericArguments(type, typeArguments, false, report);
  }

  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType applyGenericArguments(@Nullable JSType type, @Nullable final Map<String, JSType> typeArguments) {
    return applyGenericArguments(type, typeArguments, false, null);
  }

  @Nullable
  @Contract("!null, _, _ -> !null")
  public static JSType applyGenericArguments(@Nullable JSType type, @Nullable final Map<String, JSType> typeArguments, final boolean skipSelf) {
    return applyGenericArguments(type, typeArguments, false, null, skipSelf);
  }

  /**
   * Turns every named type whose text is in the set into a generic parameter of that name, so with
   * {T} the T inside Array<T> becomes a parameter. Null and an empty set return the input.
   */
  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType addGenericParameters(@Nullable JSType type, @NotNull final Set<String> genericParameters) {
    if (type == null || genericParameters.isEmpty()) return type;

    return applyCompositeMapping(
      type,
      t -> t instanceof JSTypeImpl && genericParameters.contains(t.getTypeText()) ? new JSGenericParameterImpl(t.getTypeText(), t.getSource())
                                                                                  : t
    );
  }

  /**
   * f is applied over the whole type hierarchy; null input gives null.
   */
  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType applyCompositeMapping(@Nullable JSType type, @NotNull Function<JSType, JSType> f) {
    return transformTypeHierarchySafe(type, f);
  }

  /**
   * Searches the type and all of its children for a generic parameter.
   */
  public static boolean hasGenericParameter(@Nullable JSType type) {
    return hasTypes(type, JSGenericParameterImpl.class);
  }

  public static boolean hasTypes(@Nullable JSType type, @NotNull final Class<?>... typeClasses) {
    return hasTypes(type, false, typeClasses);
  }

  /**
   * Uses isInstance, so subclasses of the given classes match too.
   */
  public static boolean hasTypes(@Nullable JSType type,
                                 final boolean expandTypeOfType,
                                 @NotNull final Class<?>... typeClasses) {
    return hasTypes(type, expandTypeOfType, t -> {
      for (Class<?> typeClass : typeClasses) {
        if (typeClass.isInstance(t)) return true;
      }
      return false;
    });
  }

  /**
   * Tests the root, then visits children recursively. The visitor stops descending below a match
   * but still visits siblings, since it only sets the result. With expandTypeOfType, a typeof
   * node's evaluated type is visited instead of its children. Cancellation is checked at every
   * visited node.
   */
  public static boolean hasTypes(@Nullable JSType type, boolean expandTypeOfType, @NotNull final Condition<JSType> condition) {
    if (type == null) return false;

    if (condition.value(type)) return true;

    final Ref<Boolean> result = Ref.create(Boolean.FALSE);

    type.acceptChildren(new JSRecursiveTypeVisitor(expandTypeOfType) {
      @Override
      public void visitJSType(@NotNull JSType typeToVisit) {
        ProgressManager.checkCanceled();
        if (condition.value(typeToVisit)) {
          result.set(Boolean.TRUE);
          return;
        }
        if (expandTypeOfType && typeToVisit instanceof JSTypeofTypeImpl) {
          ((JSTypeofTypeImpl)typeToVisit).evaluateType().accept(this);
          return;
        }
        super.visitJSType(typeToVisit);
      }
    });

    return result.get();
  }

  /**
   * Typeof expansion is on, so a this type inside an evaluated typeof also counts.
   */
  public static boolean hasThisGenericType(@Nullable JSType type) {
    return hasTypes(type, true, TypeScriptGenericThisTypeImpl.class);
  }

  @Deprecated
  @Contract("!null, _ -> !null")
  public static JSType copyWithNewSourceRecursive(@Nullable JSType type, @NotNull JSTypeSource source) {
    if (type == null) return null;
    return source == type.getSource() ? type : JSTypeBaseImpl.replaceSourceRecursive(type, source);
  }

  @Contract("!null, _ -> !null")
  public static JSType copyWithStrictRecursive(@Nullable JSType type, final boolean strict) {
    if (type == null) return null;
    return type.transformTypeHierarchy(new Function<JSType, JSType>() {
      @Override
      public JSType fun(@Nullable JSType type) {
        if (type == null || type.getSource().isStrict() == strict) return type;
        JSType newType = JSTypeUtils.copyWithStrict(type, strict);
        return newType != type ? newType.transformTypeHierarchy(this) : type;
      }
    });
  }

  @Contract("!null, _ -> !null")
  public static JSType copyWithStrict(@Nullable final JSType type, boolean strict) {
    if (type == null) return null;
    JSType newType = type.copyWithStrict(strict);
    return newType;
  }

  /**
   * Returns only the options to add to an existing set of types, not the merged list. A non-strict
   * composite option is split into members, and each is skipped if an existing type has the same
   * simple text. New types are added while the running count is at most five, or always for
   * TypeScript options. Past that, any is added instead, unless the existing types already hold
   * any. So six existing types plus a new JavaScript type add any.
   */
  @NotNull
  public static List<JSType> addPossibleOption(@NotNull final Collection<JSType> types, @NotNull JSType newOption) {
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
      newOption instanceof JSCompositeTypeImpl && !optionSource.isStrict()
      ? ((JSCompositeTypeImpl)newOption).getTypes()
      : Collections.singletonList(newOption);

    final List<JSType> result = new SmartList<>();

    // With no existing types every option is taken, with no size limit.
    if (types.isEmpty()) {
      result.addAll(typesToAdd);
      return result;
    }

    for (JSType typeToAdd : typesToAdd) {
      boolean alreadyPresent = false;

      final String typeToAddText = typeToAdd.getTypeText(JSType.TypeTextFormat.SIMPLE);

      for (JSType addedType : types) {
        if (StringUtil.equals(typeToAddText, addedType.getTypeText(JSType.TypeTextFormat.SIMPLE))) {
          alreadyPresent = true;
          break;
        }
      }
      if (!alreadyPresent) {
        if (newOption.isTypeScript() || typesCount <= 5) {
          result.add(typeToAdd);
          typesCount++;
        }
        else if (!hasAnyType) {
          result.add(JSAnyType.get(optionSource.getScope(), false));
          typesCount++;
        }
      }
    }
    return result;
  }

  /**
   * Visits every intermediate type with unions substituted and no recursion. The JSTypeProcessor's
   * own outcome is ignored, since the wrapper always returns true.
   */
  public static boolean processExpandedType(final JSTypeProcessor processor,
                                            final JSType type,
                                            @NotNull final JSEvaluateContext context,
                                            final PsiElement source) {
    return processExpandedType(t -> {
      processor.process(t, context, source);
      return true;
    }, type, true, false, false);
  }

  /**
   * Default walk: recursive, unions split member by member, and only final expanded types reach
   * the processor.
   */
  public static boolean processExpandedType(@NotNull final Processor<JSType> processor,
                                            @Nullable final JSType type) {
    return processExpandedType(processor, type, false, true, true);
  }

  public static boolean processExpandedType(@NotNull final Processor<JSType> processor,
                                            @Nullable final JSType type,
                                            final boolean substituteUnionsAndIntersections,
                                            final boolean recurse,
                                            final boolean processOnlyFinalType) {
    return processExpandedType(processor, type, substituteUnionsAndIntersections, recurse, processOnlyFinalType, null);
  }

  /**
   * Creates the visited set lazily, seeded with the starting type's id so a cycle back to it
   * stops.
   */
  private static Set<JSResolvedTypeId> getOrCreateProcessingSet(@NotNull final JSType type,
                                                                @Nullable final Set<JSResolvedTypeId> processedTypeIds) {
    if (processedTypeIds != null) return processedTypeIds;

    Set<JSResolvedTypeId> set = ContainerUtil.newHashSet();
    set.add(type.getResolvedTypeId());
    return set;
  }

  /**
   * Expands a type and feeds the results to processor. Unions and intersections are split, or, for
   * strict TypeScript unions with the flag set, replaced by their substitution. Strict named types
   * without a class become their typedef, decorations are unwrapped, and this types and incomplete
   * substitutions are substituted. processOnlyFinalType passes only fully expanded types,
   * otherwise each step. The processor's return value is ignored; false means revisited or
   * expanded, and true means final or typedef found with recursion off.
   */
  public static boolean processExpandedType(@NotNull final Processor<JSType> processor,
                                            @Nullable final JSType type,
                                            final boolean substituteUnionsAndIntersections,
                                            final boolean recurse,
                                            final boolean processOnlyFinalType,
                                            @Nullable Set<JSResolvedTypeId> processedTypeIds) {
    if (type != null) {
      if (processedTypeIds != null) {
        // The revisit guard is active only once a set exists; a first call with null skips it.
        if (!processedTypeIds.add(type.getResolvedTypeId())) return false;
      }
    }

    if (type instanceof JSUnionOrIntersectionType) {
      boolean isStrictTypeScript = JSTypeCastUtil.isStrictTypeScriptUnionType((JSUnionOrIntersectionType)type);

      if (isStrictTypeScript && substituteUnionsAndIntersections) {
        JSType resolveUnionType = type.substitute();
        // The substituted union reaches the processor even with processOnlyFinalType set, and it
        // is not expanded further.
        processor.process(resolveUnionType);
      }
      else {
        processedTypeIds = getOrCreateProcessingSet(type, processedTypeIds);
        for (JSType jsType : ((JSUnionOrIntersectionType)type).getTypes()) {
          if (!processOnlyFinalType) processor.process(jsType);
          if (recurse) processExpandedType(processor, jsType, substituteUnionsAndIntersections, true, processOnlyFinalType, processedTypeIds);
        }
      }
      return false;
    }
    else if (type instanceof JSTypeImpl) {
      JSTypeSource typeSource = type.getSource();
      JSType typedefValue;

      // resolveClass() must be null, so a named type that resolves to a class is not treated as a
      // typedef. A fresh ProcessingContext is used for the typedef lookup.
      if (typeSource.isStrict() && type.resolveClass() == null &&
          (typedefValue = ((JSTypeImpl)type).getTypedef(null, new ProcessingContext())) != null) {

        if (!processOnlyFinalType) processor.process(typedefValue);
        if (!recurse) return true;

        return processExpandedType(processor, typedefValue, substituteUnionsAndIntersections, true, processOnlyFinalType, getOrCreateProcessingSet(type, processedTypeIds));
      }
    }
    else if (type instanceof JSDecoratedTypeImpl) {
      JSType jsType = ((JSDecoratedTypeImpl)type).getType();
      if (!processOnlyFinalType) processor.process(jsType);
      if (recurse) processExpandedType(processor, jsType, substituteUnionsAndIntersections, true, processOnlyFinalType, getOrCreateProcessingSet(type, processedTypeIds));
      return false;
    }

    // These substitutions come after the branches above, so a named type without a typedef also
    // reaches this check.
    if (type instanceof TypeScriptGenericThisTypeImpl || type instanceof JSTypeWithIncompleteSubstitution) {
      final JSType newType = type.substitute();
      if (type != newType) {
        if (!processOnlyFinalType) processor.process(newType);
        if (!recurse) return false;

        processExpandedType(processor, newType, substituteUnionsAndIntersections, true, processOnlyFinalType, getOrCreateProcessingSet(type, processedTypeIds));
        return false;
      }
    }

    if (processOnlyFinalType) {
      processor.process(type);
    }
    return true;
  }

  /**
   * Two types are compatible when equivalent, or, with a non-ActionScript context, when each is
   * directly assignable to the other. Null sides become any, and typeof sides are evaluated first.
   * A string literal matches any string type, and an array type matches the primitive Array and
   * ActionScript Vector generics in either order.
   */
  public static boolean areTypesCompatible(@Nullable JSType type1,
                                           @Nullable JSType type2,
                                           @Nullable ProcessingContext processingContext,
                                           @Nullable PsiElement psiContext) {
    if (type1 == null) {
      type1 = JSAnyType.get(psiContext, false);
    }
    if (type2 == null) {
      type2 = JSAnyType.get(psiContext, false);
    }

    if (type1 instanceof JSTypeofTypeImpl) {
      return areTypesCompatible(((JSTypeofTypeImpl)type1).evaluateType(), type2, processingContext, psiContext);
    }
    if (type2 instanceof JSTypeofTypeImpl) {
      return areTypesCompatible(type1, ((JSTypeofTypeImpl)type2).evaluateType(), processingContext, psiContext);
    }
    if (type1 instanceof JSStringLiteralTypeImpl) {
      return type2 instanceof JSStringType;
    }
    if (type2 instanceof JSStringLiteralTypeImpl) {
      return type1 instanceof JSStringType;
    }

    if (type1 instanceof JSArrayTypeImpl) {
      if (type2 instanceof JSPrimitiveArrayType) return true;
      if (JSGenericTypeImpl.isGenericActionScriptVectorType(type2)) return true;
    }
    if (type2 instanceof JSArrayTypeImpl) {
      if (type1 instanceof JSPrimitiveArrayType) return true;
      if (JSGenericTypeImpl.isGenericActionScriptVectorType(type1)) return true;
    }

    boolean eq = type1.isEquivalentTo(type2, processingContext);
    if (eq) return true;
    // With a null context only equivalence counts, so the mutual assignability test is skipped.
    if (psiContext != null && !DialectDetector.isActionScript(psiContext)) {
      return type1.isDirectlyAssignableType(type2, processingContext) && type2.isDirectlyAssignableType(type1, processingContext);
    }
    return false;
  }

  /**
   * Reads the declared or evaluated type of several element kinds. Implicit elements store type
   * text, which is parsed here, and getter functions give their return type. Named classes give a
   * static-context named type, and unnamed classes get a type built from the class itself. Other
   * elements give null.
   */
  public static @Nullable JSType getTypeOfElement(@Nullable PsiElement element) {
    // Checked before the JSImplicitElement branch, because this kind answers with a type object
    // directly.
    if (element instanceof JSLocalImplicitElementImpl) {
      return ((JSLocalImplicitElementImpl)element).getJSType();
    }
    if (element instanceof JSImplicitElement) {
      return JSTypeUtils.parseSerializedType(
        ((JSImplicitElement)element).getTypeString(),
        JSTypeSourceFactory.createTypeSource(element, true)
      );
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
      final String name = ((JSClass)element).getQualifiedName();

      if (StringUtil.isNotEmpty(name)) {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(element, false);

        return JSNamedType.createType(name, typeSource, JSContext.STATIC);
      }
      else {
        return TypeScriptTypeParser.buildTypeFromClass((JSClass)element, false);
      }
    }
    return null;
  }

  /**
   * TypeScript-sourced types are never Vector; otherwise a generic's base, or the type itself,
   * must be a named type spelled Vector.
   */
  public static boolean isActionScriptVectorType(@Nullable JSType type) {
    if (type != null && type.getSource().isTypeScript()) return false;
    if (type instanceof JSGenericTypeImpl) {
      type = ((JSGenericTypeImpl)type).getType();
    }
    return type instanceof JSTypeImpl && "Vector".equals(type.getTypeText());
  }

  /**
   * Default value text for number, boolean and string types; everything else, including null,
   * gives null.
   */
  public static String defaultValueOfType(@Nullable JSType retType) {
    if (retType instanceof JSNumberType) {
      return "0";
    }
    else if (retType instanceof JSBooleanType) {
      return "false";
    }
    else if (retType instanceof JSStringType) {
      return "\"\"";
    }
    else return null;
  }

  @Deprecated
  @NonNls
  public static String defaultValueOfType(@NonNls String retType) {
    if ("int".equals(retType) ||
        "uint".equals(retType) ||
        "Number".equals(retType)
      ) return "0";
    if ("Boolean".equals(retType)) return "false";
    if ("String".equals(retType)) return "\"\"";
    return "null";
  }

  /**
   * Element-type view of collections. Generic arguments are returned as is, a tuple through its
   * array form, and an array as its single element type. The primitive Array gives any with its
   * source's strictness, and other types give null.
   */
  @Nullable
  public static List<JSType> getGenericTypeArguments(@Nullable JSType type) {
    if (type instanceof JSGenericTypeImpl) {
      return ((JSGenericTypeImpl)type).getArguments();
    }
    else if (type instanceof JSTupleTypeImpl) {
      return getGenericTypeArguments(((JSTupleTypeImpl)type).toArrayType(true));
    }
    else if (type instanceof JSArrayTypeImpl) {
      return Collections.singletonList(((JSArrayTypeImpl)type).getType());
    }
    else if (type instanceof JSPrimitiveArrayType) {
      return Collections.singletonList(
        JSAnyType.get(type.getSource().getSourceElement(), ((JSPrimitiveArrayType)type).getSource().isStrict())
      );
    }
    return null;
  }

  /**
   * Keeps literal precision when the expected type needs it. The original is returned if the
   * expected type contains literals, or if an enum literal meets an expected string or number.
   * Otherwise literals are widened, and a widened enum literal becomes its enum's base type.
   */
  @Nullable
  public static JSType expandEnumAndLiteralTypeByExpectedType(@Nullable JSType original, @Nullable JSType expectedType) {
    if (containsLiteralTypes(expectedType) || isEnumLiteralWithContextNumberOrString(original, expectedType)) return original;

    return expandEnumLiteralIfNeeded(widenLiteralTypes(original));
  }

  private static boolean isEnumLiteralWithContextNumberOrString(@Nullable JSType expressionJSType, @Nullable JSType expectedType) {
    return isEnumLiteral(expressionJSType) && (expectedType instanceof JSStringType || expectedType instanceof JSNumberType);
  }

  /**
   * Uses the default processExpandedType walk, so union members are checked one by one, and
   * isLiteralType evaluates typeof types.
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
   * Literal types, type operator types and enum literals count directly. With expandTypeof, a
   * typeof is evaluated, or any other type is expanded recursively, and the result is checked
   * again with expansion off, so the recursion goes one level.
   */
  public static boolean isLiteralType(@Nullable JSType t, final boolean expandTypeof) {
    if (t instanceof JSLiteralType) return true;
    if (t instanceof TypeScriptTypeOperatorJSTypeImpl) return true;
    if (isEnumLiteral(t)) {
      return true;
    }
    if (expandTypeof) {
      if (t instanceof JSTypeofTypeImpl) {
        return isLiteralType(((JSTypeofTypeImpl)t).evaluateType(), false);
      }
      else {
        return isLiteralType(TypeScriptTypeRelations.expandTypeRecursive(t), false);
      }
    }
    return false;
  }

  /**
   * Resolves the named type and asks whether it refers to an enum member; unresolvable types give
   * false.
   */
  @Contract("null -> false")
  public static boolean isEnumLiteral(@Nullable JSType type) {
    if (!(type instanceof JSResolvableType)) return false;
    JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
    return info != null && info.isEnumLiteral();
  }

  /**
   * A union counts if any member, recursively, is a literal or such a union; only unions with a
   * literal-like part somewhere are searched.
   */
  @Contract("null -> false")
  public static boolean isLiteralOrCompositeWithLiteralType(@Nullable JSType type) {
    if (type == null) return false;
    if (isLiteralType(type, true)) return true;
    if (isUnionTypeWithLiteralCandidate(type)) {
      return ContainerUtil.exists(((JSUnionType)type).getTypes(), el -> isLiteralOrCompositeWithLiteralType(el));
    }
    return false;
  }

  /**
   * Like containsLiteralTypes, but string, number and boolean types and named types that resolve
   * to an enum also count.
   */
  @Contract("null -> false")
  public static boolean containsLiteralOrEnumOrPrimitiveTypes(@Nullable JSType type) {
    Ref<Boolean> hasLiteralOrPrimitiveOrEnum = Ref.create(false);
    processExpandedType(t -> {
      if (t instanceof JSStringType || t instanceof JSNumberType || t instanceof JSBooleanType || isLiteralType(t, true)) {
        hasLiteralOrPrimitiveOrEnum.set(true);
      }
      if (t instanceof JSTypeImpl) {
        JSResolvedTypeInfo info = ((JSTypeImpl)t).resolveType();
        if (info != null && info.isEnum()) {
          hasLiteralOrPrimitiveOrEnum.set(true);
        }
      }
      return true;
    }, type);
    return hasLiteralOrPrimitiveOrEnum.get();
  }

  /**
   * Only widened resolvable types that refer to an enum member are replaced by the enum literal's
   * base type; anything else, including null, is returned as is.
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
   * Widens literals that allow it to their primitive type and turns named types into widened
   * copies. A union with literal-like parts is rebuilt with each member widened; other types are
   * unchanged.
   */
  @Nullable
  @Contract(value = "null -> null")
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
      List<JSType> types = ((JSCompositeTypeImpl)type).getTypes();
      List<JSType> newTypes = ContainerUtil.newArrayListWithCapacity(types.size());
      for (JSType part : types)  {
        newTypes.add(widenLiteralTypes(part));
      }
      // The rebuilt type is a JSCompositeTypeImpl with the union's source, holding the widened
      // members.
      return new JSCompositeTypeImpl(type.getSource(), newTypes);
    }
    return type;
  }

  /**
   * Only unions qualify, and only if hasTypes finds a string, number or boolean literal or a named
   * type anywhere inside.
   */
  private static boolean isUnionTypeWithLiteralCandidate(@NotNull JSType type) {
    return type instanceof JSUnionType &&
           hasTypes(
             type,
             JSStringLiteralTypeImpl.class,
             JSNumberLiteralTypeImpl.class,
             JSBooleanLiteralTypeImpl.class,
             JSTypeImpl.class
           );
  }

  /**
   * Widens literals, turns null and undefined into any, lets typeof types widen, and normalizes
   * unions, intersections and tuples anywhere in the type. Without strictNullChecks, null and
   * undefined members are removed from unions; with it the union is only optimized.
   */
  public static JSType getApparentType(@Nullable JSType type) {
    type = widenLiteralTypes(type);
    if (type instanceof JSNullType || type instanceof JSUndefinedType) {
      return JSAnyType.getByTypeSource(type.getSource());
    }
    if (type instanceof JSTypeofTypeImpl) {
      if (((JSTypeofTypeImpl)type).isProhibitWidening()) {
        return ((JSTypeofTypeImpl)type).copyAllowingWidening();
      }
      return type;
    }
    if (hasTypes(type, JSUnionOrIntersectionType.class, JSTupleTypeImpl.class)) {
      Function<JSType, JSType> transformation = new Function<JSType, JSType>() {
        @Override
        public JSType fun(JSType type) {
          if (type instanceof JSUnionOrIntersectionType) {
            JSType optimizeTypeIfComposite = JSCompositeTypeImpl
              .optimizeTypeIfComposite(type, false,
                                       TypeScriptConfigUtil.strictNullChecks(type)
                                       ? JSCompositeTypeImpl.OptimizedKind.NOT_OPTIMIZED
                                       : JSCompositeTypeImpl.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED);
            // An optimized composite is transformed again, because its members may themselves be
            // composites or tuples.
            if (type != optimizeTypeIfComposite) return optimizeTypeIfComposite.transformTypeHierarchy(this);
          }
          if (type instanceof JSTupleTypeImpl) {
            // Tuples are rebuilt with each element transformed by this same function.
            return new JSTupleTypeImpl(type.getSource(), ((JSTupleTypeImpl)type).getTypes().stream()
              .map(t -> t.transformTypeHierarchy(this))
              .collect(Collectors.toList()), true);
          }
          return type;
        }
      };
      type = type.transformTypeHierarchy(transformation);
    }

    return type;
  }

  /**
   * Two string types give the named type string, in TypeScript only when at most one of them is a
   * literal. TypeScript otherwise defers to the composite common type. Other dialects keep type1
   * when the types are equivalent and fall back to any, so number and string give any.
   */
  public static JSType getCommonType(@NotNull JSType type1, @NotNull JSType type2, @Nullable DialectOptionHolder holder, boolean allowResolve) {
    final JSTypeSource source = type1.getSource();
    final boolean isTypeScript = holder != null && holder.isTypeScript;

    if (type1 instanceof JSStringType &&
        type2 instanceof JSStringType &&
        (!isTypeScript ||
         (!(type1 instanceof JSStringLiteralTypeImpl) ||
          !(type2 instanceof JSStringLiteralTypeImpl)))
      ) {
      return JSNamedType.createType("string", source, ((JSStringType)type1).isStaticOrInstance());
    }

    if (isTypeScript) {
      return JSCompositeTypeImpl.getCommonType(type1, type2, null, allowResolve);
    }

    if (type1.isEquivalentTo(type2, null, allowResolve)) {
      return type1;
    }
    return JSAnyType.get(source.getScope(), false);
  }

  /**
   * Replaces every part whose normalized form is a non-strict TypeScript type with any. The test
   * uses the normalized form, but the original part is what is kept when it passes.
   */
  @NotNull
  public static JSType replaceImplicitTypesWithAny(@NotNull JSType type) {
    JSType type1 = type.transformTypeHierarchy(t -> {
      JSType toProcess = getValuableType(t);
      if (!toProcess.isSourceStrict() && toProcess.isTypeScript()) {
        return JSAnyType.get(toProcess.getSource().getSourceElement(), true);
      }

      return t;
    });
    return type1;
  }

  /**
   * Resolves the type and asks whether it names an enum; null and unresolvable types give false.
   */
  public static boolean isEnumType(@Nullable JSType expectedType) {
    if (expectedType == null) return false;
    if (!(expectedType instanceof JSResolvableType)) return false;
    JSResolvedTypeInfo resolvedType = ((JSResolvableType)expectedType).resolveType();
    return resolvedType != null && resolvedType.isEnum();
  }

  /**
   * Builds IterableIterator<type>; a copy of the element's source is shared by the generic and its
   * named base.
   */
  @NotNull
  public static JSGenericTypeImpl wrapWithIterableIterator(@NotNull JSType type) {
    final JSTypeSource source = JSTypeSourceFactory.copyTypeSource(type.getSource(), true);
    return new JSGenericTypeImpl(
      source,
      JSNamedTypeFactory.createType("IterableIterator", source, JSTypeContext.INSTANCE),
      type
    );
  }

  /**
   * Folds provider types left to right with the pairwise getCommonType and stops at the first any.
   * A null provider type makes the running result null, and the next non-null type restarts it. If
   * everything is null, any for the context is returned. TypeScript contexts go to
   * getTypeScriptCommonType, which receives allowResolve as its strict argument.
   */
  public static JSType getCommonType(@NotNull Collection<TypeProvider> providers, @Nullable PsiElement context, final boolean allowResolve) {
    DialectOptionHolder holder = context == null ? null : DialectDetector.dialectOfElement(context);

    if (holder != null && holder.isTypeScript) {
      return getTypeScriptCommonType(providers, context, allowResolve);
    }

    JSType commonType = null;

    for (TypeProvider provider : providers) {
      final JSType exprType = provider.getType();
      commonType = commonType != null && exprType != null ? getCommonType(commonType, exprType, holder, allowResolve) : exprType;

      if (commonType instanceof JSAnyType) break;
    }

    if (commonType == null) commonType = JSAnyType.get(context, false);

    return commonType;
  }

  /**
   * Returns the first any at once. If a non-literal string type is present, string literal members
   * are dropped, so 'a', 'b' and string merge from string alone. The rest goes to the composite
   * common type, with a source created from context.
   */
  public static JSType getTypeScriptCommonType(@NotNull Collection<TypeProvider> providers, @Nullable PsiElement context, boolean strict) {
    List<JSType> types = ContainerUtil.newArrayListWithCapacity(providers.size());
    boolean hasStringType = false;

    for (TypeProvider typeProvider : providers) {
      JSType type = typeProvider.getType();
      if (type instanceof JSAnyType) return type;
      types.add(type);

      if (type instanceof JSStringType && !(type instanceof JSStringLiteralTypeImpl)) {
        hasStringType = true;
      }
    }

    if (hasStringType) {
      types = types.stream()
        .filter(el -> !(el instanceof JSStringLiteralTypeImpl))
        .collect(Collectors.toList());
    }

    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(context, true);
    return JSCompositeTypeImpl.getCommonType(types, source, strict);
  }

  /**
   * A null parameter type accepts any argument; otherwise isDirectlyAssignableType decides.
   */
  private static boolean isAssignableType(@Nullable JSType thisType, @Nullable JSType elementType, final ProcessingContext processingContext) {
    return thisType == null || thisType.isDirectlyAssignableType(elementType, processingContext);
  }

  /**
   * Wraps each type as a parameter decorator, in the same order, for use with
   * areArgumentsAssignable.
   */
  public static List<JSParameterTypeDecorator> getParameterTypeDecorators(final List<JSType> parameters) {
    final List<JSParameterTypeDecorator> decorators = new ArrayList<>(parameters.size());
    for (JSType parameter : parameters) {
      decorators.add(new JSParameterTypeDecoratorImpl(parameter, false, false, true));
    }
    return decorators;
  }

  /**
   * Static only when both are static, instance if either is instance, otherwise unknown; STATIC
   * with UNKNOWN gives UNKNOWN.
   */
  @NotNull
  public static JSContext combineJSContexts(@NotNull JSContext f, @NotNull JSContext g) {
    if (f == JSContext.STATIC && g == JSContext.STATIC) {
      return JSContext.STATIC;
    }
    else if (f == JSContext.INSTANCE || g == JSContext.INSTANCE) {
      return JSContext.INSTANCE;
    }
    else {
      return JSContext.UNKNOWN;
    }
  }

  @NotNull
  public static Object getTypeInvalidationDependency() {
    // Returns the global PSI modification count key as the dependency object for type values.
    return PsiModificationTracker.MODIFICATION_COUNT;
  }

  /**
   * Copies the entries into name and type-text pairs in map iteration order, then delegates.
   */
  @Nullable
  public static JSRecordType buildRecordTypeFromProperties(@NotNull Map<JSQualifiedName, String> properties, @NotNull Set<JSQualifiedName> optional, @NotNull final JSTypeSource typeSource) {
    List<Pair<JSQualifiedName, String>> list = new ArrayList<>(properties.size());
    for (Map.Entry<JSQualifiedName, String> entry : properties.entrySet()) {
      list.add(Pair.create(entry.getKey(), entry.getValue()));
    }
    return buildRecordTypeFromQualifiedNames(list, optional, typeSource);
  }

  /**
   * Builds a tree keyed by name components, so a.b and a.c become members b and c of a record a,
   * then converts it to nested record types. Leaf text is parsed as JSDoc. Each node created takes
   * the optional flag of the property that creates it, so an optional a.b also marks a optional if
   * a is new. Names that gain children, such as a alongside a.b, become records. No properties
   * give null.
   */
  @Nullable
  public static JSRecordType buildRecordTypeFromQualifiedNames(@NotNull Collection<Pair<JSQualifiedName, String>> qualifiedNames,
                                                               @NotNull Set<JSQualifiedName> optional,
                                                               @NotNull final JSTypeSource typeSource) {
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
          currentPath.myType = JSTypeUtils.createTypeFromJSDoc(typeString, typeSource);
        }
      }
    }
    return (JSRecordType)buildTypeFromRecordTypeNode(root, typeSource);
  }

  /**
   * Leaves return their parsed type. Inner nodes become records of property signatures in
   * insertion order, ignoring any type text the node itself was given.
   */
  @Nullable
  private static JSType buildTypeFromRecordTypeNode(@NotNull RecordTypeNode node, @NotNull final JSTypeSource typeSource) {
    if (node.myChildren.isEmpty()) return node.myType;
    List<JSRecordType.TypeMember> typeMembers = new ArrayList<>(node.myChildren.size());
    for (Map.Entry<String, RecordTypeNode> entry : node.myChildren.entrySet()) {
      JSType type = buildTypeFromRecordTypeNode(entry.getValue(), typeSource);
      typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(entry.getKey(), type, entry.getValue().myOptional));
    }
    return new JSRecordTypeImpl(typeSource, typeMembers);
  }

  /**
   * Flattens a record type into implicit property elements under namespace. A nested record
   * property contributes its own members first, qualified by the property name, followed by the
   * property itself with its serialized type text. Members that are not property signatures are
   * skipped.
   */
  @NotNull
  public static Collection<JSImplicitElement> getImplicitMembersFromRecordType(@NotNull JSRecordType type,
                                                                               @Nullable final JSQualifiedName namespace,
                                                                               @Nullable PsiElement parent) {
    SmartList<JSImplicitElement> elements = new SmartList<>();
    for (JSRecordType.TypeMember member : type.getTypeMembers()) {
      if (member instanceof JSRecordType.PropertySignature) {
        String name = ((JSRecordType.PropertySignature)member).getMemberName();
        JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(name, parent)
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
          builder.setTypeString(jsType.getTypeText(JSType.TypeTextFormat.SERIALIZED));
        }

        JSImplicitElementImpl element = new JSImplicitElementImpl(builder);
        elements.add(element);
      }
    }
    return elements;
  }

  @Contract("!null,_ -> !null")
  public static JSType transformTypeHierarchySafe(@Nullable JSType type, @NotNull Function<JSType, JSType> transformation) {
    // Null-tolerant form of transformTypeHierarchy.
    if (type == null) return null;
    return type.transformTypeHierarchy(transformation);
  }

  /**
   * Evaluates each argument expression's type in order; a missing list gives an empty list.
   */
  @NotNull
  public static List<JSType> getArgumentTypes(@Nullable final JSArgumentList argumentList) {
    if (argumentList == null) return Collections.emptyList();

    final JSExpression[] arguments = argumentList.getArguments();
    List<JSType> argumentTypes = new ArrayList<>(arguments.length);
    for (JSExpression argument : arguments) {
      argumentTypes.add(JSResolveUtil.getExpressionJSType(argument));
    }
    return argumentTypes;
  }

  /**
   * True only for unions, intersections, function types and type operator types.
   */
  public static boolean isNeedWrapTypeForSerialization(@Nullable JSType type) {
    return type instanceof JSUnionOrIntersectionType || type instanceof  JSFunctionTypeImpl || type instanceof TypeScriptTypeOperatorJSTypeImpl;
  }

  /**
   * Tree node for buildRecordTypeFromQualifiedNames: children keyed by name component in insertion
   * order, plus the parsed leaf type and the optional flag.
   */
  private static class RecordTypeNode {
    Map<String, RecordTypeNode> myChildren = new LinkedHashMap<>();

    boolean myOptional;
    JSType myType;
  }

  /**
   * Supplies one type to the common-type folds; null results are allowed.
   */
  public interface TypeProvider {
    @Nullable
    JSType getType();
  }

  /**
   * Overload ranks, best first. Priorities are compared by ordinal, so declaration order is the
   * ranking, and UNKNOWN must stay last because it is the starting value.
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

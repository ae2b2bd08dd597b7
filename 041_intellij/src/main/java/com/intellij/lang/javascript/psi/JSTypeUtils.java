/*
 * Static helpers for the JavaScript, TypeScript and ActionScript type model. They parse and
 * serialize type text, classify types (instance, restrictive, promise, array-like, iterable,
 * literal, enum) and pull element types out of arrays, generics, indexers and iterator protocols.
 * They also check argument lists against parameter lists, substitute generic arguments through
 * type-hierarchy transformers, walk types expanded through unions, aliases and wrappers, compute
 * common types, and build record types from dotted property names. Most classification helpers
 * first normalize their input with getValuableType (substitute, then strip one decoration) or
 * expandAndOptimizeTypeRecursive before their instanceof checks. No state is shared between calls;
 * every member is static and the class cannot be instantiated.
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
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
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
import com.intellij.lang.javascript.psi.types.JSCompositeTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionType;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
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
import com.intellij.lang.javascript.psi.types.JSTupleTypeImpl;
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
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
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
import com.intellij.util.Function;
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

  private JSTypeUtils() {}

  /**
   * Maps the ActionScript numeric names int and uint to Number and returns every other string
   * unchanged; a null argument is also returned as is, because equals is called on the literals.
   */
  public static String transformActionScriptSpecificTypesIntoEcma(String s) {
    if ("int".equals(s) || "uint".equals(s)) return "Number";
    return s;
  }

  /**
   * Normalizes with getValuableType first, so a decorated or substitutable type is judged by what
   * it stands for. Unlike isInstanceOrPrototype below, a namespace whose isDeclaration flag is set
   * is rejected here.
   */
  public static boolean isInstanceType(@Nullable JSType typeString) {
    typeString = getValuableType(typeString);
    return typeString instanceof JSNamespace && ((JSNamespace)typeString).getJSContext() == JSContext.INSTANCE && !((JSNamespace)typeString).isDeclaration();
  }

  public static boolean isInstanceOrPrototype(@Nullable JSType typeString) {
    typeString = getValuableType(typeString);
    return typeString instanceof JSNamespace && ((JSNamespace)typeString).getJSContext() == JSContext.INSTANCE;
  }

  /**
   * The order of the checks decides the result. Null, any, Object, arrays, function types and
   * two-argument map-like generics always allow new properties. A non-strict source also allows
   * them, before the instance check can refuse. A strict instance type refuses, and a fresh object
   * literal allows. A JavaScript record type built from a comment or an implicit element refuses.
   * Everything else allows. Example: a strict instance of a class gives false, while the same type
   * from a non-strict source gives true.
   */
  public static boolean isNewPropertiesDefinitionAllowed(@Nullable JSType typeString) {
    typeString = getValuableType(typeString);
    if (typeString == null || typeString instanceof JSAnyType || typeString instanceof JSObjectType || typeString instanceof JSArrayType
        || typeString instanceof JSPrimitiveFunctionType || typeString instanceof JSFunctionTypeImpl || isMapType(typeString)) return true;
    if (!typeString.isSourceStrict()) return true;
    if (isInstanceType(typeString)) return false;
    if (typeString instanceof JSFreshObjectLiteralType) return true;
    // Records written in a comment or produced as implicit elements in JavaScript count as closed
    // shapes, so adding members to them is refused.
    if (typeString instanceof JSRecordType && typeString.isJavaScript() &&
        (typeString.getSourceElement() instanceof PsiComment || typeString.getSourceElement() instanceof JSImplicitElement)
        ) return false;
    return true;
  }

  /**
   * Only one decoration level is removed, through getOriginalType. A null type fails
   * isRestrictiveType first, so getSource is never reached for it.
   */
  public static boolean isStrictType(@Nullable JSType type) {
    if (type instanceof JSDecoratedType) {
      type = ((JSDecoratedType)type).getOriginalType();
    }

    return isRestrictiveType(type) && type.getSource().isStrict();
  }

  @Contract("null -> false")
  public static boolean isRestrictiveType(final @Nullable JSType typeString) {
    // Restrictive means non-null and not any, not a union flagged as any and not the Object type;
    // any other kind, including primitives and records, qualifies.
    return
      typeString != null &&
      !(typeString instanceof JSAnyType) &&
      !(typeString instanceof JSUnionType && ((JSUnionType)typeString).isAnyType()) &&
      !(typeString instanceof JSObjectType)
      ;
  }

  /**
   * ECMAScript-sourced types are written as their simple type text. Other types go through the
   * shared TYPE_SERIALIZER into a fresh builder.
   */
  @Nullable @Contract("null -> null; !null -> !null")
  public static String serializeType(@Nullable JSType type) {
    if (type == null) return null;
    if (type.getSource().isEcma()) return type.getTypeText(JSType.TypeTextFormat.SIMPLE);
    StringBuilder builder = new StringBuilder();
    JSTypeSerializer.TYPE_SERIALIZER.write(type, builder);
    return builder.toString();
  }

  @Nullable
  @Contract("null, _ -> null; !null, _ -> !null")
  public static JSType parseSerializedOrJSDocType(@Nullable String type, @NotNull JSTypeSource source) {
    return createType(type, source);
  }

  /**
   * {@link #parseSerializedOrJSDocType(String, JSTypeSource)}
   */
  @Nullable
  @Contract("null, _ -> null; !null, _ -> !null")
  public static JSType parseSerializedType(@Nullable String type, @NotNull JSTypeSource source) {
    return createType(type, source);
  }

  @Nullable
  public static JSType createTypeFromJSDoc(@Nullable String type, @NotNull JSTypeSource source) {
    if (StringUtil.isEmpty(type)) return null;
    final JSTypeParser parser = new JSTypeParser(type, source, true);
    return parser.parse(false);
  }

  @Nullable
  public static JSType createType(@Nullable String type, @NotNull JSTypeSource source) {
    return createType(type, source, false);
  }

  @Nullable
  public static JSType createType(@Nullable String type, @NotNull JSTypeSource source, boolean allowCommentAfterType) {
    if (StringUtil.isEmpty(type)) return null;
    final JSTypeParser parser = new JSTypeParser(type, source);
    return parser.parse(allowCommentAfterType);
  }

  @Nullable
  public static JSParameterTypeDecorator createParameterType(@Nullable String type, @NotNull JSTypeSource source) {
    return createParameterType(type, source, false, false);
  }

  @Nullable
  public static JSParameterTypeDecorator createParameterType(@Nullable String type, @NotNull JSTypeSource source, boolean allowCommentAfterType, boolean isFromJSDoc) {
    if (StringUtil.isEmpty(type)) return null;
    final JSTypeParser parser = new JSTypeParser(type, source, isFromJSDoc);
    return parser.parseParameterType(allowCommentAfterType);
  }

  @Contract("null -> false")
  public static boolean isArrayLikeType(@Nullable JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);

    if (type instanceof JSArrayType ||
           type instanceof JSGenericTypeImpl && JSArrayTypeImpl.isGenericArray((JSGenericTypeImpl)type) ||
           type instanceof JSTupleType) {
      return true;
    }

    if (type instanceof JSGenericParameterImpl) {
      JSType just = ((JSGenericParameterImpl)type).getConstraintType();
      return just != null && isIterableCollectionType(just);
    }
    return false;
  }

  /**
   * Checks, in order, plain indexability (without looking at index signatures, see
   * isIndexableType), typed-array names, IArguments, and finally a [Symbol.iterator] property on
   * the record form of the type.
   */
  public static boolean isIterableCollectionType(@NotNull JSType type) {
    if (isIndexableType(type)) return true;
    if (JSNamedType.isNamedTypeWithNames(type, JSCommonTypeNames.TYPED_ARRAY_NAMES)) return true;
    if (JSNamedType.isNamedTypeWithName(type, "IArguments")) return true;
    JSRecordType record = type.asRecordType();
    if (record.hasProperty("[Symbol.iterator]")) return true;
    return false;
  }

  public static boolean isIndexableType(@NotNull JSType type) {
    // Passes doSearchIndexers as false, so a record with only an index signature is not indexable
    // here, whereas getIndexableComponentType(type) would accept it.
    return getIndexableComponentType(type, false) != null;
  }

  public static boolean isMapType(@NotNull JSType contextType) {
    // Only generics with exactly two arguments and a named base whose simple text is Array,
    // Object, Map or WeakMap qualify. Map<string, number> is true; Map<string> and Set<A, B> are
    // false.
    if (contextType instanceof JSGenericTypeImpl && ((JSGenericTypeImpl)contextType).getArguments().size() == 2) {
      JSType type = ((JSGenericTypeImpl)contextType).getType();
      if (type instanceof JSNamedType) {
        String text = type.getTypeText(JSType.TypeTextFormat.SIMPLE);

        return "Array".equals(text) || "Object".equals(text) ||
               "Map".equals(text) || "WeakMap".equals(text);
      }
    }
    return false;
  }

  public static boolean isExactlyPromiseType(@Nullable JSType contextType) {
    // getQualifiedNameMatchingType strips generic arguments, so Promise<number> matches as well as
    // a bare Promise.
    contextType = getValuableType(contextType);
    return contextType != null && "Promise".equals(getQualifiedNameMatchingType(contextType, false));
  }

  public static boolean isPromiseType(@Nullable JSType contextType) {
    // The type is substituted before the checks. A generic whose base is exactly Promise
    // qualifies. A union qualifies only when every member is a promise or a non-strict any, so
    // Promise<A> | any (implicit) is true while Promise<A> | string is false.
    if (contextType == null) {
      return false;
    }
    contextType = contextType.substitute();

    if (isExactlyPromiseType(contextType)) {
      return true;
    }

    if (contextType instanceof JSGenericTypeImpl) {
      if (isExactlyPromiseType(((JSGenericTypeImpl)contextType).getType())) {
        return true;
      }
    }

    if (contextType instanceof JSUnionType) {
      return ((JSUnionType)contextType).getTypes().stream().allMatch(
        type -> type instanceof JSAnyType && !type.isSourceStrict() ||
                isPromiseType(type));
    }
    return false;
  }

  @NotNull
  public static JSType wrapInPromiseType(@NotNull JSType jsType) {
    JSType promise = JSNamedTypeFactory.createExplicitlyDeclaredType("Promise", jsType.getSource().getSourceElement());
    return new JSGenericTypeImpl(promise.getSource(), promise, jsType);
  }

  @Nullable
  public static JSType getPromiseComponentTypeOrNull(@NotNull JSType type) {
    if (type instanceof JSGenericTypeImpl) {
      return getSingleGenericArgTypeFromGenericType(((JSGenericTypeImpl)type), it -> {
        if (!(it instanceof JSNamedType)) return false;
        return JSNamedType.isNamedTypeWithName(it, "Promise") || JSNamedType.isNamedTypeWithName(it, "PromiseLike");
      }, true);
    }
    return null;
  }

  public static JSType getIndexableComponentType(@Nullable JSType type) {
    // Convenience form that also consults numeric and string index signatures of record types.
    return getIndexableComponentType(type, true);
  }

  @Nullable
  public static JSType getIndexableComponentType(@Nullable JSType type, boolean doSearchIndexers) {
    if (type instanceof JSArrayTypeImpl) return ((JSArrayTypeImpl)type).getType();
    if (type instanceof JSTupleType) return getIndexableComponentType(((JSTupleType)type).toArrayType(true), false);
    if (type instanceof JSPrimitiveArrayType) return JSAnyType.getWithLanguage(type.getSource().getLanguage(), false);
    if (type instanceof JSGenericTypeImpl) {
      return getSingleGenericArgTypeFromGenericType((JSGenericTypeImpl)type, JSTypeUtils::isSingleGenericComponentType, true);
    }
    else if (type instanceof JSRecordType && doSearchIndexers) {
      JSRecordType recordType = (JSRecordType)type;
      JSRecordType.IndexSignature signature = recordType.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC);
      if (signature == null) signature = recordType.findIndexer(JSRecordType.IndexSignatureKind.STRING);
      if (signature != null) return signature.getMemberType();
    }
    return null;
  }

  @Nullable
  public static JSType getSingleGenericArgTypeFromGenericType(@NotNull JSGenericTypeImpl genericType, @NotNull Predicate<? super JSType> acceptType, boolean traverse) {
    JSType baseType = genericType.getType();
    if (!(baseType instanceof JSNamedType)) {
      return null;
    }
    List<JSType> arguments = genericType.getArguments();
    if (arguments.isEmpty()) return null;
    if (acceptType.test(baseType)) {
      if (arguments.size() != 1 && baseType.isTypeScript()) {
        return null;
      }
      return arguments.get(arguments.size() - 1);
    } else if (traverse) {
      if (!(baseType instanceof JSResolvableType)) return null;
      JSResolvedTypeInfo info = ((JSResolvableType)baseType).resolveType();
      JSClass clazz = info.getDeclarationOfType(JSClass.class);
      if (clazz == null) return null;
      JSTypeSubstitutor substitutor = clazz instanceof TypeScriptTypeParameterListOwner ?
                                      TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments((TypeScriptTypeParameterListOwner)clazz, arguments) : JSTypeSubstitutor.EMPTY;
      final Ref<JSType> indexerType = new Ref<>();
      JSClassUtils.processClassesInHierarchy(clazz, true, (klass, typeSubstitutor, fromImplements, fromStaticContext, depth) -> {
        // The starting class itself is skipped, as are ancestors without type parameters or
        // without a qualified name, so only a generic ancestor can supply the component.
        if (!(klass instanceof TypeScriptTypeParameterListOwner) || klass == clazz) return true;
        final String qualifiedName = klass.getQualifiedName();
        if (qualifiedName == null) return true;
        JSType jsType = klass.getJSType();
        if (!acceptType.test(jsType)) return true;
        TypeScriptTypeParameter[] typeParameters = ((TypeScriptTypeParameterListOwner)klass).getTypeParameters();
        if (typeParameters.length == 0) return true;
        List<JSType> genericParameters = TypeScriptGenericTypesEvaluator.buildGenericParameters(typeParameters);
        if (genericParameters.size() == 0) return true;

        // Returning false ends the hierarchy walk at the first accepted ancestor; the Ref carries
        // the result out of the lambda, and stays empty when nothing matched.
        indexerType.set(applyGenericArguments(genericParameters.get(0), typeSubstitutor));
        return false;
      }, Conditions.alwaysTrue(), substitutor);
      return indexerType.get();
    }
    return null;
  }

  private static boolean isSingleGenericComponentType(@NotNull JSType baseType) {
    // Matching is by simple type text alone, so any named type whose text is one of these names
    // counts, wherever it is declared.
    String text = baseType.getTypeText(JSType.TypeTextFormat.SIMPLE);
    switch (text) {
      case "Vector":
      case "Array":
      case "Object":
      case "ReadonlyArray":
      case "ArrayLike":
      case "Iterable":
      case "AsyncIterable":
      case "Iterator":
      case "AsyncIterator":
      case "IterableIterator":
      case "AsyncIterableIterator":
      case "Set":
      case "WeakSet":
        return true;
      default:
        return false;
    }
  }

  @Nullable
  public static JSType getIterableComponentType(@NotNull JSType type) {
    return getIterableComponentType(type, true, true);
  }

  @Nullable
  public static JSType getIterableComponentType(@NotNull JSType type, boolean allowAsyncIterator, boolean allowSyncIterator) {
    type = type.substitute();
    JSType indexable = getIndexableComponentType(type);
    if (indexable != null) return indexable;

    JSRecordType record = type.asRecordType();
    JSType iterable = null;
    if (allowSyncIterator) {
      iterable = iterable != null ? iterable : getIteratorComponentType(record);
    }
    if (allowAsyncIterator) {
      iterable = iterable != null ? iterable : getAsyncIteratorComponentType(record);
    }
    return iterable;
  }

  @Nullable
  private static JSType getIteratorComponentType(JSRecordType record) {
    return getCustomIteratorComponentType(record, "[Symbol.iterator]", "Iterator", "IterableIterator");
  }

  @Nullable
  private static JSType getAsyncIteratorComponentType(JSRecordType record) {
    return getCustomIteratorComponentType(record, "[Symbol.asyncIterator]", "AsyncIterator", "AsyncIterableIterator");
  }

  @Nullable
  private static JSType getCustomIteratorComponentType(JSRecordType record, String symbolIterator, String iteratorTypeName, String iterableIteratorTypeName) {
    JSRecordType.PropertySignature signature = record.findPropertySignature(symbolIterator);
    if (signature == null) return null;
    JSType type = signature.getJSType();
    if (type instanceof JSFunctionTypeImpl) {
      type = ((JSFunctionTypeImpl)type).getReturnType();
    }
    if (type instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      String baseName = JSTypeUtils.getQualifiedNameMatchingType(type, false);
      if (iteratorTypeName.equals(baseName) || iterableIteratorTypeName.equals(baseName)) {
        return ContainerUtil.getFirstItem(genericType.getArguments());
      }
    }
    return null;
  }

  public static boolean typeCanBeAssignedWithoutCoercion(@NotNull JSType lOpType, @Nullable JSType rOpType) {
    // Number accepts int, uint and Number; int and uint accept only int or uint, so assigning a
    // Number to int is a coercion and returns false.
    if (lOpType instanceof JSNumberType) return rOpType instanceof JSIntType || rOpType instanceof JSNumberType || rOpType instanceof JSUintType;
    if (lOpType instanceof JSIntType || lOpType instanceof JSUintType)
      return rOpType instanceof JSIntType || rOpType instanceof JSUintType;
    // Object accepts anything, including null. Special named types, undefined, null and void
    // accept only an equivalent type.
    if (lOpType instanceof JSObjectType) return true;
    if (lOpType instanceof JSSpecialNamedTypeImpl || lOpType instanceof JSUndefinedType || lOpType instanceof JSNullType ||
        lOpType instanceof JSVoidType) return lOpType.isEquivalentTo(rOpType, null);
    // A union target accepts the value when any member would; the loop visits every member and ORs
    // the results.
    if (lOpType instanceof JSUnionType) {
      boolean result = false;
      for (JSType type : ((JSUnionType)lOpType).getTypes()) {
        result |= typeCanBeAssignedWithoutCoercion(type, rOpType);
      }
      return result;
    }

    // Any other target accepts any non-null value except any, Object, undefined, null and void.
    return rOpType != null && !(rOpType instanceof JSAnyType) && !(rOpType instanceof JSObjectType) &&
           !(rOpType instanceof JSUndefinedType) && !(rOpType instanceof JSNullType) && !(rOpType instanceof JSVoidType);
  }

  @NotNull
  public static String getTypeMatchingNamespace(@NotNull String _type) {
    JSType jsType = createType(_type, JSTypeSource.EMPTY_TS);
    if (jsType == null) return _type;
    String result = getQualifiedNameMatchingType(jsType, false);
    return result != null ? result : _type;
  }

  @Nullable
  public static String getQualifiedNameMatchingType(@NotNull JSType _type, boolean resolveNamedTypes) {
    JSType type = unwrapDecorations(_type);
    if (type instanceof JSTypeWithOuterGenerics) return getQualifiedNameMatchingType(((JSTypeWithOuterGenerics)type).getOriginalType(), resolveNamedTypes);
    if (type instanceof JSGenericTypeImpl) return getQualifiedNameMatchingType(((JSGenericTypeImpl)type).getType(), resolveNamedTypes);

    if (type instanceof JSArrayTypeImpl) {
      return "Array";
    }
    if (type instanceof JSNullType || type instanceof JSUndefinedType) return null;
    if (type instanceof JSStringType) return "String";
    if (type instanceof JSNumberType) return "Number";
    if (type instanceof JSBigIntType) return "BigInt";
    if (type instanceof JSBooleanType || type instanceof TypeScriptTypePredicateTypeImpl) return "Boolean";

    if (type instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
      return constraintType != null ? getQualifiedNameMatchingType(constraintType, resolveNamedTypes) : null;
    }

    if (type instanceof JSFunctionTypeImpl) {
      return getFunctionTypeName(type.getSource().getScope(), false);
    }
    if (type instanceof JSTupleType) return "Array";

    if (type instanceof JSNamedType) {

      String text = type.getTypeText(resolveNamedTypes ? JSType.TypeTextFormat.RESOLVED : JSType.TypeTextFormat.SIMPLE);
      return StringUtil.replace(text, "prototype.", "");
    }

    return null;
  }

  @NotNull
  public static String getFunctionTypeName(@Nullable PsiFile psiFile, boolean isNew) {
    final TypeScriptConfig config = psiFile == null ? null : TypeScriptConfigUtil.getConfigForPsiFile(psiFile);
    final String typeName = config != null && config.strictBindCallApply()
                            ? isNew ? "NewableFunction" : "CallableFunction"
                                : "Function";
    assert typeName != null;
    return typeName;
  }

  @Nullable
  public static JSNamespace getNamespaceMatchingType(@NotNull JSType _type, boolean forcedExplicitlyDeclared) {
    JSType type = unwrapDecorations(_type);
    if (type instanceof JSGenericTypeImpl) {
      JSNamespace namespace = getNamespaceMatchingType(((JSGenericTypeImpl)type).getType(), forcedExplicitlyDeclared);
      if (namespace != null) {
        PsiElement orEl = type.getSource().getSourceElement();
        JSQualifiedName nsName = namespace.getQualifiedName();
        if (orEl != null && nsName != null) {
          JSTypeSubstitutor applied = JSGenericTypesEvaluatorBase.findTypeArgumentsForClassInHierarchy(type, nsName, orEl);
          if (!applied.isEmpty()) {
            namespace = new JSTypeWithOuterGenerics(namespace, applied);
          }
        }
      }
      return namespace;
    }
    if (type instanceof JSGenericParameterImpl) {
      JSType just = ((JSGenericParameterImpl)type).getConstraintType();
      return just != null ? getNamespaceMatchingType(just, forcedExplicitlyDeclared) : null;
    }
    if (type instanceof JSNamespace) {
      return (JSNamespace)(forcedExplicitlyDeclared ? type.copyWithStrict(true) : type);
    }
    return null;
  }

  public static boolean hasFunctionType(@NotNull JSType _type, boolean expandConstructor, @Nullable PsiElement locationElement) {
    // True as soon as the function-type stream yields one element; findAny does not require the
    // rest of the stream to be produced.
    return getFunctionType(_type, expandConstructor, locationElement).findAny().isPresent();
  }

  @NotNull
  public static Stream<JSType> getFunctionType(@Nullable JSType _type, boolean expandConstructor, @Nullable PsiElement locationElement) {

    if (_type == null) return Stream.empty();
    ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCache(locationElement);
    return _type.getFunctionTypes(context, expandConstructor);
  }

  @Nullable
  public static Stream<JSType> getMergedUnionSignatureType(@NotNull List<List<JSType>> possiblePresentations) {
    int maxOverloadPosition = -1;
    for (int idx = 0; idx < possiblePresentations.size(); idx++) {
      List<JSType> presentation = possiblePresentations.get(idx);
      if (presentation.size() > 1) {
        if (maxOverloadPosition != -1) {
          return null;
        }
        maxOverloadPosition = idx;
      }

      if (presentation.isEmpty() || presentation.stream().anyMatch(it -> !(it instanceof JSFunctionType))) {
        return null;
      }
    }

    // With no overloaded member the first list serves as the base, so with one-signature members
    // it is merged with each later member in turn.
    List<JSType> maxSignature = possiblePresentations.get(maxOverloadPosition == -1 ? 0 : maxOverloadPosition); // may contain overloads
    List<JSType> resultSignature = new ArrayList<>(maxSignature);

    for (List<JSType> list : possiblePresentations) {
      if (list == maxSignature) continue;
      // Holds because only the base list may contain more than one signature; any other
      // multi-signature list returned null above.
      assert list.size() == 1;
      JSType unioned = list.get(0);
      if (!(unioned instanceof JSFunctionType)) return null;
      // A generic signature from another member can only be merged when every current result
      // signature is itself generic; otherwise the merge is abandoned with null.
      if (((JSFunctionType)unioned).hasGenericArguments() && resultSignature.stream()
        .anyMatch(it -> ((!(it instanceof JSFunctionType) || !((JSFunctionType)it).hasGenericArguments())))) {
        return null;
      }
      resultSignature = ContainerUtil.map(resultSignature, (JSType signature) -> combineSignaturesOfUnionMembers((JSFunctionType)signature, (JSFunctionType)unioned));
    }
    return resultSignature.stream();
  }

  @NotNull
  private static JSType combineSignaturesOfUnionMembers(@NotNull JSFunctionType left, @NotNull JSFunctionType right) {
    List<JSParameterTypeDecorator> leftParameters = left.getParameters();
    List<JSParameterTypeDecorator> rightParameters = right.getParameters();

    JSFunctionType longest = leftParameters.size() >= rightParameters.size() ? left : right;
    List<JSParameterTypeDecorator> longestParameters = longest == left ? leftParameters : rightParameters;
    List<JSParameterTypeDecorator> shorterParameters = longest == right ? leftParameters : rightParameters;
    JSFunctionType shorter = longest == left ? right : left;
    int uniteNumberOfParameters = longestParameters.size();
    boolean eitherHasEffectiveRest = hasEffectiveRestParameter(left) || hasEffectiveRestParameter(right);
    boolean restLoss = (eitherHasEffectiveRest && !hasEffectiveRestParameter(longest));
    int unitedParameterArraySize = uniteNumberOfParameters + (restLoss ? 1 : 0);
    List<JSParameterTypeDecorator> newParameters = new ArrayList<>(unitedParameterArraySize);

    // retyping signature
    JSTypeSource source = left.getSource();
    for (int idx = 0; idx < uniteNumberOfParameters; idx++) {
      JSParameterTypeDecorator longerParamType = longestParameters.get(idx);
      // When the shorter list has run out but ends in a rest parameter, that rest parameter's type
      // is intersected with each extra position of the longer list; without a rest the longer
      // parameter's type is used alone.
      JSParameterTypeDecorator repeatParamType = shorterParameters.size() > idx ? shorterParameters.get(idx) :
                                                 hasEffectiveRestParameter(shorter) ? shorterParameters.get(shorterParameters.size()-1) : null;
      JSType repeatUnionType = repeatParamType == null ? longerParamType.getSimpleType() : JSIntersectionTypeImpl.getIntersectionType(Arrays.asList(longerParamType.getSimpleType(),
                                                                                                                                          repeatParamType.getSimpleType()), source);
      // Only the last position is marked rest, and only when the longer function keeps the rest
      // itself; when the rest is lost, a separate rest parameter is appended after the loop
      // instead.
      boolean isRest = eitherHasEffectiveRest && !restLoss && idx == uniteNumberOfParameters - 1;
      boolean isOptional = idx >= getMinArgumentCount(longest) && idx >= getMinArgumentCount(shorter);
      String leftName = leftParameters.size() > idx ? leftParameters.get(idx).getName() : null;
      String rightName = rightParameters.size() > idx ? rightParameters.get(idx).getName() : null;
      // The left name wins when it equals the right one or the right is absent; otherwise a lone
      // right name is used, and two different names fall back to arg plus the index, for example
      // arg0.
      String parameterName = leftName != null && (Objects.equals(leftName, rightName) || rightName == null) ? leftName :
                             leftName == null && rightName != null ? rightName : "arg" + idx;
      JSParameterTypeDecorator newParam = new JSParameterTypeDecoratorImpl(parameterName, repeatUnionType, isOptional, isRest,
                                                                           false);
      newParameters.add(newParam);
    }
    if (restLoss) {
      // Appended rest parameter takes the shorter function's last parameter type, or any when that
      // type is null.
      newParameters.add(new JSParameterTypeDecoratorImpl(typeOrAny(shorterParameters.get(shorterParameters.size()-1).getSimpleType(), source), false, true, false));
    }

    JSType unionReturnType = new JSCompositeTypeImpl(source, left.getReturnType(), right.getReturnType());
    // Generic declarations and the this type are taken from the left signature only; a left
    // signature that is not a TypeScript function type contributes no generic declarations.
    JSType resultSignature = new TypeScriptJSFunctionTypeImpl(source, left instanceof TypeScriptJSFunctionTypeImpl ? ((TypeScriptJSFunctionTypeImpl)left).getGenericDeclarations() : ContainerUtil.emptyList(),
                                   newParameters, left.getThisType(), unionReturnType);

    return resultSignature;
  }

  @NotNull
  private static JSType typeOrAny(@Nullable JSType repeatUnionType, @NotNull JSTypeSource source) {
    return repeatUnionType == null ? JSAnyType.get(source) : repeatUnionType;
  }

  private static int getMinArgumentCount(JSFunctionType type1) {
    // Counts the leading parameters before the first optional or rest one: (a, b?, c) gives 1 and
    // (...r) gives 0.
    int i = 0;
    for (JSParameterTypeDecorator parameter : type1.getParameters()) {
      if (parameter.isRest() || parameter.isOptional()) return i;
      i++;
    }
    return i;
  }

  private static boolean hasEffectiveRestParameter(JSFunctionType left) {
    return left.getParameters().stream().anyMatch(p -> p.isRest());
  }

  @NotNull
  public static Stream<JSType> collectValidConstituents(JSUnionOrIntersectionType type, boolean acceptPrimitives) {
    return type.getTypes().stream()
      .filter(f -> acceptPrimitives || !JSCompositeTypeBaseImpl.isNullOrUndefinedType(f))
      .filter(f -> f != null);
  }

  @NotNull
  public static Stream<JSType> mergeWithMixins(@NotNull List<JSType> originalTypes) {
    List<JSFunctionType> funcTypes = ContainerUtil.newSmartList();
    List<JSType> mixinReturnTypes = ContainerUtil.newSmartList();
    List<JSType> nonFuncTypes = ContainerUtil.newSmartList();

    for (JSType type : originalTypes) {
      if (type instanceof JSFunctionType) {
        JSFunctionType functionType = (JSFunctionType)type;
        if (ES6ReferenceListImpl.isMixinConstructor(functionType)) {
          ContainerUtil.addIfNotNull(mixinReturnTypes, functionType.getReturnType());
        } else {
          funcTypes.add(functionType);
        }
      }
      else {
        nonFuncTypes.add(type);
      }
    }

    if (mixinReturnTypes.size() != 0 && funcTypes.size() != 0) {
      Stream<JSType> functionWithMixin = funcTypes.stream().map(el -> {
        JSType mixinType = JSIntersectionTypeImpl.getIntersectionType(mixinReturnTypes, el.getSource());
        JSType newReturnType = JSIntersectionTypeImpl.getIntersectionType(StreamEx.of(mixinType, el.getReturnType()).nonNull().toList(), el.getSource());
        return el.copyWithReturnType(newReturnType);
      });

      return Stream.concat(nonFuncTypes.stream(), functionWithMixin);
    } else {
      return originalTypes.stream();
    }
  }

  @NotNull
  public static Collection<TypeScriptInterface> getTypeScriptInterfaceInJavaScriptContext(@NotNull JSType jsType) {
    PsiElement jsContext = jsType.getSource().getSourceElement();
    String symbolName = JSTypeUtils.getQualifiedNameMatchingType(jsType, false);
    if (jsContext != null && symbolName != null) {
      JSTypeResolveResult results = JSDialectSpecificHandlersFactory.forElement(jsContext).getImportHandler()
        .resolveTypeName(symbolName, jsContext);
      return ContainerUtil.mapNotNull(results.getElements(), TypeScriptUtil.TYPESCRIPT_INTERFACE_FILTER);
    }

    return Collections.emptyList();
  }

  public static boolean hasAnyTypeOrNotStrictType(@NotNull JSType type) {
    // Top-level any or a non-strict source answers at once. Otherwise the final types of the full
    // expansion are scanned, and the Ref is set when any of them is any or non-strict; an unset
    // Ref means none was.
    if (type instanceof JSAnyType) return true;
    if (!type.isSourceStrict()) return true;
    Ref<Boolean> result = Ref.create();
    processExpandedType(t -> {
                          if (t instanceof JSAnyType || !t.isSourceStrict()) {
                            result.set(Boolean.TRUE);
                            return false;
                          }
                          return true;
                        }, type, false, true, true);
    return !result.isNull();
  }

  @Nullable
  public static JSType tryGetReturnType(@NotNull JSType functionType, @NotNull JSApplyCallElement applyCallElement) {
    JSCallItem callItem = applyCallElement.getCallItem();
    return getReturnType(functionType, callItem);
  }

  @Nullable
  public static JSType getReturnType(@NotNull JSType startSignatureTypes, @NotNull JSCallItem callItem) {
    boolean expandConstructor = callItem.isNewExpression();
    List<JSType> functionTypes = getFunctionType(startSignatureTypes, expandConstructor, callItem.getPsiContext()).collect(Collectors.toList());
    JSTypeSignatureChooser chooser = new JSTypeSignatureChooser(callItem);
    return chooser.resolveOverloadsReturnTypeWithApplying(functionTypes);
  }

  @Nullable
  public static JSType getNewOrReturnType(@Nullable JSType rawType, boolean isNew) {
    if (rawType instanceof JSFunctionType) {
      JSFunctionType functionType = (JSFunctionType)rawType;
      if (isNew) {
        final JSType newType = functionType.getNewType();
        if (newType != null) {
          return newType;
        }
      }
      return functionType.getReturnType();
    }

    return rawType;
  }

  public static boolean hasTypeArguments(@NotNull JSCallItem callItem) {
    // Only TypeScript new expressions with an explicit, non-empty type argument list qualify: new
    // Foo<string>() is true, new Foo() is false, and plain calls are always false.
    if (!(callItem instanceof TypeScriptNewExpression)) return false;
    TypeScriptNewExpression newExpression = (TypeScriptNewExpression)callItem;
    TypeScriptTypeArgumentList arguments = newExpression.getTypeArgumentList();
    return arguments != null && arguments.getTypeArguments().length > 0;
  }

  public static @NotNull List<JSType> chooseOverloadFunctionTypes(@NotNull List<? extends JSType> candidates,
                                                                  @NotNull JSCallItem callItem,
                                                                  boolean verifyGenerics) {
    return new JSTypeSignatureChooser(callItem).resolveOverloadsWithApplying(candidates, verifyGenerics);
  }

  public static JSType applyJSGenericsForType(@NotNull List<JSType> list, @NotNull JSType type, @NotNull PsiFile context, @Nullable JSType jsType) {
    // The generics index is asked for the parameter names declared for the named type's resolved
    // text. Substitution happens only when their count equals the argument count; names are paired
    // with arguments by position, so [K, V] with (string, Foo) maps K to string and V to Foo.
    // Otherwise jsType is returned unchanged.
    final List<String> parameters = type instanceof JSNamedType ? JSGenericsIndex.findGenericParameters(type.getResolvedTypeText(), context) : null;
    if (parameters != null && parameters.size() == list.size()) {
      JSTypeSubstitutor mapping = new JSTypeSubstitutor(ContainerUtil.newHashMap(parameters, list));
      jsType = applyGenericArguments(jsType, mapping);
    }
    return jsType;
  }

  @Nullable
  @Contract("!null -> !null")
  public static JSType getValuableType(@Nullable JSType type) {
    // Substitutes the type and strips one decoration level; null stays null.
    return getValuableType(type, true);
  }

  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType getValuableType(@Nullable JSType type, boolean unwrapDecorations) {
    // The substitution always happens; unwrapDecorations only controls whether a
    // JSDecoratedTypeImpl wrapper around the substituted type is removed.
    if (type == null) return null;
    JSType resolvedType = type.substitute();
    return unwrapDecorations ? unwrapDecorations(resolvedType) : resolvedType;
  }

  @Contract("!null -> !null")
  @Nullable
  public static JSType unwrapDecorations(@Nullable JSType type) {
    // Removes exactly one level and only for JSDecoratedTypeImpl; other decorated types and null
    // are returned as they are.
    if (type instanceof JSDecoratedTypeImpl) {
      return ((JSDecoratedTypeImpl)type).getType();
    }
    return type;
  }

  @Contract("!null -> !null") @Deprecated
  public static JSType resolveType(@Nullable JSType type) {
    // After getValuableType, TypeScript-sourced types are substituted once more; other languages
    // keep the single substitution.
    type = getValuableType(type);
    return type != null && type.getSource().getLanguage() == JSTypeSource.SourceLanguage.TS ? type.substitute() : type;
  }

  public static boolean areArgumentsAssignable(@NotNull List<JSParameterTypeDecorator> param,
                                               @Nullable List<JSParameterTypeDecorator> arguments,
                                               @Nullable ProcessingContext context,
                                               boolean isImplicitFunctionAssignmentCase,
                                               boolean fromJSDoc,
                                               boolean isTypeScript) {
    // Walks parameters and arguments in step. A missing argument list matches only an empty
    // parameter list. A trailing spread tuple is first split into separate arguments, and in
    // TypeScript, outside implicit function assignment, the argument count must lie within the
    // parameters' minimum and maximum. When one side runs out, its rest type, once seen, is reused
    // for the remaining positions. Each pair is tried as an element of a rest tuple, then as a
    // rest-tuple match, then by direct assignability. For implicit function assignment outside
    // JSDoc the reverse direction is also accepted.
    if (arguments == null) return param.isEmpty();

    arguments = spreadArguments(arguments);
    if (isTypeScript && !isImplicitFunctionAssignmentCase) {
      int min = TypeScriptSignatureChooser.getMinArgumentCount(param);
      int max = TypeScriptSignatureChooser.getMaxArgumentCount(param);
      int argSize = arguments.size();
      if (min > argSize || argSize > max) return false;
    }

    Iterator<JSParameterTypeDecorator> pIt = param.iterator();
    Iterator<JSParameterTypeDecorator> aIt = arguments.iterator();
    Ref<JSType> pRest = null;
    Ref<JSType> aRest = null;
    boolean aIsOptional = false;
    boolean pIsOptional = false;
    // Both counters start at -1 and grow with each consumed element, so they hold zero-based
    // positions; argSize - paramSize is the offset into a parameter rest tuple. Example: for (a,
    // ...r) called with (p, q, s), q is checked at offset 0 and s at offset 1.
    int paramSize = -1, argSize = -1;
    while (pIt.hasNext() || aIt.hasNext()) {
      JSParameterTypeDecorator paramDecorator = null;
      boolean parameterExists = true;

      JSType pType;
      if (pIt.hasNext()) {
        paramDecorator = pIt.next();
        ++paramSize;
        pType = paramDecorator.getSimpleType();
      } else if (pRest != null) {
        pType = pRest.get();
      } else {
        parameterExists = false;
        pType = null;
      }

      // A rest parameter's type is remembered for the positions after the list ends, and from then
      // on the parameter side counts as optional, so too few arguments are accepted.
      boolean checkingRestArgument = paramDecorator != null && paramDecorator.isRest();
      if (checkingRestArgument) {
        pRest = Ref.create(pType);
        pIsOptional = true;
      }

      if (paramDecorator != null && paramDecorator.isOptional()) {
        pIsOptional = true;
      }

      JSParameterTypeDecorator argDecorator = null;
      boolean argumentExists = true;

      JSType aType;
      if (aIt.hasNext()) {
        argDecorator = aIt.next();
        // The argument type is adjusted before matching: destructuring records get optional
        // properties, and spreads against a rest parameter are unwrapped.
        aType = getArgumentType(argDecorator, checkingRestArgument);
        ++argSize;
      } else if (aRest != null) {
        aType = aRest.get();
      } else {
        aType = null;
        argumentExists = false;
      }

      // Once an argument is rest or optional, the flag stays set for the rest of the walk and
      // influences both end-of-list outcomes.
      if (argDecorator != null && argDecorator.isRest()) {
        aRest = Ref.create(aType);
        aIsOptional = true;
      }

      if (argDecorator != null && argDecorator.isOptional()) {
        aIsOptional = true;
      }


      if (!parameterExists) {
        // More arguments than parameters: accepted only for implicit JavaScript function
        // assignment or when some argument so far was optional or rest.
        return isImplicitFunctionAssignmentCase && !isTypeScript || aIsOptional;
      }

      if (!argumentExists) {
        // More parameters than arguments: accepted when any optional or rest parameter has been
        // seen, or for implicit TypeScript function assignment.
        return pIsOptional || isImplicitFunctionAssignmentCase && isTypeScript;
      }

      JSType pRestTuple = getRawRestParameterType(pRest);
      JSType aRestTypeRaw = getRawRestParameterType(aRest);

      JSTupleType aRestTuple = aRestTypeRaw instanceof JSTupleType ? (JSTupleType)aRestTypeRaw : null;
      // When the parameter rest type is a tuple, the current argument is matched against the tuple
      // element at the current offset, or its own rest tuple is matched element by element.
      if (pRestTuple instanceof JSTupleType && checkTuple(context, aRestTuple, (JSTupleType)pRestTuple, aType, argSize - paramSize)) {
        continue; // arguments matched inner VarArgs
      }

      // May consume the remaining arguments from aIt; the outer loop then ends because both
      // iterators are exhausted.
      if (matchRestTuples(context, aIt, aRestTuple, pRestTuple, paramSize - argSize, paramDecorator, pType, argDecorator, aType)) {
        continue; // rest arguments matched
      }

      // For implicit function assignment outside JSDoc the pair also passes when the parameter
      // type is assignable to the argument type, so either direction suffices.
      if (!isAssignableType(pType, aType, context) &&
          (!isImplicitFunctionAssignmentCase || fromJSDoc || !isAssignableType(aType, pType, context))) {
        return false;
      }
    }

    // In JavaScript implicit assignment, a parameter list with no optional or rest entry is
    // rejected when the other side had optional entries, or had a rest entry and came from JSDoc.
    if (!isTypeScript && isImplicitFunctionAssignmentCase && !pIsOptional && pRest == null && (aIsOptional || (fromJSDoc && aRest != null))) {
      return false;
    }
    return true;
  }

  @Nullable
  private static JSType getRawRestParameterType(@Nullable Ref<JSType> pRest) {
    JSType restType = pRest == null ? null : pRest.get();
    if (restType == null) return null;
    if (restType instanceof JSRestTypeImpl) {
      return ((JSRestTypeImpl)restType).getIterableType();
    }
    return new JSArrayTypeImpl(restType, restType.getSource());
  }

  @Nullable
  private static JSType getArgumentType(@NotNull JSParameterTypeDecorator argDecorator, boolean checkingRestArgument) {
    JSType aType = argDecorator.getSimpleType();
    if (aType instanceof JSSimpleRecordTypeImpl && aType.getSourceElement() instanceof JSDestructuringObject) {
      Collection<JSRecordType.PropertySignature> properties = ((JSSimpleRecordTypeImpl)aType).getProperties();
      StreamEx<JSRecordType.TypeMember> newProperties = StreamEx.of(properties).map(it -> new JSRecordTypeImpl.PropertySignatureImpl(
        it.getMemberName(), it.getJSType(), true, it.getMemberSource())
      );
      return new JSSimpleRecordTypeImpl(aType.getSource(), newProperties.toList());
    }

    if (aType instanceof JSSpreadType && checkingRestArgument) {
      aType = ((JSSpreadType)aType).getComponentType();
    }
    return aType;
  }

  private static boolean checkTuple(@Nullable ProcessingContext context,
                                    @Nullable JSTupleType argumentAsTuple,
                                    @NotNull JSTupleType _paramAsTuple, @Nullable JSType aType, int index) {
    JSTupleType paramAsTuple = _paramAsTuple;
    if (paramAsTuple.hasTypeByIndex(index)) {
      boolean matches = isAssignableType(paramAsTuple.getTypeByIndex(index), aType, context);
      if (matches) {
        return true;
      }
    }
    if (argumentAsTuple != null) {
      int i = -1;
      boolean matches = true;
      for (JSType type : argumentAsTuple.getTypes()) {
        ++i;
        if (type instanceof JSSpreadType) {
          type = ((JSSpreadType)type).getComponentType();
        }
        if (!paramAsTuple.hasTypeByIndex(index + i) || !isAssignableType(paramAsTuple.getTypeByIndex(index + i), type, context)) {
          matches = false;
          break;
        }
      }
      if (matches) {
        return true;
      }
    }
    return false;
  }

  /**
   * Note that it can modify argIt without return that it was modified
   */
  private static boolean matchRestTuples(@Nullable ProcessingContext context,
                                         @NotNull Iterator<? extends JSParameterTypeDecorator> argIt,
                                         JSTupleType aTuple,
                                         @Nullable JSType pType,
                                         int index,
                                         @Nullable JSParameterTypeDecorator paramDecorator,
                                         @Nullable JSType paramType,
                                         @Nullable JSParameterTypeDecorator argDecorator,
                                         @Nullable JSType aType) {
    // Without a parameter decorator nothing matches. A non-rest parameter is matched against the
    // argument tuple's element at index. A rest parameter whose type is not a generic parameter
    // goes to checkTuple with the argument tuple in the parameter role. A generic rest type must
    // be a conditional generic or be constrained to an iterable collection, as in T extends
    // unknown[]. The current argument and all remaining ones are then packed into a tuple that T
    // must accept.
    if (paramDecorator == null) return false;
    if (!paramDecorator.isRest()) {
      if (aTuple != null && aTuple.hasTypeByIndex(index)) {
        return isAssignableType(paramType, aTuple.getTypeByIndex(index), context);
      }
      return false;
    }
    if (!(pType instanceof JSGenericParameterImpl)) {
      if (aTuple != null && pType != null) {
        return checkTuple(context, pType instanceof JSTupleType ? (JSTupleType) pType : null, aTuple, pType, index);
      }
      return false;
    }
    // Example: for f<T extends unknown[]>(...args: T) called as f(1, "a"), the first argument's
    // type and the second argument's inferred type form a tuple that is checked against T.
    JSType constraintType = ((JSGenericParameterImpl)pType).getConstraintType();
    if (!(pType instanceof TypeScriptConditionalTypeGenericParameterImpl) && (constraintType == null || !isIterableCollectionType(constraintType))) {
      return false;
    }
    List<JSType> argTypes = new ArrayList<>();
    if (aTuple != null) {
      if (aTuple.hasTypeByIndex(index)) {
        argTypes.add(aTuple.getTypeByIndex(index));
      }
    } else {
      argTypes.add(aType);
    }

    JSTypeSource source = aType != null ? aType.getSource() : pType.getSource();
    // A single rest argument is checked as an array of its widened type, so a literal element such
    // as "a" is checked as string[].
    if (argDecorator != null && argDecorator.isRest() && argTypes.size() == 1) {
      return isAssignableType(pType, new JSArrayTypeImpl(widenLiteralTypes(argTypes.get(0)), source), context);
    }

    // Where optional arguments begin in the tuple: 0 when the current argument is optional,
    // otherwise the position of the first optional remaining argument, or -1 when there is none.
    int optionalStart = argDecorator != null && argDecorator.isOptional() ? 0 : -1;
    int t = -1;
    // Drains argIt, so the caller sees no further arguments after a generic rest match, whatever
    // the outcome.
    while (argIt.hasNext()) {
      ++t;
      JSParameterTypeDecorator arg = argIt.next();
      if (arg != null) {
        if (optionalStart == -1) {
          if (arg.isOptional()) {
            optionalStart = argTypes.size();
          }
        }

        JSType inferredType = arg.getInferredType();
        // Remaining rest arguments become spreads of their inferred type, so the tuple keeps a
        // variadic tail instead of a single element.
        argTypes.add(inferredType != null && arg.isRest() ? new JSSpreadTypeImpl(inferredType.getSource(), inferredType) : inferredType);
      }
    }
    JSTupleTypeImpl restTuple = new JSTupleTypeImpl(source, argTypes, true, optionalStart, false);
    return isAssignableType(pType, restTuple, context);
  }

  @NotNull
  private static List<JSParameterTypeDecorator> spreadArguments(@NotNull List<JSParameterTypeDecorator> _arguments) {
    JSParameterTypeDecorator last = ContainerUtil.getLastItem(_arguments);
    if (last == null) return _arguments;
    JSType simpleType = last.getSimpleType();
    if (!(simpleType instanceof JSSpreadType)) return _arguments;
    JSType spreadType = ((JSSpreadType)simpleType).getInnerType();
    if (!(spreadType instanceof JSTupleType)) return _arguments;

    List<JSParameterTypeDecorator> clone = new ArrayList<>(_arguments.size());
    clone.addAll(_arguments);
    clone.remove(clone.size() - 1); // remove spread

    int maxLength = ((JSTupleType)spreadType).getMaxLength();
    if (maxLength != Integer.MAX_VALUE) {
      for (int i = 0; i < maxLength; ++i) {
        clone.add(new JSParameterTypeDecoratorImpl(((JSTupleType)spreadType).getTypeByIndex(i),
                                               i >= ((JSTupleType)spreadType).getOptionalStart(), false, false));
      }
    } else {
      List<JSType> types = ((JSTupleType)spreadType).getTypes();
      for (int i = 0; i < types.size(); i++) {
        JSType type = types.get(i);
        clone.add(new JSParameterTypeDecoratorImpl(type instanceof JSSpreadType ? ((JSSpreadType)type).getComponentType() : type,
                                               false, i == types.size() - 1, false));
      }
    }
    return clone;
  }

  public static JSType applyGenericArguments(@Nullable JSType _type,
                                             @Nullable final JSTypeSubstitutor rawArguments,
                                             boolean processingArguments,
                                             @Nullable JSGenericTypesEvaluator.GenericErrorReporter genericErrorReporter) {
    return applyGenericArguments(_type, rawArguments, processingArguments, genericErrorReporter, true);
  }

  @Contract("!null,_,_,_,_->!null")
  public static JSType applyGenericArguments(@Nullable JSType _type,
                                             @Nullable final JSTypeSubstitutor rawArguments,
                                             boolean processingArguments,
                                             @Nullable JSGenericTypesEvaluator.GenericErrorReporter genericErrorReporter,
                                             boolean permissive) {
    // A null type, a null substitutor or an empty substitutor returns the type unchanged.
    // Otherwise the call-environment flag processingArguments is stored in the cached processing
    // context for the type's source element. The whole hierarchy is then rewritten by a recursive
    // expand transformer that substitutes generic parameters and JavaScript-style named generics.
    // Unchanged parts answer with the no-transformation marker.
    if (_type == null || rawArguments == null || rawArguments.isEmpty()) return _type;
    PsiElement context = _type.getSource().getSourceElement();
    ProcessingContext processingContext = JSTypeComparingContextService.setCallEnvironment(
      JSTypeComparingContextService.getProcessingContextWithCache(context), processingArguments);
    JSTypeSubstitutor finalTypeArguments = rawArguments;

    return _type.transformTypeHierarchy(new JSRecursiveExpandTransformer(true) {

      @Override
      @NotNull
      protected JSType expand(@NotNull JSType type) {
        // Starting at the type's source element itself (strict set to false), enclosing functions
        // are visited outward. A code-based type is substituted only when one of them declares a
        // type parameter whose id the substitutor contains, for example typeof x inside function
        // f<T> when T is being bound.
        if (!(type instanceof JSCodeBasedType)) return type;
        PsiElement start = type.getSourceElement();
        PsiElement parentFunction = PsiTreeUtil.getContextOfType(start, JSFunction.class, false);
        while (parentFunction != null) {
          if (parentFunction instanceof TypeScriptTypeParameterListOwner) {
            TypeScriptTypeParameter[] typeParameterList = ((TypeScriptTypeParameterListOwner)parentFunction).getTypeParameters();
            if (typeParameterList.length > 0) {
              Stream<JSTypeSubstitutor.JSTypeGenericId> idStream = StreamEx.of(typeParameterList).map(TypeScriptTypeParameter::getGenericId);
              if (idStream.anyMatch(finalTypeArguments::containsId)) {
                return type.substitute();
              }
            }
          }
          parentFunction = PsiTreeUtil.getContextOfType(parentFunction, JSFunction.class);
        }

        return type;
      }

      @Override
      @NotNull
      protected JSType processExpanded(@NotNull JSType type) {
        // A generic type is returned for further processing only when no substitutor value has the
        // same resolved id; when one does, the no-transformation marker leaves it untouched.
        if (type instanceof JSGenericTypeImpl) {
          boolean shouldApply = shouldApplyForArguments(type);
          return shouldApply ? type : JSTypeBaseImpl.getSelfNoTransformationType();
        }

        if (type instanceof JSTypeWithOuterGenerics) {
          // A wrapper for a local type gets the substitutor merged in; when the result is
          // equivalent to the original wrapper it counts as unchanged.
          JSTypeWithOuterGenerics remappedType = concatGenericsToJSGenericTypeIfNestedLocal((JSTypeWithOuterGenerics)type, finalTypeArguments);
          if (remappedType != null) {
            type = remappedType.isEquivalentTo(type, processingContext, false) ? JSTypeBaseImpl.getSelfNoTransformationType() : remappedType;
            return type;
          }
        }

        // A polymorphic this type with a mapping takes that mapping. It is left unchanged when the
        // mapping is null or is a this type with the same resolved id, so a self-mapping does not
        // replace it.
        if (type instanceof TypeScriptGenericThisTypeImpl && finalTypeArguments.containsId(((TypeScriptGenericThisTypeImpl)type).getGenericId())) {
          JSType substituted = finalTypeArguments.get(((TypeScriptGenericThisTypeImpl)type).getGenericId());
          substituted = substituted == null || (substituted instanceof TypeScriptGenericThisTypeImpl &&
                                                type.getResolvedTypeId().equals(substituted.getResolvedTypeId()))
                        ? JSTypeBaseImpl.getSelfNoTransformationType() : substituted;
          return substituted;
        }

        if (type instanceof JSTypeImpl || type instanceof JSGenericParameterImpl) {
          // A TypeScript JSTypeImpl is never looked up by name. Other JSTypeImpl instances are
          // looked up by their text as a StringGenericId, and generic parameters by their id.
          // Example: with a JSDoc template mapping T to Foo, the JavaScript named type T becomes
          // Foo.
          JSType substituted = type instanceof JSTypeImpl && type.isTypeScript() ? null : finalTypeArguments.get(type instanceof JSTypeImpl
                                                                                                             ? new JSTypeSubstitutor.StringGenericId(
                                 type.getTypeText())
                                                                                                             : ((JSGenericParameterImpl)type)
                                                                                                               .getGenericId());
          if (substituted != null) {
            // A TypeScript substitute is not put in place of a non-TypeScript named type; the
            // named type stays.
            if (type instanceof JSTypeImpl && substituted.isTypeScript()) return type;
            if (type instanceof JSGenericParameterImpl) {
              substituted = processGenericParameter((JSGenericParameterImpl)type, substituted);
              return substituted == type ? JSTypeBaseImpl.getSelfNoTransformationType() : substituted;
            }
            return substituted == type ? JSTypeBaseImpl.getSelfNoTransformationType() : substituted;
          }

          // When there is no substitute but the type resolves to a local declaration, it is
          // wrapped together with the substitutor, so the arguments travel with it to later
          // resolution.
          if (type instanceof JSResolvableType) {
            JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
            if (info.isLocal()) {
              return new JSTypeWithOuterGenerics(type, finalTypeArguments);
            }
          }
        }
        return type;
      }

      @NotNull
      private JSType processGenericParameter(@NotNull JSGenericParameterImpl type, @NotNull JSType substituted) {
        JSType constraintType = type.getConstraintType();
        JSType typeArgument = substituted;
        if (genericErrorReporter != null && constraintType != null) {
          constraintType = applyCompositeMapping(constraintType, this);
          if (!constraintType.isDirectlyAssignableType(typeArgument, processingContext)) {
            PsiElement element = type.getSource().getSourceElement();
            TypeScriptPropertySignature propertySignature = PsiTreeUtil.getContextOfType(element, TypeScriptPropertySignature.class);
            if (propertySignature == null || !propertySignature.isOptional()) {
              genericErrorReporter.error("typescript.validation.cannot.find.best.common.type");
            }
            return constraintType;
          }
        }
        // A substitute that is a different generic-parameter object with the same resolved id
        // keeps the original parameter, so the caller sees no change.
        return typeArgument instanceof JSGenericParameterImpl && typeArgument != type &&
               typeArgument.getResolvedTypeId().equals(type.getResolvedTypeId()) ? type : typeArgument;
      }

      // True when no substitutor value shares the type's resolved id; null values are skipped.
      public boolean shouldApplyForArguments(@NotNull JSType type) {

        final JSResolvedTypeId ownId = type.getResolvedTypeId();
        return finalTypeArguments.types().stream().noneMatch(it -> it != null && Objects.equals(ownId, it.getResolvedTypeId()));
      }
    });
  }

  @Nullable
  private static JSTypeWithOuterGenerics concatGenericsToJSGenericTypeIfNestedLocal(@NotNull JSTypeWithOuterGenerics genericType, @NotNull JSTypeSubstitutor typeArguments) {
    JSType type = genericType.getType();
    if (type instanceof JSResolvableType) {
      JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
      if (info.isLocal()) {
        JSType forJsGenerics = typeArguments.getForJSGenerics(type.getTypeText());
        if (forJsGenerics == null) {
          JSTypeSubstitutor remainArguments = typeArguments;
          JSTypeSubstitutor typeOuterArguments = genericType.getOuterArguments();
          if (!typeOuterArguments.isEmpty()) {
            remainArguments = JSTypeSubstitutor.combine(remainArguments, typeOuterArguments);
            if (remainArguments == typeOuterArguments) {
              return genericType;
            }
          }
          return new JSTypeWithOuterGenerics(type, remainArguments);
        }
      }
    }
    return genericType;
  }

  @Contract("!null, _ -> !null")
  @Nullable
  public static JSType applyGenericArguments(@Nullable JSType _type, @Nullable JSTypeSubstitutor typeArguments) {
    // Shorthand with processingArguments false and no error reporting, so constraints are not
    // checked.
    return applyGenericArguments(_type, typeArguments, false, null);
  }

  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType addJSGenericParameters(@Nullable JSType _type, @NotNull Set<String> genericParameters) {
    // JSTypeImpl instances whose text is in the set become generic parameters; those in a static
    // context are wrapped in an applied-typeof type. Example: with {T}, Array<T> becomes Array of
    // generic T. An empty set or a null type is returned unchanged.
    return _type == null || genericParameters.isEmpty()
           ? _type
           : applyCompositeMapping(_type, (JSType type) -> {
      if (type instanceof JSTypeImpl && genericParameters.contains(type.getTypeText())) {
        JSType resolved = new JSGenericParameterImpl(type.getTypeText(), type.getSource());
        if (((JSTypeImpl)type).getJSContext() == JSContext.STATIC) {
          resolved = new JSApplyTypeofType(resolved, resolved.getSource());
        }

        return resolved;
      }
      return type;
    });
  }

  @Nullable
  @Contract("!null, _ -> !null")
  public static JSType applyCompositeMapping(@Nullable JSType _type, @NotNull Function<JSType, JSType> f) {
    // Null-safe mapping over the whole type hierarchy; null in gives null out.
    return transformTypeHierarchySafe(_type, f);
  }

  public static boolean hasForeignGenericParameter(@Nullable JSType startType) {
    // A generic parameter at the top is always foreign; otherwise the type is searched with an
    // empty set of ignored ids.
    if (startType == null) return false;
    if (startType instanceof JSGenericParameterImpl) return true;
    return hasForeignGenericParameter(startType, new HashSet<>());
  }

  /**
   * A generic parameter is foreign when no enclosing type in the walk declares its id. Each level
   * that declares generic ids adds them to the ignored set before its children are visited and
   * removes them afterwards. Example: in <U>(x: U) => T, U is declared by the function type and
   * ignored, while T is found, giving true. The caller's set is mutated during the walk.
   */
  public static boolean hasForeignGenericParameter(@NotNull JSType startType, @NotNull Set<JSTypeSubstitutor.JSTypeGenericId> ignoredGenericIds) {
    final Ref<Boolean> result = Ref.create();
    JSRecursiveTypeVisitor visitor = new JSRecursiveTypeVisitor(false) {

      @Override
      public void visitJSType(@NotNull JSType currentType) {
        // Once a foreign parameter has been found, the remaining visits return at once.
        if (!result.isNull()) return;
        if (currentType instanceof JSGenericParameterImpl &&
            !ignoredGenericIds.contains(((JSGenericParameterImpl)currentType).getGenericId())) {
          result.set(true);
          return;
        }

        Collection<JSTypeSubstitutor.JSTypeGenericId> thisLevelGenerics = (currentType instanceof JSTypeWithGenericParameters ? ((JSTypeWithGenericParameters)currentType).getGenericIds() : Collections.emptySet());
        boolean handleGenerics = !thisLevelGenerics.isEmpty();

        if (handleGenerics) {
          ignoredGenericIds.addAll(thisLevelGenerics);
        }
        super.visitJSType(currentType);
        if (handleGenerics) {
          ignoredGenericIds.removeAll(thisLevelGenerics);
        }
      }
    };
    visitor.visitJSType(startType);
    return !result.isNull();
  }

  public static boolean hasTypes(@Nullable JSType type, @NotNull Class<?>... classes) {
    // Same as the three-argument form without typeof expansion.
    return hasTypes(type, false, classes);
  }

  public static boolean hasTypes(@Nullable JSType type, boolean expandTypeof, @NotNull Class<?>... classes) {
    // True when the type or any nested type is an instance of one of the given classes.
    return hasTypes(type, expandTypeof, el -> {
      for (Class<?> clazz : classes) {
        if (clazz.isInstance(el)) {
          return true;
        }
      }
      return false;
    });
  }

  public static boolean hasTypes(@Nullable JSType type, boolean expandTypeof, @NotNull Condition<? super JSType> condition) {

    // The top-level type is tested first, then every nested type via the recursive visitor, and
    // visiting stops once a match is recorded. With expandTypeof, a code-based type is substituted
    // and the substituted type is visited instead of its own children.
    if (type == null) return false;
    if (condition.value(type)) return true; // top-level

    final Ref<Boolean> result = Ref.create();
    type.acceptChildren(new JSRecursiveTypeVisitor(expandTypeof) {

      @Override
      public void visitJSType(@NotNull JSType typeToVisit) {
        if (!result.isNull()) return;
        if (condition.value(typeToVisit)) {
          result.set(true);
          return;
        }
        if (expandTypeof && typeToVisit instanceof JSCodeBasedType) {
          JSType resolveTypeof = typeToVisit.substitute();
          resolveTypeof.accept(this);
          return;
        }
        super.visitJSType(typeToVisit);
      }
    });
    return !result.isNull();
  }

  @Contract("!null, _ -> !null")
  public static JSType copyWithStrictRecursive(@Nullable JSType type, final boolean strict) {
    if (type == null) return null;
    return type.transformTypeHierarchy(new JSCacheableTypeTransformerBase() {
      @NotNull
      @Override
      public JSType fun(@NotNull JSType type) {
        if (type.getSource().isStrict() == strict) {
          return type;
        }
        else {
          JSType newType = JSTypeUtils.copyWithStrict(type, strict);
          return newType == type ? type : newType.transformTypeHierarchy(this);
        }
      }
    });
  }


  @Contract("!null, _ -> !null")
  public static JSType copyWithStrict(@Nullable final JSType type, final boolean strict) {
    if (type == null) {
      return null;
    }
    return type.copyWithStrict(strict);
  }

  @Contract("!null, _ -> !null")
  @Nullable
  public static JSType copyWithLanguageOfContext(@Nullable JSType jsType, @NotNull PsiElement context) {
    // The target language comes from the context element's source language and is applied to the
    // whole hierarchy.
    return copyWithLanguageRecursive(jsType, JSTypeSourceFactory.getSourceLanguage(context));
  }

  @Contract("!null, _ -> !null")
  @Nullable
  public static JSType copyWithLanguageRecursive(@Nullable JSType jsType, @NotNull JSTypeSource.SourceLanguage language) {
    return JSTypeBaseImpl.copyWithLanguageRecursive(jsType, language);
  }

  @NotNull
  public static List<JSType> addPossibleOption(@NotNull Collection<? extends JSType> _curCollectedTypes, @NotNull JSType newOption) {
    boolean anyTypeProcessed = false;
    int length = 0;
    for (JSType type : _curCollectedTypes) {
      ++length;
      if (type instanceof JSAnyType) {
        anyTypeProcessed = true;
      }
    }

    JSTypeSource source = newOption.getSource();

    List<JSType> addedOneOrMoreTypes = newOption instanceof JSUnionType && !source.isStrict() ? ((JSUnionType)newOption).getTypes()
                                                                                               : Collections.singletonList(newOption);

    List<JSType> result = new SmartList<>();
    if (_curCollectedTypes.isEmpty()) {
      result.addAll(addedOneOrMoreTypes);
      return result;
    } else {
      for (JSType type : addedOneOrMoreTypes) {
        boolean process = true;
        for (JSType addedType : _curCollectedTypes) {
          if (type.isEquivalentTo(addedType, null, false)) {
            process = false;
            break;
          }
        }

        if (process) {
          if (!newOption.isTypeScript() && length > 5) {
            if (!anyTypeProcessed) {
              result.add(JSAnyType.getWithLanguage(source.getLanguage(), false));
              ++length;
            }
            continue;
          }
          result.add(type);
          ++length;
        }
      }
      return result;
    }
  }

  public static boolean processExpandedType(final JSTypeProcessor _processor,
                                            JSType jsType,
                                            @NotNull JSEvaluateContext context,
                                            PsiElement source) {
    return processExpandedType(t -> {
      _processor.process(t, context, source);
      return true;
    }, jsType, true, false, false);
  }

  public static boolean processExpandedType(@NotNull Processor<? super JSType> processor, @Nullable JSType type) {
    // Recursive walk that reports only the types that cannot be expanded further.
    return processExpandedType(processor, type, false, true, true);
  }

  public static boolean processExpandedType(@NotNull Processor<? super JSType> processor,
                                            @Nullable JSType type,
                                            boolean completeSubstitute,
                                            boolean process,
                                            boolean finalTypeOnly) {
    return processExpandedType(processor, type, completeSubstitute, process, finalTypeOnly, null);
  }


  private static Set<JSResolvedTypeId> getOrCreateProcessingSet(@NotNull JSType type, @Nullable Set<JSResolvedTypeId> processedTypeIds) {
    // The set is created on the first expansion and seeded with the current type's id, so members
    // that lead back to it are detected. The top-level call passes null, so the first type is not
    // checked against any set.
    if (processedTypeIds != null) return processedTypeIds;
    Set<JSResolvedTypeId> set = new HashSet<>();
    set.add(type.getResolvedTypeId());
    return set;
  }

  public static boolean processExpandedType(@NotNull Processor<? super JSType> processor,
                                            @Nullable JSType type,
                                            boolean completeSubstitute,
                                            boolean process,
                                            boolean finalTypeOnly, @Nullable Set<JSResolvedTypeId> processedTypeIds) {
    // Expands unions and intersections, named types with typedefs or aliases, evaluable and
    // incompletely substituted types, and wrappers, one step at a time. Resolved ids guard against
    // cycles. The result is false for repeated types and for expanded unions and wrappers, true
    // for leaves and typedef expansions without recursion, and the recursion's result for
    // recursive typedef expansion.
    if (type != null && processedTypeIds != null) {
      // stop on a type that was already visited
      if (!processedTypeIds.add(type.getResolvedTypeId())) return false;
    }

    if (type instanceof JSUnionOrIntersectionType) {
      boolean isStrictTypeScript = JSTypeCastUtil.isStrictTypeScriptUnionType((JSUnionOrIntersectionType)type);
      // A strict TypeScript union with complete substitution is reported as a whole: its
      // substitution, or its record form when substitution returns the same object. Its members
      // are not visited.
      if (isStrictTypeScript && completeSubstitute) {
        JSType resolveUnionType = type.substitute();
        if (resolveUnionType == type) {
          resolveUnionType = type.asRecordType();
        }
        processor.process(resolveUnionType);
      } else {
        processedTypeIds = getOrCreateProcessingSet(type, processedTypeIds);
        List<JSType> types = ((JSUnionOrIntersectionType)type).getTypes();
        // Intersections built from an object literal are visited in reverse member order.
        if (type instanceof JSIntersectionType && type.getSourceElement() instanceof JSObjectLiteralExpression) {
          types = ContainerUtil.reverse(types);
        }

        for (JSType jsType : types) {
          if (!finalTypeOnly) processor.process(jsType);

          if (process) {
            processExpandedType(processor, jsType, completeSubstitute, true, finalTypeOnly, processedTypeIds);
          }
        }
      }
      return false;
    }
    else if (type instanceof JSTypeImpl) {
      JSTypeSource typeSource = type.getSource();
      JSType typedefValue;
      // A strict type that does not resolve to a class but has a JSDoc typedef, or any type that
      // resolves to an alias, is replaced by that value. The assignment inside the condition
      // decides which value is used, and the alias lookup runs only when the typedef path fails.
      if ((typeSource.isStrict() && type.resolveClass() == null && (typedefValue = ((JSTypeImpl)type).getJSTypedef()) != null) ||
          (typedefValue = ((JSTypeImpl)type).resolveType().getAliasedType()) != null) {
        if (!finalTypeOnly) processor.process(typedefValue);

        if (process) {
          return processExpandedType(processor, typedefValue, completeSubstitute, true, finalTypeOnly, getOrCreateProcessingSet(type, processedTypeIds));
        }
        return true;
      }
    }
    else if (type instanceof JSTypeWithIncompleteSubstitution ||
             type instanceof JSEvaluableType && !(type instanceof JSEvaluableOnlyType) ||
             type instanceof JSWrapperType) {
      JSType newType;
      // Evaluable types and incompletely substituted types are substituted, completely when
      // requested; wrappers are unwrapped to their original type. The step counts only when a
      // different object results.
      if (type instanceof JSEvaluableType || type instanceof JSTypeWithIncompleteSubstitution) {
        newType = completeSubstitute ? JSTypeWithIncompleteSubstitution.substituteCompletely(type) :
                  type.substitute();
      }
      else {
        newType = ((JSWrapperType)type).getOriginalType();
      }

      if (type != newType) {
        if (!finalTypeOnly) processor.process(newType);

        if (process) {
          processExpandedType(processor, newType, completeSubstitute, true, finalTypeOnly, getOrCreateProcessingSet(type, processedTypeIds));
        }
        return false;
      }
    }

    // With finalTypeOnly, only types that reach this point, that is types that did not expand, are
    // reported to the processor.
    if (finalTypeOnly) processor.process(type);
    return true;
  }

  public static boolean areTypesCompatible(@Nullable JSType type1,
                                           @Nullable JSType type2,
                                           @Nullable ProcessingContext context,
                                           @Nullable PsiElement context2) {
    // Missing types are treated as non-strict any in the context of context2. A code-based type is
    // substituted and the check restarts, but only when substitution gives a different object.
    if (type1 == null) type1 = JSAnyType.get(context2, false);
    if (type2 == null) type2 = JSAnyType.get(context2, false);

    if (type1 instanceof JSCodeBasedType) {
      JSType substitute = type1.substitute();
      if (substitute != type1) {
        return areTypesCompatible(substitute, type2, context, context2);
      }
    }

    if (type2 instanceof JSCodeBasedType) {
      JSType substitute = type2.substitute();
      if (substitute != type2) {
        return areTypesCompatible(type1, substitute, context, context2);
      }
    }

    // assign string type to string literal type variable
    if (type1 instanceof JSStringLiteralTypeImpl) return type2 instanceof JSStringType;
    // The mirrored case: a string literal on the right is compatible whenever the left side is a
    // string type.
    if (type2 instanceof JSStringLiteralTypeImpl) return type1 instanceof JSStringType;

    // Arrays are compatible with the primitive Array type and with an ActionScript generic Vector,
    // in either order.
    if (type1 instanceof JSArrayTypeImpl) {
      if ((type2 instanceof JSPrimitiveArrayType)) {
        return true;
      }
      if (JSGenericTypeImpl.isGenericActionScriptVectorType(type2)) return true;
    }
    if (type2 instanceof JSArrayTypeImpl) {
      if ((type1 instanceof JSPrimitiveArrayType)) {
        return true;
      }

      if (JSGenericTypeImpl.isGenericActionScriptVectorType(type1)) return true;
    }

    // Equivalent types are compatible. Outside ActionScript, mutual direct assignability also
    // counts. In ActionScript, or without context2, inequivalent types are incompatible.
    boolean eq = type1.isEquivalentTo(type2, context);
    if (eq) return true;

    if (context2 != null && !DialectDetector.isActionScript(context2)) {
      return type1.isDirectlyAssignableType(type2, context) && type2.isDirectlyAssignableType(type1, context);
    }

    return false;
  }

  /**
   * Supplies one possibly-null type to the common-type computations below.
   */
  public interface TypeProvider {

    @Nullable
    JSType getType();
  }

  @Nullable
  public static JSType getTypeOfElement(@Nullable PsiElement resolveResult) {
    // An optional TypeScript property signature with a declared type yields that type widened with
    // undefined.
    if (resolveResult instanceof TypeScriptPropertySignature && ((TypeScriptPropertySignature)resolveResult).isOptional() && ((TypeScriptPropertySignature)resolveResult).getJSType() != null) {
       JSType baseType = ((TypeScriptPropertySignature)resolveResult).getJSType();
       return TypeScriptTypeGuard.wrapWithUndefined(baseType, null);
    }
    JSType jsType;
    // A class yields its static type; type-info owners give their own type. Implicit elements
    // parse their type string with a strict source for that element, and getter functions give
    // their return type. Anything else gives null.
    if (resolveResult instanceof JSClass) {
      jsType = ((JSClass)resolveResult).getStaticJSType();
    }
    else if (resolveResult instanceof JSTypeInfoOwner) {
      jsType = ((JSTypeInfoOwner)resolveResult).getJSType();
    }
    else if (resolveResult instanceof JSImplicitElement) {
      jsType = JSTypeUtils.createType(((JSImplicitElement)resolveResult).getTypeString(), JSTypeSourceFactory.createTypeSource(resolveResult, true));
    }
    else if (resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isGetProperty()) {
      jsType = ((JSFunction)resolveResult).getReturnType();
    }
    else {
      jsType = null;
    }
    return jsType;
  }

  public static boolean isActionScriptVectorType(@Nullable JSType contextType) {
    // Only non-TypeScript sources whose qualified name is Vector qualify; generic arguments are
    // ignored by the name lookup.
    return contextType != null && !contextType.getSource().isTypeScript() && "Vector".equals(getQualifiedNameMatchingType(contextType, false));
  }

  @NotNull
  public static String defaultValueOfType(@Nullable final JSType retType) {
    // A null type gives the text undefined; otherwise the type supplies its own default-value
    // text, which must not be null.
    if (retType == null) return "undefined";
    String s = retType.getDefaultValue();
    assert s != null;
    return s;
  }

  /**
   * @deprecated Use {@link #defaultValueOfType(JSType)} instead
   */
  @Deprecated
  @NonNls
  public static String defaultValueOfType(@NonNls final String retType) {
    // Numeric names give 0, Boolean gives false and String gives an empty quoted string; null and
    // every other name give the text null.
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
    }
    return "null";
  }

  @Nullable
  public static List<JSType> getGenericTypeArguments(@Nullable JSType resultType) {
    if (resultType instanceof JSGenericTypeImpl) {
      return ((JSGenericTypeImpl)resultType).getArguments();
    } else if (resultType instanceof JSTupleType) {
      return getGenericTypeArguments(((JSTupleType)resultType).toArrayType(true));
    } else if (resultType instanceof JSArrayTypeImpl) {
      return Collections.singletonList(((JSArrayTypeImpl)resultType).getType());
    } else if (resultType instanceof JSPrimitiveArrayType) {
      return Collections.singletonList(JSAnyType.get(resultType.getSource().getSourceElement(), resultType.getSource().isStrict()));
    } else if (resultType instanceof JSAliasTypeImpl) {
      return getGenericTypeArguments(((JSAliasTypeImpl)resultType).getAlias());
    }
    return null;
  }

  @Contract("!null,_->!null")
  public static JSType expandEnumAndLiteralTypeByExpectedType(@Nullable JSType original, @Nullable JSType expectedType) {
    // When the expected type holds no literal types, the original is widened at its outer level:
    // "a" expected as string becomes string. An enum literal expected as string or number stays as
    // it is. When the expected type contains literals, as in "a" | "b", the original is kept.
    if (!containsLiteralTypes(expectedType)) {
      if (isEnumLiteralWithContextNumberOrString(original, expectedType)) {
        return original;
      }

      return widenLiteralTypes(original, true);
    }
    return original;
  }

  private static boolean isEnumLiteralWithContextNumberOrString(@Nullable JSType expressionJSType, @Nullable JSType expectedType) {
    return isEnumLiteral(expressionJSType) && (expectedType instanceof JSStringType || expectedType instanceof JSNumberType);
  }

  @Contract("null -> false")
  public static boolean containsLiteralTypes(@Nullable JSType type) {
    // A constrained generic parameter is judged by its constraint; an unconstrained one is
    // searched as itself.
    if (type instanceof JSGenericParameterImpl) {
      // check constraint only
      JSType constraint = ((JSGenericParameterImpl)type).getConstraintType();
      if (constraint != null) {
        type = constraint;
      }
    }

    if (type instanceof TypeScriptTypeOperatorJSTypeImpl) {
      return true; // always literal
    }

    // Every final type of the expansion is tested, and the flag is set once any is a literal.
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

  public static boolean isLiteralType(@Nullable JSType t, boolean resolveType) {
    // Literal types, type operator types and enum literals qualify directly. A conditional type
    // with a foreign generic parameter qualifies when either branch is a literal, and a generic
    // parameter when its constraint is. With resolveType, one further attempt is made on the
    // expanded, optimized form without resolving again, so at most one expansion is tried.
    if (t instanceof JSLiteralType) {
      return true;
    }

    if (t instanceof TypeScriptTypeOperatorJSTypeImpl) {
      return true; // always literal
    }

    if (isEnumLiteral(t)) {
      return true;
    }

    if (t instanceof TypeScriptConditionalTypeJSTypeImpl && hasForeignGenericParameter(t)) {
      if (isLiteralType(((TypeScriptConditionalTypeJSTypeImpl)t).getTypeIfTrue(), false) ||
          isLiteralType(((TypeScriptConditionalTypeJSTypeImpl)t).getTypeIfFalse(), false)) {
        return true;
      }
    }

    if (t instanceof TypeScriptGenericParameterImpl) {
      JSType constraintType = ((TypeScriptGenericParameterImpl)t).getConstraintType();
      if (constraintType != null && isLiteralType(constraintType, false)) {
        return true;
      }
    }

    if (resolveType) {
      return isLiteralType(TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(t), false);
    }
    else {
      return false;
    }
  }

  @Contract("null -> false")
  public static boolean isEnumLiteral(@Nullable JSType type) {
    // Only resolvable types can be enum literals; the answer comes from the resolved type info.
    if (!(type instanceof JSResolvableType)) {
      return false;
    }

    final JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
    return info.isEnumLiteral();
  }

  @Contract("null, _ -> false")
  public static boolean isStringOrStringUnion(@Nullable JSType type, boolean substitute) {
    if (type == null) return false;
    if (substitute) {
      type = type.substitute();
    }

    if (type instanceof JSStringType) return true;
    if (isUnionTypeWithLiteralCandidate(type)) {
      return ((JSUnionType)type).getTypes().stream().allMatch(t -> isStringOrStringUnion(t, substitute));
    }
    return false;
  }

  @Contract("null -> false")
  public static boolean isLiteralOrCompositeWithLiteralType(@Nullable JSType type) {
    if (type == null) {
      return false;
    }

    if (isLiteralType(type, true)) {
      return true;
    }

    if (isUnionTypeWithLiteralCandidate(type)) {
      return ((JSUnionType)type).getTypes().stream().anyMatch(JSTypeUtils::isLiteralOrCompositeWithLiteralType);
    }

    return false;
  }

  @Contract("null -> false")
  public static boolean containsLiteralOrEnumOrPrimitiveTypes(@Nullable JSType type) {
    if (type == null) {
      return false;
    }

    // Every final type is visited, since the processor always continues. Primitive string, number,
    // boolean and bigint, literal types, and named types resolving to an enum set the flag.
    final Ref<Boolean> hasLiteralOrPrimitiveOrEnum = Ref.create(false);
    processExpandedType(t -> {
      if (t instanceof JSStringType || t instanceof JSNumberType || t instanceof JSBooleanType || t instanceof JSBigIntType || isLiteralType(t, true)) {
        hasLiteralOrPrimitiveOrEnum.set(true);
      }

      if (t instanceof JSTypeImpl) {
        JSResolvedTypeInfo info = ((JSTypeImpl)t).resolveType();
        if (info.isEnum()) {
          hasLiteralOrPrimitiveOrEnum.set(true);
        }
      }

      return true;
    }, type);

    return hasLiteralOrPrimitiveOrEnum.get();
  }

  @Contract("null -> null")
  public static JSType expandEnumLiteralIfNeeded(@Nullable JSType exprType) {
    return exprType;
  }

  @Nullable
  @Contract("!null->!null")
  public static JSType widenLiteralTypes(@Nullable JSType type) {
    return widenLiteralTypes(type, false);
  }

  @Nullable
  @Contract("!null,_->!null")
  public static JSType widenLiteralTypes(@Nullable JSType type, boolean onlyOuterLevel) {
    if (type == null) return null;
    if (type instanceof JSTypeWithWidening && ((JSTypeWithWidening)type).allowWidening()) {
      return ((JSTypeWithWidening)type).widen(onlyOuterLevel);
    }
    if (isUnionTypeWithLiteralCandidate(type)) {
      return ((JSUnionType)type).transformTypes(nType -> widenLiteralTypes(nType, onlyOuterLevel));
    }
    return type;
  }

  private static boolean isUnionTypeWithLiteralCandidate(@NotNull JSType type) {
    // hasTypes searches nested types too, so a union with a string, number, bigint or boolean
    // literal, or a named type, anywhere inside it qualifies.
    return type instanceof JSUnionType && hasTypes(type, JSStringLiteralTypeImpl.class,
                                                   JSNumberLiteralTypeImpl.class, JSBigIntLiteralTypeImpl.class, JSBooleanLiteralTypeImpl.class, JSTypeImpl.class);
  }

  @Contract("!null->!null")
  public static JSType getApparentType(@Nullable JSType type) {
    type = widenLiteralTypes(type);
    if (type instanceof JSNullType || type instanceof JSUndefinedType) {
      return JSAnyType.get(type.getSource());
    }

    if (type instanceof JSTypeofTypeImpl) {
      return new JSWidenType(type);
    }

    if (hasTypes(type, JSUnionOrIntersectionType.class, JSTupleType.class)) {
      Function<JSType, JSType> cacheableTransformation = new JSCacheableTypeTransformerBase() {
        @NotNull
        @Override
        public JSType fun(@NotNull JSType type) {
          if (type instanceof JSUnionOrIntersectionType) {
            JSType res = JSCompositeTypeImpl.optimizeTypeIfComposite(type, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE);
            if (type != res) {
              return res.transformTypeHierarchy(this);
            }
            return type;
          }
          if (type instanceof JSTupleType) {
            JSTupleTypeImpl tupleType = new JSTupleTypeImpl(type.getSource(),
                                ContainerUtil.map(((JSTupleType)type).getTypes(), t -> t.transformTypeHierarchy(this)),
                                true,
                                ((JSTupleType)type).getOptionalStart(),
                                ((JSTupleType)type).isReadonly());
            return tupleType;
          }
          return type;
        }
      };
      return type.transformTypeHierarchy(cacheableTransformation);
    }
    return type;
  }

  public static JSType getCommonType(@NotNull JSType type1, @NotNull JSType type2,
                                     @Nullable DialectOptionHolder holder, boolean substitute) {
    // Two string types give plain string, except in TypeScript when both are string literals.
    // TypeScript otherwise defers to the composite common type. Other dialects keep type1 when the
    // two are equivalent and fall back to non-strict any, so number with string gives any.
    JSTypeSource source = type1.getSource();
    boolean isTypeScript = holder != null && holder.isTypeScript;
    if (type1 instanceof JSStringType && type2 instanceof JSStringType) {
      if (!isTypeScript ||
          !(type1 instanceof JSStringLiteralTypeImpl) || !(type2 instanceof JSStringLiteralTypeImpl)) {
        return JSNamedTypeFactory.createType("string", source, ((JSStringType)type1).isStaticOrInstance());
      }
    }

    if (isTypeScript) return JSCompositeTypeImpl.getCommonType(type1, type2, null, substitute);
    return type1.isEquivalentTo(type2, null, substitute) ? type1 : JSAnyType.getWithLanguage(source.getLanguage(), false);
  }

  @NotNull
  public static JSType replaceImplicitTypesWithAny(@NotNull JSType type) {
    JSType result = type.transformTypeHierarchy(jsType -> {
      JSType toProcess = JSTypeUtils.getValuableType(jsType);
      if (jsType instanceof JSAnyType) {
        return jsType;
      }

      if (!toProcess.isSourceStrict() && toProcess.isTypeScript()) {
        PsiElement element = toProcess.getSource().getSourceElement();
        return element != null ? JSAnyType.get(element, true) :
               JSAnyType.getWithLanguage(toProcess.getSource().getLanguage(), true);
      }

      return jsType;
    });
    assert result != null;
    return result;
  }

  @NotNull
  public static JSGenericTypeImpl wrapWithIterableIterator(@NotNull JSType jsType) {
    JSTypeSource source = JSTypeSourceFactory.copyTypeSource(jsType.getSource(), true);
    return new JSGenericTypeImpl(source,
                                 JSNamedTypeFactory.createType("IterableIterator", source, JSTypeContext.INSTANCE),
                                 jsType);
  }

  @NotNull
  public static JSGenericTypeImpl wrapWithAsyncIterableIterator(@NotNull JSType jsType) {
    JSTypeSource source = JSTypeSourceFactory.copyTypeSource(jsType.getSource(), true);
    return new JSGenericTypeImpl(source,
                                 JSNamedTypeFactory.createType("AsyncIterableIterator", source, JSTypeContext.INSTANCE),
                                 jsType);
  }

  public static boolean isAnyType(JSType baseType) {
    // Code-based types count as any here as well as any types and unions flagged as any.
    return baseType instanceof JSAnyType ||
           baseType instanceof JSUnionType && ((JSUnionType)baseType).isAnyType() ||
           baseType instanceof JSCodeBasedType;
  }

  public static JSType getCommonType(@NotNull Collection<? extends TypeProvider> _list,
                                     @Nullable PsiElement psiElement, boolean substitute) {
    DialectOptionHolder optionHolder = psiElement == null ? null : DialectDetector.dialectOfElement(psiElement);
    if (optionHolder != null && optionHolder.isTypeScript) {
      return getTypeScriptCommonType(_list, psiElement, substitute);
    }

    JSType jsType = null;
    for (TypeProvider provider : _list) {
      JSType expressionJSType = provider.getType();
      jsType = jsType == null || expressionJSType == null
               ? expressionJSType : JSTypeUtils.getCommonType(jsType, expressionJSType, optionHolder, substitute);

      if (jsType instanceof JSAnyType) {
        break;
      }
    }

    if (jsType == null) jsType = JSAnyType.get(psiElement, false);
    return jsType;
  }

  public static JSType getTypeScriptCommonType(@NotNull Collection<? extends TypeProvider> _list, @Nullable PsiElement psiElement, boolean substitute) {
    // An any from any provider is returned at once. When a plain non-literal string type is
    // present, string literals are dropped, so ["a", string, number] becomes [string, number]. The
    // rest is combined with a strict source for the element.
    List<JSType> types = new ArrayList<>(_list.size());
    boolean hasRawStringType = false;
    for (TypeProvider provider : _list) {
      JSType expressionJSType = provider.getType();
      if (expressionJSType instanceof JSAnyType) {
        return expressionJSType;
      }

      types.add(expressionJSType);

      if (expressionJSType instanceof JSStringType && !(expressionJSType instanceof JSStringLiteralTypeImpl)) {
        hasRawStringType = true;
      }
    }

    if (hasRawStringType) {
      types = ContainerUtil.filter(types, t -> !(t instanceof JSStringLiteralTypeImpl));
    }

    JSTypeSource source = JSTypeSourceFactory.createTypeSource(psiElement, true);
    return JSCompositeTypeImpl.getCommonType(types, source, substitute);
  }

  private static boolean isAssignableType(@Nullable JSType paramType, @Nullable JSType argumentType, ProcessingContext processingContext) {
    // A missing parameter type accepts any argument, including a missing one.
    return paramType == null || paramType.isDirectlyAssignableType(argumentType, processingContext);
  }

  public static List<JSParameterTypeDecorator> getParameterTypeDecorators(final List<? extends JSType> types) {
    // Each type becomes a required, non-rest parameter decorator, in input order.
    List<JSParameterTypeDecorator> result = new ArrayList<>(types.size());
    for (JSType type : types) {
      result.add(new JSParameterTypeDecoratorImpl(type, false, false, true));
    }
    return result;
  }

  @NotNull
  public static JSContext combineJSContexts(@NotNull JSContext f, @NotNull JSContext g) {
    if (f == JSContext.STATIC && g == JSContext.STATIC) return JSContext.STATIC;
    if (f == JSContext.INSTANCE || g == JSContext.INSTANCE) return JSContext.INSTANCE;
    return JSContext.UNKNOWN;
  }

  /**
   * Dependency for caches of type information.
   */
  @NotNull
  public static Object getTypeInvalidationDependency() {
    // The global PSI modification count, so caches keyed on it are dropped after any PSI change.
    return PsiModificationTracker.MODIFICATION_COUNT;
  }

  @Nullable
  public static JSRecordType buildRecordTypeFromProperties(@NotNull Map<JSQualifiedName, String> properties, @NotNull Set<JSQualifiedName> optional, @NotNull JSTypeSource source) {
    // Copies the map into pairs in the map's iteration order, which becomes the member order of
    // the built record.
    List<Pair<JSQualifiedName, String>> list = new ArrayList<>(properties.size());
    for (Map.Entry<JSQualifiedName, String> entry : properties.entrySet()) {
      list.add(Pair.create(entry.getKey(), entry.getValue()));
    }
    return buildRecordTypeFromQualifiedNames(list, optional, source);
  }

  @Nullable
  public static JSRecordType buildRecordTypeFromQualifiedNames(@NotNull Collection<? extends Pair<JSQualifiedName, String>> properties,
                                                               @NotNull Set<JSQualifiedName> optional,
                                                               @NotNull JSTypeSource source) {
    // Builds a tree keyed by name components: "a.b" → string with "a.c" → number gives { a: { b:
    // string, c: number } }. A node's optional flag is set when the node is created, from whether
    // the full name of the property creating it is optional, so an optional "a.b" also makes a
    // optional. A node that gains children is built as a record and its own parsed type is
    // ignored. Empty input gives null.
    RecordTypeNode root = new RecordTypeNode();
    for (Pair<JSQualifiedName, String> property : properties) {
      List<String> components = property.getFirst().toComponents();
      RecordTypeNode current = root;
      for (int i = 0; i < components.size(); ++i) {
        String component = components.get(i);

        RecordTypeNode node = current.myChildren.get(component);
        if (node == null) {
          node = new RecordTypeNode();
          node.myOptional = optional.contains(property.getFirst());
          current.myChildren.put(component, node);
        }
        current = node;

        if (i == components.size() - 1) {
          String typeString = property.getSecond();
          // Only the last component carries the parsed JSDoc type; intermediate nodes keep null
          // until they get children.
          current.myType = createTypeFromJSDoc(typeString, source);
        }
      }
    }

    return (JSRecordType)buildTypeFromRecordTypeNode(root, source);
  }

  @Nullable
  private static JSType buildTypeFromRecordTypeNode(@NotNull RecordTypeNode node, @NotNull JSTypeSource source) {
    if (node.myChildren.isEmpty()) {
      return node.myType;
    }
    else {
      List<JSRecordType.TypeMember> typeMembers = new ArrayList<>(node.myChildren.size());
      for (Map.Entry<String, RecordTypeNode> entry : node.myChildren.entrySet()) {
        JSType type = buildTypeFromRecordTypeNode(entry.getValue(), source);
        typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(entry.getKey(), type, entry.getValue().myOptional));
      }
      return new JSRecordTypeImpl(source, typeMembers);
    }
  }

  @NotNull
  public static Collection<JSImplicitElement> getImplicitMembersFromRecordType(@NotNull JSRecordType type, @Nullable JSQualifiedName namespace, @Nullable PsiElement customElement) {
    SmartList<JSImplicitElement> list = new SmartList<>();
    for (JSRecordType.TypeMember member : type.getTypeMembers()) {
      if (member instanceof JSRecordType.PropertySignature) {
        String name = ((JSRecordType.PropertySignature)member).getMemberName();
        JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(name, customElement).
          setNamespace(namespace).
          setProperties(JSImplicitElement.Property.MinorImportance).
          setType(JSImplicitElement.Type.Property).
          setNamespaceExplicitlyDeclared(namespace != null);
        JSType jsType = ((JSRecordType.PropertySignature)member).getJSType();
        if (jsType instanceof JSRecordType) {
          Collection<JSImplicitElement> elements =
            getImplicitMembersFromRecordType((JSRecordType)jsType, JSQualifiedNameImpl.create(name, namespace), customElement);
          list.addAll(elements);
        }
        if (jsType != null) {
          builder.setTypeString(jsType.getTypeText(JSType.TypeTextFormat.SIMPLE));
        }

        JSImplicitElementImpl element = new JSImplicitElementImpl(builder);
        list.add(element);
      }
    }
    return list;
  }

  /**
   * Mutable tree node: children in insertion order, the optional flag from the node's first
   * creating property, and the parsed type for leaves.
   */
  private static class RecordTypeNode {
    Map<String, RecordTypeNode> myChildren = new LinkedHashMap<>();
    boolean myOptional = false;
    JSType myType = null;
  }

  @Contract("!null,_ -> !null")
  public static JSType transformTypeHierarchySafe(@Nullable JSType type, @NotNull Function<JSType, JSType> function) {
    // Null-safe wrapper around transformTypeHierarchy.
    if (type == null) return null;
    return type.transformTypeHierarchy(function);
  }

  public static boolean isNeedWrapTypeForSerialization(@Nullable JSType type) {
    // True for unions, intersections, function types and type operator types.
    return type instanceof JSUnionOrIntersectionType
           || type instanceof JSFunctionTypeImpl
           || type instanceof TypeScriptTypeOperatorJSTypeImpl;
  }

  @Nullable
  public static PsiElement getLocalScopeFromSource(@NotNull JSNamespace namespace) {
    // Non-local namespaces give null. A file source element is its own scope; otherwise the
    // lexical scope or file of the source element is used, and no source element gives null.
    if (!namespace.isLocal()) {
      return null;
    }

    PsiElement sourceElement = namespace.getSource().getSourceElement();
    if (sourceElement instanceof PsiFile) {
      return sourceElement;
    }

    return sourceElement != null ? JSUseScopeProvider.getLexicalScopeOrFile(sourceElement) : null;
  }

  @Nullable public static PsiElement getScopeInOriginalTree(@NotNull PsiElement scope) {
    // Implicit variables are returned as they are. Otherwise the original of the completion copy
    // is preferred, and as a fallback the leaf element at the same start offset in the original
    // file is used, which may be smaller than the scope itself.
    if (scope instanceof ImplicitJSVariableImpl) {
      return scope;
    }
    PsiElement originalScope = CompletionUtilCoreImpl.getOriginalElement(scope);
    if (originalScope != null) {
      return originalScope;
    }
    PsiElement firstElement = scope.getContainingFile().getOriginalFile().findElementAt(scope.getTextRange().getStartOffset());
    return firstElement;
  }
}

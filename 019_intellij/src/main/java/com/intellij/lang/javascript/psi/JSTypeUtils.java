/*
 * Static helpers for the JavaScript and TypeScript type model: they turn type strings into JSType
 * objects, strip decorations and typedefs down to a usable type, classify types (indexable,
 * iterable, promise, map-like, callable) and match call sites against candidate signatures. Most
 * queries first pass the type through getValuableType or unwrapDecorations and then branch on its
 * concrete class. The recursive walks getFunctionType and canBeCalledWithArguments carry a visited
 * set, created on demand, so substitution cycles end. Generic rewrites go through
 * applyCompositeMapping and transformTypeHierarchy. Further helpers build record types from dotted
 * names, merge candidate types and compute common types; the class keeps no mutable state.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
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
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGlobalTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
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
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptIndexedAccessJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptMappedJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeOperatorJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.TypeScriptTypePredicateTypeImpl;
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
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiModificationTracker;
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
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holder of static utilities only; the private constructor below keeps it from being instantiated.
 */
public class JSTypeUtils {

  /**
   * Text returned by getNonEmptyPresentableType when there is no type and the element is not
   * TypeScript.
   */
  public static final String UNKNOWN_TYPE_TEXT = "<unknown>";

  /**
   * Maps an element that may live in a completion copy of a file back to the original tree.
   * Implicit variables have no copy and are returned as they are. Next comes the original element
   * that CompletionUtilCoreImpl records. Otherwise the result is whatever leaf sits at the same
   * start offset in the original file.
   */
  @Nullable
  public static PsiElement getScopeInOriginalTree(@NotNull PsiElement scope) {
    if (scope instanceof ImplicitJSVariableImpl) {
      return scope;
    }
    PsiElement originalElement = CompletionUtilCoreImpl.getOriginalElement(scope);
    if (originalElement != null) {
      return originalElement;
    }

    // This fallback matches only by offset, so the element found can be a leaf of a different kind
    // from scope, or null when nothing is at that offset.
    PsiElement someElementAtOriginalTree = scope.getContainingFile().getOriginalFile().findElementAt(scope.getTextRange().getStartOffset());
    return someElementAtOriginalTree;
  }

  private JSTypeUtils() {
  }

  /**
   * Maps the ActionScript integer names to the ECMAScript name: "int" and "uint" both become
   * "Number". Any other string, null included, comes back unchanged.
   */
  public static String transformActionScriptSpecificTypesIntoEcma(String type) {
    if ("int".equals(type) || "uint".equals(type)) {
      type = "Number";
    }
    return type;
  }

  /**
   * Decides whether new properties may be added to a value of this type. After reduction by
   * getValuableType, permissive kinds answer true: null, any, Object, the primitive Array and
   * Function types, function types and two-argument map-like generics. Inferred types and
   * prototype-context named types also answer true. Only an explicitly declared type outside these
   * groups gives false, e.g. a declared instance type Foo.
   */
  public static boolean isNewPropertiesDefinitionAllowed(final @Nullable JSType _type) {
    JSType type = JSTypeUtils.getValuableType(_type);

    if (type == null || type instanceof JSAnyType ||
        type instanceof JSObjectType ||
        type instanceof JSPrimitiveArrayType ||
        type instanceof JSPrimitiveFunctionType ||
        type instanceof JSFunctionTypeImpl ||
        isMapType(type)) {
      return true;
    }
    // A type that was inferred rather than written by the user puts no limit on new members.
    if (!type.getSource().isExplicitlyDeclared()) return true;
    // Named types in PROTOTYPE context describe a prototype object, which may gain members.
    if (type instanceof JSNamedType && ((JSNamedType) type).getTypeContext() == JSTypeContext.PROTOTYPE) return true;

    return false;
  }

  /**
   * Strict means restrictive and explicitly declared. The && short-circuits, so getSource is
   * reached only after isRestrictiveType has ruled out null.
   */
  public static boolean isStrictType(@Nullable JSType type) {
    return isRestrictiveType(type) && type.getSource().isExplicitlyDeclared();
  }

  /**
   * Any type other than null, any and Object counts as restrictive, because those three accept
   * arbitrary members and values.
   */
  @Contract("null -> false")
  public static boolean isRestrictiveType(@Nullable JSType type) {
    return type != null && !(type instanceof JSAnyType) && !(type instanceof JSObjectType);
  }

  /**
   * Reads type text written in serialized form by reusing the ordinary parser with trailing
   * comments disallowed; null or empty text yields null.
   */
  @Nullable
  public static JSType parseSerializedType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return createType(typeString, source);
  }

  /**
   * Parses JSDoc type text. The third constructor argument is the same flag that
   * createParameterType passes as isFromJSDoc. Null or empty text yields null, and parse(false)
   * allows no comment after the type.
   */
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
   * Null or empty text returns null without building a parser. allowCommentAfterType is passed
   * through to parse, which then tolerates text after the type.
   */
  @Nullable
  public static JSType createType(@Nullable String typeString,
                                  @NotNull JSTypeSource source,
                                  boolean allowCommentAfterType) {
    if (StringUtil.isEmpty(typeString)) return null;

    JSTypeParser parser = new JSTypeParser(typeString, source);
    return parser.parse(allowCommentAfterType);
  }

  @Nullable
  public static JSParameterTypeDecorator createParameterType(@Nullable String typeString,
                                                             @NotNull JSTypeSource source) {
    return createParameterType(typeString, source, false, false);
  }

  /**
   * Like createType, but it keeps the parameter decorations (rest, optional) that
   * areArgumentsAssignable later reads through isRest and isOptional. Null or empty text gives
   * null.
   */
  @Nullable
  public static JSParameterTypeDecorator createParameterType(@Nullable String typeString,
                                                             @NotNull JSTypeSource source,
                                                             boolean allowCommentAfterType,
                                                             boolean isFromJSDoc) {
    if (StringUtil.isEmpty(typeString)) return null;

    JSTypeParser parser = new JSTypeParser(typeString, source, isFromJSDoc);
    return parser.parseParameterType(allowCommentAfterType);
  }

  /**
   * True for indexable types and for types whose default text is a typed-array name or
   * "Arguments". Those last two checks compare plain text, so they work even for types that have
   * no generic element type.
   */
  public static boolean isIterableCollectionType(@NotNull JSType type) {
    if (isIndexableType(type)) return true;
    if (JSCommonTypeNames.TYPED_ARRAY_NAMES.contains(type.getTypeText())) return true;
    if ("Arguments".equals(type.getTypeText())) return true;
    return false;
  }

  /**
   * A type counts as indexable exactly when getIndexableComponentType can name an element type for
   * it.
   */
  public static boolean isIndexableType(@NotNull JSType type) {
    return getIndexableComponentType(type) != null;
  }

  /**
   * Matches generic types with exactly two arguments whose base is a named Array, Object, Map or
   * WeakMap. Map<string, number> matches, Map<string> does not (one argument), and Array<number>
   * does not either.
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
   * Reduces the type through getValuableType first, so decorated or typedef'd promises also match.
   * For a generic Promise<T>, getQualifiedNameMatchingType descends to the base and yields
   * "Promise".
   */
  public static boolean isPromiseType(@Nullable JSType type) {
    type = getValuableType(type);

    return type != null && "Promise".equals(getQualifiedNameMatchingType(type, false));
  }

  /**
   * Builds Promise<jsType>. Both the named Promise instance type and the generic wrapper reuse
   * jsType's source, so the result reports the same origin and language as its argument.
   */
  @NotNull
  public static JSType wrapInPromiseType(@NotNull JSType jsType) {
    JSType promiseType = JSNamedType.createType("Promise", jsType.getSource(), JSTypeContext.INSTANCE);
    return new JSGenericTypeImpl(jsType.getSource(), promiseType, jsType);
  }

  /**
   * Returns the first type argument of any generic type; the base type is not examined. For
   * Promise<string> that is string. Non-generic types, and generics with no arguments, yield null.
   */
  @Nullable
  public static JSType getPromiseComponentTypeOrNull(@NotNull JSType type) {
    if (type instanceof JSGenericTypeImpl) {
      List<JSType> arguments = ((JSGenericTypeImpl)type).getArguments();
      if (arguments.size() >= 1) {
        return ContainerUtil.getFirstItem(arguments);
      }
    }
    return null;
  }

  /**
   * Gives the element type that indexed access produces. An array T[] yields T. A tuple goes
   * through its array form. The primitive Array yields any. A generic named Vector, Array, Object,
   * Iterable, Iterator, IterableIterator, Set or WeakSet yields its last argument. A record type
   * yields the member type of its first index signature. Anything else yields null.
   */
  @Nullable
  public static JSType getIndexableComponentType(@NotNull JSType type) {
    if (type instanceof JSArrayTypeImpl) {
      return ((JSArrayTypeImpl)type).getType();
    }
    else if (type instanceof JSTupleTypeImpl) {
      // The tuple is turned into an array type and fed back through this method, which reaches the
      // JSArrayTypeImpl branch.
      return getIndexableComponentType(((JSTupleTypeImpl)type).toArrayType(true));
    }
    else if (type instanceof JSPrimitiveArrayType) {
      // The untyped Array has no element type, so any is returned, bound to the same scope as the
      // array type.
      return JSAnyType.get(type.getSource().getScope(), false);
    }
    else if (type instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      JSType baseType = genericType.getType();
      List<JSType> genericArguments = genericType.getArguments();
      if (baseType instanceof JSNamedType && !genericArguments.isEmpty()) {
        String s = baseType.getTypeText(JSType.TypeTextFormat.SIMPLE);
        if (s.equals("Vector") || s.equals("Array") || s.equals("Object") ||
            s.equals("Iterable") || s.equals("Iterator") ||
            s.equals("IterableIterator") ||
            s.equals("Set") || s.equals("WeakSet")
          ) {
          // The last argument is taken, so for a two-argument Object<K, V> the result is the value
          // type V rather than the key type.
          return genericArguments.get(genericArguments.size() - 1);
        }
      }
    }
    else if (type instanceof JSRecordType) {
      List<JSRecordType.TypeMember> members = ((JSRecordType)type).getTypeMembers();
      for (JSRecordType.TypeMember member : members) {
        // Only the first index signature counts; any later ones are ignored.
        if (member instanceof JSRecordType.IndexSignature) {
          return ((JSRecordType.IndexSignature)member).getMemberType();
        }
      }
    }
    return null;
  }

  /**
   * Finds the element type produced by iterating a value. any and null are returned as they are.
   * Otherwise the valuable type is tried as an indexable type. Failing that, the method scans its
   * record form for a "[Symbol.iterator]" property that yields Iterator<T> and returns T. null
   * means no element type was found.
   */
  @Nullable
  public static JSType getIterableComponentType(@NotNull JSType type) {
    if (type instanceof JSAnyType || type instanceof JSNullType) return type;

    JSType realType = getValuableType(type);
    JSType componentType = getIndexableComponentType(realType);
    if (componentType == null) {
      // realType is not null here: type is non-null and getValuableType keeps non-null input
      // non-null. asRecordType exposes its members in record form.
      JSRecordType recordType = realType.asRecordType();
      for (JSRecordType.TypeMember member : recordType.getTypeMembers()) {
        if (member instanceof JSRecordType.PropertySignature) {
          JSRecordType.PropertySignature propertySignature = ((JSRecordType.PropertySignature)member);
          // The first property that resolves to an iterator element type wins, and the scan stops.
          JSType genericType = getIteratorComponentType(propertySignature.getMemberName(), propertySignature.getType());
          if (genericType != null) {
            componentType = genericType;
            break;
          }
        }
      }
    }
    return componentType;
  }

  /**
   * Accepts only the member name "[Symbol.iterator]". When its type is a function, the return type
   * is used, so both a method and a property typed Iterator<T> give T.
   */
  @Nullable
  private static JSType getIteratorComponentType(String name, JSType iteratorType) {
    if ("[Symbol.iterator]".equals(name)) {
      if (iteratorType instanceof JSFunctionTypeImpl) {
        iteratorType = ((JSFunctionTypeImpl)iteratorType).getReturnType();
      }
      if (iteratorType instanceof JSGenericTypeImpl) {
        JSGenericTypeImpl genericType = (JSGenericTypeImpl)iteratorType;
        // The base is compared by its simple text, so only a generic named exactly Iterator
        // matches; its first argument is the element type.
        if ("Iterator".equals(genericType.getType().getTypeText(JSType.TypeTextFormat.SIMPLE))) {
          return ContainerUtil.getFirstItem(genericType.getArguments());
        }
      }
    }
    return null;
  }

  /**
   * Decides whether a value of type rOpType can be stored into lOpType with no implicit
   * conversion. Number accepts int, Number and uint. int and uint accept only int or uint, so int
   * <- Number is false. Object accepts anything. The special named, undefined, null and void types
   * need an equivalent right side. A composite accepts when any part accepts. Every other left
   * side accepts a non-null right side that is not any, Object, undefined, null or void.
   */
  public static boolean typeCanBeAssignedWithoutCoercion(@NotNull JSType lOpType, @Nullable JSType rOpType) {
    if (lOpType instanceof JSNumberType) {
      return rOpType instanceof JSIntType || rOpType instanceof JSNumberType || rOpType instanceof JSUintType;
    } else if (lOpType instanceof JSIntType || lOpType instanceof JSUintType) {
      return rOpType instanceof JSIntType || rOpType instanceof JSUintType;
    } else if (lOpType instanceof JSObjectType) {
      // can assign everything for now to [[Object]]
      return true;
    } else if (lOpType instanceof JSSpecialNamedTypeImpl || lOpType instanceof JSUndefinedType || lOpType instanceof JSNullType ||
               lOpType instanceof JSVoidType) {
      return lOpType.isEquivalentTo(rOpType, null);
    } else if (lOpType instanceof JSCompositeTypeImpl) {
      boolean anyTypeCanBeAssignedWithoutCoercion = false;
      for (JSType lOpTypePart : ((JSCompositeTypeImpl)lOpType).getTypes()) {
        // |= has no short-circuit, so every part is checked; the result is still true as soon as
        // any single part accepts.
        anyTypeCanBeAssignedWithoutCoercion |= typeCanBeAssignedWithoutCoercion(lOpTypePart, rOpType);
      }
      return anyTypeCanBeAssignedWithoutCoercion;
    } else {
      // For ordinary named types only the loosely typed right sides are refused, since those would
      // need a conversion or check first.
      return rOpType != null && !(rOpType instanceof JSAnyType) && !(rOpType instanceof JSObjectType) &&
             !(rOpType instanceof JSUndefinedType) && !(rOpType instanceof JSNullType) && !(rOpType instanceof JSVoidType);
    }
  }

  /**
   * Parses the text as a TypeScript-sourced type and maps it to the matching namespace name; when
   * the parse yields a generic type, the base type's name is returned. When parsing fails or no
   * name applies, the input text is returned unchanged.
   */
  @NotNull
  public static String getTypeMatchingNamespace(@NotNull String type) {
    final JSType jsType = createType(type, JSTypeSource.EMPTY_TS);
    if (jsType == null) return type;

    final String qName = getQualifiedNameMatchingType(jsType, false);
    return qName != null ? qName : type;
  }

  /**
   * Maps a type to the name of the built-in or user constructor whose members apply to it.
   * Generics use their base. Arrays and tuples give "Array". Strings, numbers and booleans give
   * the wrapper name. Type predicates give "Boolean" because they evaluate to a boolean. Generic
   * parameters use their constraint, or null if they have none. Named types give their text with
   * every "prototype." removed, e.g. "Foo.prototype.bar" becomes "Foo.bar". null and undefined
   * give null.
   */
  @Nullable
  public static String getQualifiedNameMatchingType(@NotNull JSType type, boolean resolved) {
    // Decorations are removed first so that a decorated type falls into the branch of the type it
    // wraps.
    type = unwrapDecorations(type);

    if (type instanceof JSGenericTypeImpl) return getQualifiedNameMatchingType(((JSGenericTypeImpl)type).getType(), resolved);
    else if (type instanceof JSArrayTypeImpl) return "Array";
    else if (type instanceof JSNullType || type instanceof JSUndefinedType) return null;
    else if (type instanceof JSStringType) return "String";
    else if (type instanceof JSNumberType) return "Number";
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
      // The resolved flag picks fully resolved text over simple text before the prototype segments
      // are removed.
      String text = type.getTypeText(resolved ? JSType.TypeTextFormat.RESOLVED : JSType.TypeTextFormat.SIMPLE);
      return StringUtil.replace(text, "prototype.", "");
    }
    else return null;
  }

  /**
   * Builds the namespace whose members a value of this type exposes. The global type gives an
   * unnamed STATIC namespace. Otherwise the dotted name from getQualifiedNameMatchingType becomes
   * a JSQualifiedNameImpl; the context comes from the named type's static or instance flag, else
   * UNKNOWN. The namespace counts as explicitly declared if forced or if the source says so.
   * Returns null when no name matches.
   */
  @Nullable
  public static JSNamespace getNamespaceMatchingType(@NotNull JSType type, boolean resolved, boolean forcedExplicitlyDeclared) {
    type = unwrapDecorations(type);

    if (type instanceof JSGlobalTypeImpl) {
      return new JSNamespaceImpl(null, JSContext.STATIC, type.getSource().isExplicitlyDeclared());
    }

    String qualifiedName = getQualifiedNameMatchingType(type, resolved);
    if (qualifiedName == null) return null;

    JSContext context;
    if (type instanceof JSNamedType) {
      context = ((JSNamedType)type).isStaticOrInstance();
    } else {
      context = JSContext.UNKNOWN;
    }

    boolean explicitlyDeclared = forcedExplicitlyDeclared || type.getSource().isExplicitlyDeclared();
    final JSQualifiedNameImpl name = JSQualifiedNameImpl.fromNamepath(qualifiedName);
    PsiElement sourceElement = type.getSource().getSourceElement();

    JSNamespaceImpl namespace = new JSNamespaceImpl(name, context, explicitlyDeclared);

    // For a generic type that has a source element, the type arguments found for the named class
    // in its hierarchy are attached under GENERIC_ARGUMENTS_KEY; an EMPTY substitutor is not
    // stored.
    if (type instanceof JSGenericTypeImpl && sourceElement != null) {
      JSTypeSubstitutor typeSubstitutor = JSGenericTypesEvaluator.findTypeArgumentsForClassInHierarchy(type, name, sourceElement);
      if (typeSubstitutor != JSTypeSubstitutor.EMPTY) {
        namespace.putUserData(JSNamespace.GENERIC_ARGUMENTS_KEY, typeSubstitutor);
      }
    }

    return namespace;
  }

  /**
   * A named type is returned at once, before unwrapping. Otherwise decorations are removed and a
   * generic type is followed to its base, recursively, so a decorated Foo<T> yields Foo. Any other
   * kind yields null.
   */
  @Nullable
  public static JSNamedType getNamedType(@NotNull JSType type) {
    if (type instanceof JSNamedType) return (JSNamedType) type;

    type = unwrapDecorations(type);

    if (type instanceof JSGenericTypeImpl) {
      return getNamedType(((JSGenericTypeImpl) type).getType());
    }

    return null;
  }

  /**
   * Returns type without literality information.
   * For example, all string literals would be represented by String type.
   */
  @NotNull
  public static JSType getNonValueType(@NotNull JSType type) {
    if (type instanceof JSStringLiteralTypeImpl) {
      return new JSStringType(true, type.getSource(), JSTypeContext.INSTANCE);
    }
    // Only string literal types are widened; every other type, other literal kinds included,
    // passes through unchanged.
    return type;
  }

  /**
   * Text shown to the user. String literal types print as a wrapper name: lowercase "string" only
   * when the literal is non-ECMA and unresolved text is wanted, else "String". Other types print
   * their resolved or plain text. null gives null.
   */
  public static @Nullable String getPresentableType(@Nullable JSType type, boolean resolved) {
    if (type == null) return null;

    if (type instanceof JSStringLiteralTypeImpl) {
      return !((JSStringLiteralTypeImpl)type).isEcma() && !resolved ? "string" : "String";
    }
    return resolved ? type.getResolvedTypeText() : type.getTypeText();
  }

  /**
   * Never returns null. For TypeScript-sourced types the type is first reduced and composites are
   * optimized before printing. A missing type prints "<unknown>" outside TypeScript; in TypeScript
   * it prints as any.
   */
  @NotNull
  public static String getNonEmptyPresentableType(@Nullable JSType type, @NotNull JSElement element) {
    type = type != null && type.getSource().isTypeScript() ? JSCompositeTypeImpl.optimizeTypeIfComposite(getValuableType(type)) : type;
    if (type == null) {
      if (!DialectDetector.isTypeScript(element)) {
        return UNKNOWN_TYPE_TEXT;
      }
      type = JSAnyType.get(element, false);
    }
    String typeText = type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
    return typeText;
  }

  public static boolean hasFunctionType(@NotNull JSType type) {
    return hasFunctionType(type, false);
  }

  public static boolean hasConstructorType(@NotNull JSType _type) {
    return hasFunctionType(_type, true);
  }

  /**
   * True when getFunctionType finds at least one signature. findAny ends the stream as soon as an
   * element is found. When includeConstructorSignatures is true, construct signatures are the ones
   * counted.
   */
  public static boolean hasFunctionType(@NotNull JSType _type, boolean includeConstructorSignatures) {
    Stream<JSType> type = getFunctionType(_type, false, includeConstructorSignatures, null);
    return type.findAny().isPresent();
  }

  /**
   * Public entry for the recursive walk: null yields an empty stream, and the walk starts with
   * typedefs unexpanded and no visited set.
   */
  @NotNull
  public static Stream<JSType> getFunctionType(@Nullable JSType _type, boolean includeConstructorSignatures) {
    if (_type == null) return Stream.empty();
    Stream<JSType> type = getFunctionType(_type, false, includeConstructorSignatures, null);

    return type;
  }

  /**
   * Lists the callable signatures of a type. Function types and always-assignable types are their
   * own result. Unions and intersections combine those of their members. JSTypeImpl tries typedef
   * expansion, inherited Function, TypeScript interfaces of the same name, substitution, and
   * lastly a synthetic constructor. Records give call or construct signatures by flag. Generics
   * apply their arguments to the base's signatures. Generic parameters use their constraint. Other
   * types fall back to substitution. typedefsExpanded stops a second typedef expansion along one
   * path.
   */
  @NotNull
  private static Stream<JSType> getFunctionType(@NotNull JSType _type,
                                                boolean typedefsExpanded,
                                                boolean includeConstructorSignatures,
                                                @Nullable Collection<Object> visited) {
    JSType type = _type;

    type = getValuableType(type);

    // JSTypeCastUtil's always-assignable types count as callable themselves and end the walk.
    if ((type instanceof JSFunctionTypeImpl) || (type instanceof JSPrimitiveFunctionType) ||
        JSTypeCastUtil.isAlwaysAssignableType(type)) return Stream.of(type);

    // Stops revisits once a visited set exists. The original type's id is added first, when
    // reduction changed the type, and then the reduced type's id, so both are recorded. If either
    // was already present the result is empty. For example, typedef A expanding to B records A and
    // B, and a later return to A ends that branch.
    if (visited != null && (type != _type && !visited.add(JSTypeCastUtil.getTypeIdForComparison(_type)) ||
                            !visited.add(JSTypeCastUtil.getTypeIdForComparison(type)))) {
      return Stream.empty();
    }

    // Arrays are never treated as callable, even though substitution could expose members.
    if (type instanceof JSArrayType) {
      return Stream.empty();
    }

    if (type instanceof JSUnionOrIntersectionType) {
      // The set is created here so that every member walk below shares one set and a cycle through
      // any member ends.
      if (visited == null) visited = ContainerUtil.newHashSet();
      final Collection<Object> _visited = visited;

      final JSUnionOrIntersectionType compositeType = (JSUnionOrIntersectionType)type;
      final Stream<JSType> resultStream = compositeType.getTypes().stream()
        .flatMap(jsType -> getFunctionType(jsType, typedefsExpanded, includeConstructorSignatures, _visited));
      // Intersections, and unions from non-TypeScript sources, return the signatures of all their
      // members as they are.
      if (compositeType instanceof JSIntersectionTypeImpl || !type.getSource().isTypeScript()) {
        return resultStream;
      }

      final List<JSType> types = resultStream.collect(Collectors.toList());
      // A declared TypeScript union with more than one callable member is not offered as a set of
      // overloads. It is substituted and walked again, and when substitution changes nothing the
      // result is empty. For example, ((a: string) => void) | ((b: number) => void) yields two
      // candidates, so the union is substituted instead. With zero or one candidate the collected
      // list is returned.
      if (types.size() > 1 && compositeType.getSource().isExplicitlyDeclared()) { // multiple function types
        final JSType substitute = compositeType.substitute();

        return substitute != compositeType
               ? getFunctionType(substitute, typedefsExpanded, includeConstructorSignatures, visited)
               : Stream.empty();
      }
      return types.stream();
    }

    if (type instanceof JSTypeImpl) {
      final JSTypeImpl typeImpl = (JSTypeImpl)type;

      JSTypeSource source = type.getSource();
      // An explicitly declared name is first tried as a typedef; the recursion passes true, so the
      // expansion result is not expanded again.
      if (!typedefsExpanded && source.isExplicitlyDeclared()) {
        JSType typedefType = JSTypeEvaluateManager.expandTypedefs(source.getScope(), type.getResolvedTypeText());
        if (typedefType != null) {
          return getFunctionType(typedefType, true, includeConstructorSignatures, visited);
        }
      }

      // A type that inherits Function is callable in its own right and is returned as the single
      // signature.
      if (((JSTypeImpl)type).inheritsFunction()) {
        return Stream.of(type);
      }

      // For JavaScript-sourced non-static types, TypeScript interfaces with the same qualified
      // name supply the signatures. Only call signatures, or construct signatures as well when the
      // flag asks, are turned into function types without type arguments.
      if (source.getLanguage() == JSTypeSource.SourceLanguage.JS &&
          typeImpl.getTypeContext() != JSTypeContext.STATIC) {
        Collection<TypeScriptInterface> context = getTypeScriptInterfaceInJavaScriptContext(type);
        if (context.size() > 0) {
          return context.stream()
            .flatMap(anInterface -> TypeScriptPsiUtil.getCallSignatures(anInterface, includeConstructorSignatures).stream())
            .map((function) -> TypeScriptTypeParser.buildFunctionTypeWithoutTypeArguments(function));
        }
      }
      JSType substitute = type.substitute();
      if (substitute != type) {
        if (visited == null) visited = ContainerUtil.newTroveSet();
        Stream<JSType> typeStream = getFunctionType(substitute, true, includeConstructorSignatures, visited);
        final List<JSType> types = typeStream.collect(Collectors.toList());

        // The substituted type's signatures are used when it has any, or when construct signatures
        // were not requested. Otherwise control falls through so that a constructor can still be
        // synthesized.
        if (!types.isEmpty() || !includeConstructorSignatures) {
          return types.stream();
        }
      }

      // A type with no construct signature still gets one when constructors are requested: no
      // parameters, returning an instance of this type's presentable name. For class Foo that is
      // () => Foo.
      if (includeConstructorSignatures) {
        return Stream.of(new JSFunctionTypeImpl(type.getSource(),
                                                ContainerUtil.emptyList(),
                                                JSNamedType
                                                  .createType(type.getTypeText(JSType.TypeTextFormat.PRESENTABLE), type.getSource(),
                                                              JSContext.INSTANCE)));
      }
    }
    else if (type instanceof JSRecordType) {
      // Record types give the call signatures whose new flag equals includeConstructorSignatures,
      // so false keeps plain call signatures and true keeps only new signatures. This branch does
      // not recurse.
      final Stream<JSRecordType.CallSignature> stream =
        ((JSRecordType)type).getTypeMembers().stream().filter((typeMember) -> typeMember instanceof JSRecordType.CallSignature &&
                                                                             ((JSRecordType.CallSignature)typeMember).hasNew() ==
                                                                             includeConstructorSignatures)
          .map((typeMember) -> ((JSRecordType.CallSignature)typeMember));
      return stream.map(typeMember -> typeMember.getFunctionType());
    }
    else if (type instanceof JSGenericTypeImpl) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      JSType substitute = genericType.substitute();

      // A generic whose substitution differs is walked through that substitution first; the
      // base-type route below runs only when that walk finds nothing.
      if (substitute != genericType) {
        if (visited == null) visited = ContainerUtil.newTroveSet();
        Stream<JSType> typeStream = getFunctionType(substitute, typedefsExpanded, includeConstructorSignatures, visited);
        final List<JSType> types = typeStream.collect(Collectors.toList());
        if (!types.isEmpty()) {
          return types.stream();
        }
      }

      final JSType innerType = genericType.getType();
      // Each signature of the base type is rebuilt for these type arguments. Explicitly declared
      // non-TypeScript generics first try the generics index through applyJSGenericsForType.
      // TypeScript functions with their own type parameters get a substitutor built from the
      // arguments. Other function types keep their parameters and have their construct or return
      // type wrapped in the same arguments. Non-function results are wrapped as generics.
      return getFunctionType(genericType.getType(), typedefsExpanded, includeConstructorSignatures, visited).map((functionType1) -> {
        if (genericType.isExplicitlyDeclared() && !genericType.getSource().isTypeScript()) {
          JSType resultType = applyJSGenericsForType(genericType.getArguments(), innerType, genericType.getScope(), functionType1);
          if (resultType != functionType1) {
            return resultType;
          }
        }
        PsiElement sourceElement = functionType1.getSource().getSourceElement();

        if (functionType1 instanceof JSFunctionTypeImpl) {
          if (sourceElement instanceof TypeScriptFunction) {
            TypeScriptTypeParameter[] tsSignatureTypeParameters =
              TypeScriptPsiUtil.getTypeParametersForOwner(sourceElement);
            if (tsSignatureTypeParameters.length > 0) {
              JSTypeSubstitutor arguments =
                TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(tsSignatureTypeParameters, genericType.getArguments());
              return applyGenericArguments(functionType1, arguments);
            }
          }

          JSType newType = getNewOrReturnType(functionType1, true);

          // Only the result type is rewrapped. For Foo<string> whose base yields () => Foo, the
          // result is () => Foo<string>, while the parameters stay as they were.
          return new JSFunctionTypeImpl(functionType1.getSource(),
                                        ((JSFunctionTypeImpl)functionType1).getParameters(),
                                        wrapWithGenerics(newType, genericType));
        }
        else {
          return new JSGenericTypeImpl(genericType.getSource(), functionType1, genericType.getArguments(), genericType.getOuterArguments());
        }
      });
    }
    else if (type instanceof JSGenericParameterImpl) {
      final JSGenericParameterImpl genericParameter = (JSGenericParameterImpl)type;
      JSType constraintType = genericParameter.getConstraintType();

      // A generic parameter is as callable as its constraint. Without a constraint the method
      // falls through to substitution below.
      if (constraintType != null) {
        return getFunctionType(constraintType, typedefsExpanded, includeConstructorSignatures, visited);
      }
    }

    JSType substitute = type.substitute();
    if (substitute != type) {
      // A visited set is created unless the substitute is a record type, since the record branch
      // never recurses and needs none.
      if (visited == null && !(substitute instanceof JSRecordType)) visited = ContainerUtil.newTroveSet();
      return getFunctionType(substitute, typedefsExpanded, includeConstructorSignatures, visited);
    }

    return Stream.empty();
  }

  /**
   * Finds TypeScript interfaces that give call signatures to a type seen from JavaScript. A source
   * element and a qualified name are both required. In TypeScript sources, the interfaces among
   * the import handler's resolution of the name are returned. In JavaScript sources a name that
   * resolves through imports gives an empty result. Otherwise the class resolver searches
   * TypeScript files in the element's resolve scope, minus files named in LIBS_D_TS, and keeps the
   * interfaces.
   */
  @NotNull
  public static Collection<TypeScriptInterface> getTypeScriptInterfaceInJavaScriptContext(@NotNull JSType type) {
    PsiElement sourceElement = type.getSource().getSourceElement();
    String qName = getQualifiedNameMatchingType(type, false);
    if (sourceElement != null && qName != null) {
      boolean isTypeScriptSource = DialectDetector.isTypeScript(sourceElement);
      JSTypeResolveResult result = JSDialectSpecificHandlersFactory.forElement(sourceElement).getImportHandler()
        .resolveTypeName(qName, sourceElement);
      if (!isTypeScriptSource && result.hasElements()) return ContainerUtil.emptyList();

      if (isTypeScriptSource) {
        return ContainerUtil.mapNotNull(result.getElements(), TypeScriptUtil.TYPESCRIPT_INTERFACE_FILTER);
      }
      else {
        return ContainerUtil.mapNotNull(
          JSDialectSpecificHandlersFactory.forElement(sourceElement).getClassResolver().findElementsByQName(qName,
            new DelegatingGlobalSearchScope(GlobalSearchScope.getScopeRestrictedByFileTypes(JSResolveUtil.getResolveScope(sourceElement),
                                                                                            TypeScriptUtil.TYPESCRIPT_FILE_TYPES_ARRAY)) {
              // Narrows the TypeScript-only scope further: a file must pass the wrapped scope and
              // must not bear a name listed in TypeScriptLibraryProvider.LIBS_D_TS.
              @Override
              public boolean contains(@NotNull VirtualFile file) {
                if (!super.contains(file)) return false;
                return !TypeScriptLibraryProvider.LIBS_D_TS.contains(file.getName());
              }
            }), TypeScriptUtil.TYPESCRIPT_INTERFACE_FILTER);
      }
    }
    return ContainerUtil.emptyList();
  }

  /**
   * True when any appears at the top level, inside a composite (nested composites included,
   * through the collection overload) or in the evaluated form of a typeof type.
   */
  public static boolean hasAnyType(@NotNull final JSType type) {
    if (type instanceof JSAnyType) return true;
    if (type instanceof JSCompositeTypeImpl) return hasAnyType(((JSCompositeTypeImpl)type).getTypes());
    if (type instanceof JSTypeofTypeImpl) return hasAnyType(((JSTypeofTypeImpl)type).evaluateType());
    return false;
  }

  public static boolean hasAnyType(@NotNull final Collection<JSType> types) {
    for (JSType type : types) {
      if (hasAnyType(type)) return true;
    }

    return false;
  }

  /**
   * For a function type the declared return type is used directly. Other types need the call
   * expression for overload resolution through getReturnType; when the element has none, the
   * result is null.
   */
  @Nullable
  public static JSType tryGetReturnType(@NotNull JSType functionType,
                                        @NotNull JSApplyCallElement applyCallElement) {

    if (functionType instanceof JSFunctionTypeImpl) {
      return ((JSFunctionTypeImpl)functionType).getReturnType();
    }
    JSCallExpression callExpression = applyCallElement.getCallExpression();
    if (callExpression == null) return null;
    return getReturnType(functionType, callExpression);
  }

  /**
   * Construct form: without a new expression there is nothing to resolve against, so the result is
   * null; otherwise overloads are resolved with construct signatures included.
   */
  @Nullable
  public static JSType tryGetReturnType(@NotNull JSType functionType,
                                        @NotNull JSApplyInstanceContextElement applyInstanceContextElement) {

    JSNewExpression newExpression = applyInstanceContextElement.getNewExpression();
    if (newExpression == null) return null;
    return getReturnType(functionType, newExpression);
  }

  /**
   * True only for a TypeScript new expression with a non-empty explicit type argument list: new
   * Map<string, number>() is true, while new Map() and plain calls are false.
   */
  public static boolean hasTypeArguments(@NotNull JSCallExpression expression) {
    if (!(expression instanceof TypeScriptNewExpression)) return false;
    TypeScriptNewExpression newExpression = (TypeScriptNewExpression)expression;
    TypeScriptTypeArgumentList arguments = newExpression.getTypeArguments();
    return arguments != null && arguments.getTypeArguments().length > 0;
  }

  /**
   * Picks the result type of the matching overload. Candidates come from getFunctionType,
   * including construct signatures for new expressions. Each function candidate must accept the
   * call's argument types, and its type parameter count must be at least the number of explicit
   * type arguments. An exact fit (no explicit type arguments, or equal counts) is returned at
   * once. Otherwise the first fit with a different count, and then the first non-fit, are
   * fallbacks. Non-function candidates are skipped.
   */
  @Nullable
  private static JSType getReturnType(@NotNull JSType startFunction, @NotNull JSCallExpression callExpression) {
    final boolean includeConstructors = callExpression instanceof JSNewExpression;
    Stream<JSType> functionType = getFunctionType(startFunction, includeConstructors);
    List<JSType> candidates = functionType.collect(Collectors.toList());

    if (candidates.size() == 0) return null;

    List<JSType> argumentTypes = TypeScriptGenericTypesEvaluator.getArgumentTypesForSignatureChecking(callExpression);
    List<JSParameterTypeDecorator> decorators = getParameterTypeDecorators(argumentTypes);

    JSType notAssignableCandidate = null;
    JSType assignableWithDifferentGenericsCount = null;

    // One cached processing context per call expression is shared by every candidate comparison,
    // so repeated type comparisons can reuse results.
    final ProcessingContext processingContext = JSTypeComparingCacheService.getProcessingContextWithCache(callExpression);

    for (JSType rawType : candidates) {
      if (rawType instanceof JSFunctionTypeImpl) {
        final JSFunctionTypeImpl type = (JSFunctionTypeImpl)rawType;

        final JSTypeSource source = type.getSource();
        final boolean typeScript = source.isTypeScript();
        final PsiElement sourceElement = source.getSourceElement();

        JSType returnType = getNewOrReturnType(type, includeConstructors);
        TypeScriptTypeParameter[] tsTypeParameters =
          TypeScriptPsiUtil.getTypeParametersForOwner(sourceElement);
        JSTypeDeclaration[] callArguments = TypeScriptPsiUtil.getNestedTypeArguments(callExpression);

        // Signatures with their own type parameters take their return type after the call's type
        // arguments have been applied, e.g. f<T>(x: T): T called as f<string> returns string.
        if (tsTypeParameters.length > 0) {
          JSType withGenerics =
            TypeScriptGenericTypesEvaluator.applyTypeScriptGenericArguments((JSFunctionTypeImpl)type, callExpression);
          returnType = getNewOrReturnType(withGenerics, includeConstructors);
        }
        if (areArgumentsAssignable
          (type.getParameters(),
           decorators,
           processingContext, false, false, typeScript) &&
            tsTypeParameters.length >= callArguments.length
            ) {
          // Example: f<string>(1) against f<T, U>(x: number) is assignable and 2 >= 1, but the
          // counts differ, so it is kept only as a fallback in case no exact fit follows.
          if (callArguments.length == 0 || tsTypeParameters.length == callArguments.length) {
            return returnType;
          }
          else {
            if (assignableWithDifferentGenericsCount == null) {
              assignableWithDifferentGenericsCount = returnType;
            }
          }
        }
        else {
          if (notAssignableCandidate == null) notAssignableCandidate = returnType;
        }
      }
    }
    return assignableWithDifferentGenericsCount != null ? assignableWithDifferentGenericsCount : notAssignableCandidate;
  }

  /**
   * Maps JavaScript generic arguments onto parameter names from JSGenericsIndex, found by the base
   * type's resolved text. Arguments are applied only when the counts match, pairing by position:
   * parameters [K, V] with arguments [string, number] give {K: string, V: number}. Otherwise
   * resultType is returned untouched.
   */
  private static JSType applyJSGenericsForType(final List<JSType> generics,
                                               JSType type,
                                               final PsiFile scope,
                                               JSType resultType) {
    final List<String> genericParameters =
      JSGenericsIndex.findGenericParameters(type.getResolvedTypeText(), scope);
    if (genericParameters != null && genericParameters.size() == generics.size()) {
      Map<String, JSType> map = ContainerUtil.newHashMap(genericParameters, generics);
      resultType = applyGenericArguments(resultType, map);
    }
    return resultType;
  }

  /**
   * Wraps type in genericType's arguments and outer arguments; if either input is null, type is
   * returned as it is.
   */
  @Nullable
  private static JSType wrapWithGenerics(@Nullable final JSType type, @Nullable final JSGenericTypeImpl genericType) {
    if (genericType == null || type == null) return type;

    return new JSGenericTypeImpl(genericType.getSource(), type, genericType.getArguments(), genericType.getOuterArguments());
  }

  /**
   * Accepts a function type or a generic wrapping one; any other kind gives null. With
   * includeConstructors the construct type is preferred and the return type is the fallback when
   * it is missing. A generic input has its arguments wrapped around the result, so Foo<string>
   * over () => Foo gives Foo<string>.
   */
  @Nullable
  public static JSType getNewOrReturnType(@Nullable JSType _type, boolean includeConstructors) {
    JSFunctionTypeImpl functionType = null;
    JSGenericTypeImpl genericType = null;
    JSType rawType = _type;
    if (_type instanceof JSGenericTypeImpl) {
      genericType = ((JSGenericTypeImpl)_type);
      rawType = ((JSGenericTypeImpl)_type).getType();
    }

    if (rawType instanceof JSFunctionTypeImpl) {
      functionType = ((JSFunctionTypeImpl)rawType);
    }

    if (functionType == null) return null;
    if (!includeConstructors) return wrapWithGenerics(functionType.getReturnType(), genericType);

    final JSType type = functionType.getNewType();
    return wrapWithGenerics(type == null ? functionType.getReturnType() : type, genericType);
  }

  @Contract("!null -> !null")
  public static @Nullable JSType getValuableType(@Nullable final JSType type) {
    return getValuableType(type, false);
  }

  /**
   * Reduces a type to the form used for queries. Decorations are removed. An explicitly declared
   * JavaScript JSTypeImpl is expanded as a typedef by its text, once, since typedefExpanded then
   * stays true. Evaluable types are substituted and reduced again with the flag unchanged. source
   * is read from the type as passed, so a decoration's source decides whether typedef expansion
   * applies.
   */
  @Contract("!null, _ -> !null")
  private static @Nullable JSType getValuableType(@Nullable final JSType type, final boolean typedefExpanded) {
    if (type == null) return null;
    final JSTypeSource source = type.getSource();
    final JSType transformedType = unwrapDecorations(type);
    if (transformedType instanceof JSTypeImpl && !typedefExpanded) {
      if (source.isExplicitlyDeclared() && source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
        final JSType typedefValue = JSTypeEvaluateManager.expandTypedefs(source.getScope(), transformedType.getTypeText());
        if (typedefValue != null) {
          return getValuableType(typedefValue, true);
        }
      }
    } else if (transformedType instanceof JSEvaluableType) {
      JSType substitute = transformedType.substitute();
      return getValuableType(substitute, typedefExpanded);
    }
    return transformedType;
  }

  /**
   * Removes nested decorations recursively until a non-decorated type remains; null stays null.
   */
  @Contract("!null -> !null")
  public static @Nullable JSType unwrapDecorations(@Nullable final JSType type) {
    if (type instanceof JSDecoratedTypeImpl) return unwrapDecorations(((JSDecoratedTypeImpl)type).getType());

    return type;
  }

  public static boolean canBeCalledWithArguments(@Nullable JSType _type, List<JSType> arguments, boolean inNewExpression) {
    return canBeCalledWithArguments(_type, arguments, inNewExpression, null);
  }

  public static boolean canBeCalledWithArguments(@Nullable JSType _type,
                                                 List<JSType> arguments,
                                                 boolean inNewExpression,
                                                 @Nullable ProcessingContext context) {
    return canBeCalledWithArguments(_type, arguments, inNewExpression, context, null);
  }

  /**
   * Returns true unless a mismatch is proven. null, any, the primitive Function and TypeScript
   * null are all callable with anything. A type already seen (same resolved text) also answers
   * true, which ends cycles. Function types check their parameters. Composites need one member
   * that accepts. Records need a matching call or new signature. Failing those, the substituted
   * type is tried.
   */
  private static boolean canBeCalledWithArguments(@Nullable JSType _type,
                                                  List<JSType> arguments,
                                                  boolean inNewExpression,
                                                  @Nullable ProcessingContext processingContext,
                                                  @Nullable Set<String> visited) {
    if ((_type == null) || (_type instanceof JSAnyType) || (_type instanceof JSPrimitiveFunctionType) ||
        ((_type instanceof JSNullType) && _type.getSource().isTypeScript())) return true;

    // Revisiting a type answers true rather than false, so a cycle never causes a call to be
    // rejected.
    if (visited != null && !checkTypeForVisited(_type, visited)) return true;

    if (_type instanceof JSFunctionTypeImpl) {
      // A fresh context is marked with CALL_ENV_KEY; a context supplied by the caller is used
      // without that mark being added.
      if (processingContext == null) {
        processingContext = new ProcessingContext();
        processingContext.put(JSGenericParameterImpl.CALL_ENV_KEY, true);
      }

      final boolean typescript = ((JSFunctionTypeImpl)_type).isTypeScript();

      // Arguments are wrapped as plain decorators and compared as a call, not as a function
      // assignment, so extra or missing arguments follow the call rules in areArgumentsAssignable.
      return areArgumentsAssignable(((JSFunctionTypeImpl) _type).getParameters(), getParameterTypeDecorators(arguments),
                                    processingContext, false, false, typescript);
    }
    else if (_type instanceof JSCompositeTypeImpl) {
      if (visited == null) visited = ContainerUtil.newHashSet();

      for(JSType type: ((JSCompositeTypeImpl)_type).getTypes()) {
        if (canBeCalledWithArguments(type, arguments, inNewExpression, processingContext, visited)) return true;
      }
    } else if (_type instanceof JSRecordType) {
      for(JSRecordType.TypeMember typeMember: ((JSRecordType)_type).getTypeMembers()) {
        // The signature's new flag must match the call form: plain calls use call signatures and
        // new expressions use construct signatures.
        if (typeMember instanceof JSRecordType.CallSignature &&
            ((JSRecordType.CallSignature)typeMember).hasNew() == inNewExpression &&
            canBeCalledWithArguments(((JSRecordType.CallSignature)typeMember).getFunctionType(), arguments, inNewExpression,
                                                   processingContext, visited)
           ) {
          return true;
        }
      }
    }

    JSType substitute = _type.substitute();
    if (substitute != _type) {
      // As in getFunctionType, no visited set is created for record substitutes, because the
      // record branch recurses only into the function types of its own signatures.
      if (visited == null && !(substitute instanceof JSRecordType)) visited = ContainerUtil.newHashSet();
      return canBeCalledWithArguments(substitute, arguments, inNewExpression, processingContext, visited);
    }

    return false;
  }

  /**
   * Set.add returns false for a repeat. The key is the resolved text, so two distinct type objects
   * that print the same count as one visit.
   */
  private static boolean checkTypeForVisited(@NotNull JSType _type, @NotNull Collection<String> visited) {
    return visited.add(_type.getResolvedTypeText());
  }

  @Deprecated
  @Contract("!null -> !null")
  public static @Nullable JSType resolveType(@Nullable JSType type) {
    type = JSTypeUtils.getValuableType(type);
    if (type != null && type.getSource().getLanguage() == JSTypeSource.SourceLanguage.TS) {
      return type.substitute();
    }

    return type;
  }

  /**
   * Walks parameters and arguments in pairs. A rest parameter or rest argument repeats its type
   * while the other list still has elements, and a rest or optional entry makes the rest of its
   * side optional. Example: parameters (a: string, ...r: number) against arguments (string,
   * number, number) pair as string/string, number/number, then number/number from the rest type,
   * so the result is true. A null argument list fits only an empty parameter list.
   */
  public static boolean areArgumentsAssignable(final @NotNull List<JSParameterTypeDecorator> parameters,
                                               @Nullable List<JSParameterTypeDecorator> arguments,
                                               final ProcessingContext processingContext,
                                               boolean functionAssignment,
                                               boolean jsDocFunctionAssignment,
                                               boolean typescript) {
    if (arguments == null) return parameters.isEmpty();

    Iterator<JSParameterTypeDecorator> paramIterator = parameters.iterator();
    Iterator<JSParameterTypeDecorator> argIterator = arguments.iterator();

    Ref<JSType> paramRestType = null;
    Ref<JSType> argRestType = null;
    boolean remainingArgumentsAreOptional = false;
    boolean remainingParametersAreOptional = false;

    while (paramIterator.hasNext() || argIterator.hasNext()) {
      JSType parameter = null;
      JSType argument = null;
      JSParameterTypeDecorator parameterTypeDecorator = null;
      boolean hasParameter = false;

      if (paramIterator.hasNext()) {
        parameterTypeDecorator = paramIterator.next();
        parameter = parameterTypeDecorator.getType();
        hasParameter = true;
      } else if (paramRestType != null) {
        parameter = paramRestType.get();
        hasParameter = true;
      }

      if (parameterTypeDecorator != null && parameterTypeDecorator.isRest()) {
        paramRestType = Ref.create(parameter);
        remainingParametersAreOptional = true;
      }

      if (parameterTypeDecorator != null && parameterTypeDecorator.isOptional()) {
        remainingParametersAreOptional = true;
      }

      JSParameterTypeDecorator argumentTypeDecorator = null;
      boolean hasArgument = false;
      if (argIterator.hasNext()) {
        argumentTypeDecorator = argIterator.next();
        argument = argumentTypeDecorator.getType();
        hasArgument = true;
      } else if (argRestType != null) {
        argument = argRestType.get();
        hasArgument = true;
      }

      if (argumentTypeDecorator != null && argumentTypeDecorator.isRest()) {
        argRestType = Ref.create(argument);
        remainingArgumentsAreOptional = true;
      }
      if (argumentTypeDecorator != null && argumentTypeDecorator.isOptional()) {
        remainingArgumentsAreOptional = true;
      }

      // Arguments left over with no parameter: allowed for JavaScript function assignment, or when
      // the remaining arguments are optional or rest.
      if (!hasParameter) return functionAssignment && !typescript || remainingArgumentsAreOptional;
      // Parameters left over with no argument: allowed when they are optional or rest, or for
      // TypeScript function assignment.
      if (!hasArgument) return remainingParametersAreOptional || functionAssignment && typescript;

      // when assigning functions, assignability in the reverse direction is accepted as well
      if (!isAssignableType(parameter, argument, processingContext) &&
          (!functionAssignment ||
           jsDocFunctionAssignment ||
           !isAssignableType(argument, parameter, processingContext))) return false;
    }

    // Once both lists are used up, TypeScript accepts. JavaScript function assignment still
    // refuses when the parameters have no optional or rest tail but the arguments do, and in the
    // JSDoc case also when an argument is rest.
    if (typescript) return true;
    if (functionAssignment && !remainingParametersAreOptional && paramRestType == null &&
        (remainingArgumentsAreOptional || jsDocFunctionAssignment && argRestType != null)) return false;

    return true;
  }

  /**
   * True when the names are equal or one is the other plus dot-separated segments. "a.b" and
   * "a.b.c" give true, "a.b" and "a.bc" give false because the character after the shared prefix
   * is 'c', and "a" and "b" give false at the first character.
   */
  public static boolean haveAncestorChildRelation(@NotNull String qname1, @NotNull String qname2) {
    int min = 0;
    for (; min < qname1.length() && min < qname2.length(); min++) {
      if (qname1.charAt(min) != qname2.charAt(min)) return false;
    }
    return qname1.length() == qname2.length() || min < qname1.length() && qname1.charAt(min) == '.' ||
           min < qname2.length() && qname2.charAt(min) == '.';
  }

  /**
   * Replaces generic names in a type tree with types from typeArguments. A null type or an empty
   * or null map returns the type unchanged. A named type or generic parameter whose text is a key
   * is replaced, so T with {T: string} becomes string. A missing local name is wrapped as a
   * generic carrying the map. Generics over a local base merge the map into their outer arguments.
   * In call mode, parameters get the call environment before lookup.
   */
  public static JSType applyGenericArguments(@Nullable final JSType _type,
                                             @Nullable final Map<String, JSType> typeArguments,
                                             final boolean call,
                                             @Nullable final JSGenericTypesEvaluator.GenericErrorReporter report) {
    if (_type == null || typeArguments == null || typeArguments.isEmpty()) return _type;

    // The anonymous mapper reuses itself through this on the evaluated form of a typeof type, so
    // names inside the evaluated type are replaced as well.
    return applyCompositeMapping(_type, new Function<JSType, JSType>() {
      @Override
      public JSType fun(JSType type) {
        if (type instanceof JSTypeofTypeImpl) {
          final JSType evaluatedType = ((JSTypeofTypeImpl)type).evaluateType();

          return applyCompositeMapping(evaluatedType, this);
        }

        if (type instanceof JSTypeImpl || type instanceof JSGenericParameterImpl) {
          if (call) {
            type = TypeScriptUtil.setCallEnvironmentIfGenericParameterType(type);
          }
          // The lookup key is the type's text after any call-environment change, so a map keyed by
          // parameter names matches both plain named types and generic parameters.
          JSType jsType = typeArguments.get(type.getTypeText());

          if (jsType instanceof JSTypeofTypeImpl) {
            jsType = ((JSTypeofTypeImpl) jsType).evaluateType();
          }

          if (jsType != null) {
            if (type instanceof JSGenericParameterImpl) {
              final JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();

              // When a reporter is given and the argument does not fit the parameter's constraint,
              // the error key is reported and the constraint is used in place of the argument.
              if (report != null && constraintType != null && !constraintType.isDirectlyAssignableType(jsType, null)) {
                report.error("typescript.validation.cannot.find.best.common.type");
                return constraintType;
              }
            }

            return jsType;
          }
          if (type instanceof JSTypeImpl) {
            JSTypeImpl typeImpl = (JSTypeImpl)type;

            // A local type that is not in the map is treated as a nested generic and keeps the
            // whole map, so outer names can still be resolved inside it later.
            if (typeImpl.isLocal()) {
              return new JSGenericTypeImpl(typeImpl.getSource(), typeImpl, typeArguments);
            }
          }
        }
        else if (type instanceof JSGenericTypeImpl) {
          JSType result = concatGenericsToJSGenericTypeIfNestedLocal((JSGenericTypeImpl)type, typeArguments);
          if (result != null) return result;
        }
        return type;
      }
    });
  }

  /**
   * For a generic over a local named base that is not itself a key, returns a copy whose outer
   * arguments are the map merged with any existing outer arguments; its own arguments are kept. In
   * all other cases it returns null, and the caller keeps the type.
   */
  private static JSType concatGenericsToJSGenericTypeIfNestedLocal(JSGenericTypeImpl type,
                                                                   @NotNull final Map<String, JSType> typeArguments) {
    JSType baseType = type.getType();
    if (baseType instanceof JSTypeImpl) {
      JSTypeImpl typeImpl = (JSTypeImpl)baseType;
      if (typeImpl.isLocal()) {
        JSType jsType = typeArguments.get(typeImpl.getTypeText());
        if (jsType == null) {
          Map<String, JSType> newOuterArguments = typeArguments;
          if (type.getOuterArguments() != null) {
            newOuterArguments = ContainerUtil.union(newOuterArguments, type.getOuterArguments());
          }
          return new JSGenericTypeImpl(type.getSource(), typeImpl, type.getArguments(), newOuterArguments);
        }
      }
    }
    return null;
  }

  public static JSType applyGenericArguments(@NotNull final JSType _type,
                                             @Nullable final Map<String, JSType> typeArguments,
                                             @Nullable final JSGenericTypesEvaluator.GenericErrorReporter report) {
    return applyGenericArguments(_type, typeArguments, false, report);
  }

  @Contract("!null, _ -> !null")
  public static @Nullable JSType applyGenericArguments(@Nullable final JSType _type,
                                                       @Nullable final Map<String, JSType> typeArguments) {
    return applyGenericArguments(_type, typeArguments, false, null);
  }

  /**
   * Turns every named type whose text is in genericParameters into a generic parameter of that
   * name and source. With {T}, the name T becomes the parameter T while Foo stays as it is. A null
   * type or an empty set returns the input.
   */
  @Contract("!null, _ -> !null")
  public static @Nullable JSType addGenericParameters(@Nullable final JSType _type,
                                                      @NotNull final Set<String> genericParameters) {
    if (_type == null || genericParameters.isEmpty()) return _type;

    return applyCompositeMapping(_type, type -> {
      if (type instanceof JSTypeImpl && genericParameters.contains(type.getTypeText())) {
        return new JSGenericParameterImpl(type.getTypeText(), type.getSource());
      }
      return type;
    });
  }

  /**
   * Applies f to every node of the type tree through transformTypeHierarchySafe; null in gives
   * null out.
   */
  @Contract("!null, _ -> !null")
  public static @Nullable JSType applyCompositeMapping(@Nullable final JSType type,
                                                       @NotNull final Function<JSType, JSType> f) {
    return transformTypeHierarchySafe(type, f);
  }

  public static boolean hasGenericParameter(@Nullable final JSType type) {
    return hasTypes(type, JSGenericParameterImpl.class);
  }

  /**
   * True if the type, or any type nested in it, is an instance of one of the classes; an empty
   * class list gives false. The top-level check runs first, so a visitor is built only when
   * needed. The result lives in a Ref because the anonymous visitor cannot assign a local. A
   * matching node is not searched further, but sibling nodes are still visited.
   */
  public static boolean hasTypes(@Nullable final JSType type, @NotNull final Class<?>... typeClasses) {
    if (type == null) return false;

    for (Class<?> typeClass : typeClasses) {
      if (typeClass.isInstance(type)) return true;
    }

    final Ref<Boolean> result = Ref.create(false);

    type.accept(new JSRecursiveTypeVisitor() {
      @Override
      public void visitJSType(JSType type) {
        for (Class<?> typeClass : typeClasses) {
          if (typeClass.isInstance(type)) {
            result.set(true);
            return;
          }
        }
        super.visitJSType(type);
      }
    });

    return result.get();
  }

  /**
   * Searches the whole type tree for the generic this type.
   */
  public static boolean hasThisGenericType(@Nullable JSType type) {
    return hasTypes(type, TypeScriptGenericThisTypeImpl.class);
  }

  @Deprecated
  @Contract("!null, _ -> !null")
  public static JSType copyWithNewSourceRecursive(@Nullable JSType type, @NotNull JSTypeSource source) {
    if (type == null) return null;

    if (source == type.getSource()) return type;

    return JSTypeBaseImpl.replaceSourceRecursive(type, source);
  }

  /**
   * Sets the explicitly declared flag throughout the tree. A node whose flag differs is copied
   * with the new flag, and the same transformation is applied again to the copy so that its
   * children are changed too. Nodes that already match are returned as they are.
   */
  @Contract("!null, _ -> !null")
  public static JSType copyWithExplicitlyDeclaredRecursive(@Nullable final JSType type, final boolean explicitlyDeclared) {
    if (type == null) return null;

    return type.transformTypeHierarchy(new Function<JSType, JSType>() {
      @Override
      public JSType fun(@Nullable JSType type) {
        if (type != null && type.getSource().isExplicitlyDeclared() != explicitlyDeclared) {
          JSType newType = copyWithExplicitlyDeclared(type, explicitlyDeclared);
          return newType.transformTypeHierarchy(this);
        }
        return type;
      }
    });
  }

  @Contract("!null, _ -> !null")
  public static JSType copyWithExplicitlyDeclared(@Nullable final JSType type, final boolean explicitlyDeclared) {
    if (type == null) return null;

    return type.copyWithExplicitlyDeclared(explicitlyDeclared);
  }

  /**
   * Returns the variants of {@code newOption} whose text is not yet among {@code types}.
   * Once more than five variants are known, an any type is added instead.
   */
  @NotNull
  public static List<JSType> addPossibleOption(@NotNull Collection<JSType> types, @NotNull JSType newOption) {
    // The first pass counts the existing types and notes whether any of them is already any.
    boolean hasAnyType = false;
    int typesCount = 0;
    for (JSType addedType : types) {
      typesCount++;
      if (addedType instanceof JSAnyType) {
        hasAnyType = true;
      }
    }

    final JSTypeSource optionSource = newOption.getSource();
    // An inferred composite option is split into its parts so each part is deduplicated on its
    // own; an explicitly declared composite is kept whole.
    final List<JSType> typesToAdd =
      (newOption instanceof JSCompositeTypeImpl && !optionSource.isExplicitlyDeclared()) ?
      ((JSCompositeTypeImpl)newOption).getTypes() :
      Collections.singletonList(newOption);
    final List<JSType> result = new SmartList<JSType>();
    // With nothing recorded yet, every candidate is returned, and no text comparison takes place.
    if (types.isEmpty()) {
      result.addAll(typesToAdd);
      return result;
    }

    for (JSType typeToAdd : typesToAdd) {
      boolean alreadyPresent = false;
      final String typeToAddText = typeToAdd.getTypeText(JSType.TypeTextFormat.SIMPLE);
      // Duplicates are found by comparing SIMPLE text with the existing types only, not with
      // candidates added earlier in this call.
      for (JSType addedType : types) {
        if (StringUtil.equals(typeToAddText, addedType.getTypeText(JSType.TypeTextFormat.SIMPLE))) {
          alreadyPresent = true;
          break;
        }
      }
      if (alreadyPresent) continue;

      // Example: 3 existing types and an inferred union of new texts A|B|C|D. A, B and C are added
      // as the count goes 3, 4, 5 to 6; D then finds the count above 5 and an any type is added in
      // its place, giving [A, B, C, any].
      if (typesCount > 5) {
        if (!hasAnyType) {
          result.add(JSAnyType.get(optionSource.getScope(), false));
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
   * Adapts a JSTypeProcessor to the general walk: the processor's answer is ignored and the walk
   * always goes on. Explicit TypeScript unions are substituted, there is no recursion, and every
   * intermediate type is reported.
   */
  public static boolean processExpandedType(final JSTypeProcessor processor,
                                            JSType type,
                                            @NotNull final JSEvaluateContext context, PsiElement source) {
    return processExpandedType(type1 -> {
      processor.process(type1, context, source);
      return true;
    }, type, true, false, false);

  }

  /**
   * Default walk: unions are not substituted, expansions are followed all the way down, and only
   * the final, non-expandable types are reported.
   */
  public static boolean processExpandedType(@NotNull Processor<JSType> processor, @Nullable JSType type) {
    return processExpandedType(processor, type, false, true, true);
  }

  /**
   * Expands unions, intersections, typedefs, decorations and some TypeScript operator types, and
   * reports types to the processor. With processOnlyFinalType only the leaves are reported;
   * otherwise each expansion step is reported and leaves are not. The result is true when the type
   * ended as a leaf or typedef chain, and false when it was split into parts; a member walk that
   * returns false ends the member loop.
   */
  public static boolean processExpandedType(@NotNull Processor<JSType> processor,
                                            @Nullable JSType type,
                                            boolean substituteUnions,
                                            boolean recurse,
                                            boolean processOnlyFinalType) {
    if (type instanceof JSUnionOrIntersectionType) {
      boolean isStrictTypeScript = type.getSource().isExplicitlyDeclared() && type.getSource().isTypeScript();

      // A declared TypeScript union is reported as its single substituted type when
      // substituteUnions is set; intersections are always split into their members.
      if (isStrictTypeScript && substituteUnions && !(type instanceof JSIntersectionTypeImpl)) {
        JSType resolveUnionType   = type.substitute();

        processor.process(resolveUnionType);
      } else {
        for (JSType jsType : ((JSUnionOrIntersectionType)type).getTypes()) {
          if (!processOnlyFinalType) processor.process(jsType);
          if (recurse) {
            if (!processExpandedType(processor, jsType, substituteUnions, true, processOnlyFinalType)) {
              break;
            }
          }
        }
      }
      return false;
    }
    else if (type instanceof JSTypeImpl) {
      JSType typedefValue;
      JSTypeSource typeSource = type.getSource();

      // Only declared names that resolve to no class and have a typedef value are expanded; a real
      // class name stays a leaf.
      if (typeSource.isExplicitlyDeclared() && type.resolveClass() == null &&
          (typedefValue = ((JSTypeImpl)type).getTypedef(null, new ProcessingContext())) != null) {

        if (!processOnlyFinalType) processor.process(typedefValue);
        return !recurse || processExpandedType(processor, typedefValue, substituteUnions, true, processOnlyFinalType);
      }
    }
    else if (type instanceof JSDecoratedTypeImpl) {
      JSType jsType = ((JSDecoratedTypeImpl)type).getType();
      if (!processOnlyFinalType) processor.process(jsType);
      if (recurse) {
        processExpandedType(processor, jsType, substituteUnions, true, processOnlyFinalType);
      }
      return false;
    }
    // These TypeScript forms (generic this, type operators, mapped types, indexed access) are
    // expanded through substitute; when substitute returns the same object, they are reported as
    // leaves.
    if (type instanceof TypeScriptGenericThisTypeImpl ||
        type instanceof TypeScriptTypeOperatorJSTypeImpl ||
        type instanceof TypeScriptMappedJSTypeImpl ||
        type instanceof TypeScriptIndexedAccessJSTypeImpl
      ) {
      JSType newType = type.substitute();
      if (type != newType) {
        if (!processOnlyFinalType) processor.process(newType);

        if (recurse) processExpandedType(processor, newType, substituteUnions, true, processOnlyFinalType);
        return false;
      }
    }

    if (processOnlyFinalType) processor.process(type);
    return true;
  }

  /**
   * Both types present: typeof types are evaluated first. A string literal is compatible with any
   * string type. A typed array matches the primitive Array or an ActionScript Vector. Otherwise
   * equivalence decides, and in a TypeScript context mutual direct assignability also counts. When
   * either type is null, they are compatible only if both are null.
   */
  public static boolean areTypesCompatible(@Nullable JSType type1,
                                           @Nullable JSType type2,
                                           @Nullable ProcessingContext processingContext,
                                           @Nullable PsiElement psiContext) {
    if (type1 != null && type2 != null) {
      if (type1 instanceof JSTypeofTypeImpl) {
        return areTypesCompatible(((JSTypeofTypeImpl) type1).evaluateType(), type2, processingContext, psiContext);
      }
      else if (type2 instanceof JSTypeofTypeImpl) {
        return areTypesCompatible(type1, ((JSTypeofTypeImpl) type2).evaluateType(), processingContext, psiContext);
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
      if (eq) {
        return true;
      }
      if (psiContext != null) {
        if (DialectDetector.isTypeScript(psiContext)) {
          return type1.isDirectlyAssignableType(type2, processingContext) && type2.isDirectlyAssignableType(type1, processingContext);
        }
      }
      return false;
    }
    return type1 == type2;
  }

  /**
   * Reads the type recorded on declaration-like elements. Implicit elements parse their serialized
   * type string; fields, definition expressions and properties report their own type. Functions
   * count only as getters, whose return type is used, so ordinary functions give null, as do all
   * other elements.
   */
  @Nullable
  public static JSType getTypeOfElement(@Nullable final PsiElement element) {
    if (element instanceof JSImplicitElement) {
      return parseSerializedType(((JSImplicitElement)element).getTypeString(), JSTypeSourceFactory.createTypeSource(element, true));
    }
    else if (element instanceof JSFieldVariable) {
      return ((JSFieldVariable)element).getType();
    }
    else if (element instanceof JSFunction && ((JSFunction)element).isGetProperty()) {
      return ((JSFunction)element).getReturnType();
    }
    else if (element instanceof JSDefinitionExpression) {
      return ((JSDefinitionExpression)element).getType();
    }
    else if (element instanceof JSProperty) {
      return ((JSProperty)element).getType();
    }
    return null;
  }

  /**
   * TypeScript-sourced types are never Vectors. Otherwise a generic is reduced to its base, and
   * the base must be a JSTypeImpl whose text is exactly "Vector", so both Vector and Vector.<int>
   * match.
   */
  public static boolean isActionScriptVectorType(@Nullable JSType type) {
    if (type != null && type.getSource().isTypeScript()) return false;
    if (type instanceof JSGenericTypeImpl) type = ((JSGenericTypeImpl)type).getType();
    return type instanceof JSTypeImpl && "Vector".equals(type.getTypeText());
  }

  /**
   * Source text of a default value for number, boolean and string types: "0", "false" and an empty
   * string literal. Any other type gives Java null, not the text "null".
   */
  public static String defaultValueOfType(@Nullable JSType retType) {
    if (retType instanceof JSNumberType) return "0";
    if (retType instanceof JSBooleanType) return "false";
    if (retType instanceof JSStringType) return "\"\"";

    return null;
  }

  @NonNls
  @Deprecated
  public static String defaultValueOfType(@NonNls String retType) {
    if ("int".equals(retType) || "uint".equals(retType) || "Number".equals(retType)) {
      return "0";
    }
    else if ("Boolean".equals(retType)) {
      return "false";
    }
    else if ("String".equals(retType)) {
      return "\"\"";
    }
    else {
      return "null";
    }
  }

  /**
   * Lists a type's arguments as if it were generic. Generics give their arguments, tuples those of
   * their array form, T[] gives [T] and the primitive Array gives [any]. Other types give null.
   */
  @Nullable
  public static List<JSType> getGenericTypeArguments(@Nullable JSType type) {
    if (type instanceof JSGenericTypeImpl) {
      return ((JSGenericTypeImpl) type).getArguments();
    } else if (type instanceof JSTupleTypeImpl) {
      return getGenericTypeArguments(((JSTupleTypeImpl)type).toArrayType(true));
    } else if (type instanceof JSArrayTypeImpl) {
      return Collections.singletonList(((JSArrayTypeImpl)type).getType());
    } else if (type instanceof JSPrimitiveArrayType) {
      return Collections.singletonList(JSAnyType.get(type.getSource().getSourceElement(), ((JSPrimitiveArrayType)type).isExplicitlyDeclared()));
    }

    return null;
  }

  /**
   * Widens literal-like parts of a type, and transforms only when the tree holds a string literal,
   * composite or tuple type; null is returned unchanged. Non-strict string literals become string,
   * composites are optimized and transformed again when that changes them, and tuples become
   * arrays that are transformed again.
   */
  public static JSType getApparentType(@Nullable JSType type) {
    if (hasTypes(type, JSStringLiteralTypeImpl.class, JSCompositeTypeImpl.class, JSTupleTypeImpl.class)) {
      Function<JSType, JSType> transformation = new Function<JSType, JSType>() {
        @Override
        public JSType fun(JSType type) {
          if (type instanceof JSStringLiteralTypeImpl && !((JSStringLiteralTypeImpl)type).isStrict()) {
            return  new JSStringType(true, type.getSource(), JSTypeContext.INSTANCE);
          } else if (type instanceof JSUnionOrIntersectionType) {
            final JSType optimizeTypeIfComposite = JSCompositeTypeImpl.optimizeTypeIfComposite(type, false);
            if (type != optimizeTypeIfComposite) {
              return optimizeTypeIfComposite.transformTypeHierarchy(this);
            }
          }
          else if (type instanceof JSTupleTypeImpl) {
            final JSType arrayType = ((JSTupleTypeImpl)type).toArrayType(false);
            return arrayType.transformTypeHierarchy(this);
          }
          return type;
        }
      };

      type = type.transformTypeHierarchy(transformation);
    }

    return type;
  }

  /**
   * Merges two types. Two string types give a named "string" type, unless this is TypeScript and
   * both are literals. TypeScript otherwise uses JSCompositeTypeImpl's common type. Elsewhere
   * equivalent types give type1 and any other pair gives any, e.g. number and string give any. A
   * null holder is treated as non-TypeScript.
   */
  public static JSType getCommonType(@NotNull JSType type1, @NotNull JSType type2, @Nullable DialectOptionHolder holder, boolean allowResolve) {
    JSTypeSource source = type1.getSource();
    boolean isTypeScript = holder != null && holder.isTypeScript;
    if (type1 instanceof JSStringType && type2 instanceof JSStringType &&
        !(isTypeScript && type1 instanceof JSStringLiteralTypeImpl && type2 instanceof JSStringLiteralTypeImpl)
      ) {
      return JSNamedType.createType("string", source, ((JSStringType)type1).isStaticOrInstance());
    } else if (isTypeScript) {
      return JSCompositeTypeImpl.getCommonType(type1, type2, null, allowResolve);
    } else {
      if (type1.isEquivalentTo(type2, null, allowResolve)) {
        return type1;
      }
      return JSAnyType.get(source.getScope(), false);
    }
  }

  /**
   * Each node is first reduced through getValuableType; nodes that were inferred rather than
   * declared become any, so the result keeps only types the user wrote.
   */
  @NotNull
  public static JSType replaceImplicitTypesWithAny(@NotNull JSType type) {
    JSType type1 = type.transformTypeHierarchy((toProcess) -> {
      toProcess = JSTypeUtils.getValuableType(toProcess);
      if (!toProcess.getSource().isExplicitlyDeclared()) {
        return JSAnyType.get(toProcess.getSource().getSourceElement(), true);
      }
      return toProcess;
    });
    return type1;
  }

  /**
   * Computes one type for several value sources. TypeScript contexts go to
   * getTypeScriptCommonType. Elsewhere types are merged pairwise from left to right; when either
   * side is null, the running value becomes the current provider's type. The loop stops at the
   * first any, so later providers are not asked. With no type at all the result is any.
   */
  public static JSType getCommonType(@NotNull Collection<TypeProvider> providers,
                                     @Nullable PsiElement context, boolean allowResolve) {
    DialectOptionHolder holder = context == null ? null : DialectDetector.dialectOfElement(context);

    if (holder != null && holder.isTypeScript) {
      return getTypeScriptCommonType(providers, context, allowResolve);
    }

    JSType commonType = null;
    for (JSTypeUtils.TypeProvider provider : providers) {
      JSType exprType = provider.getType();
      commonType = commonType != null && exprType != null ? JSTypeUtils.getCommonType(commonType, exprType, holder, allowResolve) : exprType;
      if (commonType instanceof JSAnyType) break;
    }
    if (commonType == null) commonType = JSAnyType.get(context, false);

    return commonType;
  }

  /**
   * A provider that returns any wins immediately. When a non-literal string type is present,
   * string literals are dropped, so a literal "a" together with string leaves just string. The
   * rest, null entries included, goes to JSCompositeTypeImpl.getCommonType with a source built
   * from the context.
   */
  public static JSType getTypeScriptCommonType(@NotNull Collection<TypeProvider> providers,
                                               @Nullable PsiElement context,
                                               boolean allowResolve) {
    List<JSType> types = ContainerUtil.newArrayListWithCapacity(providers.size());
    boolean hasStringType = false;
    for (TypeProvider provider : providers) {
      JSType type = provider.getType();
      if (type instanceof JSAnyType) return type;
      types.add(type);
      if (type instanceof JSStringType && !(type instanceof JSStringLiteralTypeImpl)) hasStringType = true;
    }

    if (hasStringType) {
      types = types.stream().filter(el -> !(el instanceof JSStringLiteralTypeImpl)).collect(Collectors.toList());
    }
    JSTypeSource source = JSTypeSourceFactory.createTypeSource(context, true);
    return JSCompositeTypeImpl.getCommonType(types, source, allowResolve);
  }

  /**
   * A missing target type accepts every value, so unknown parameters never cause a mismatch.
   */
  private static boolean isAssignableType(@Nullable final JSType thisType, @Nullable final JSType elementType, final ProcessingContext processingContext) {
    return thisType == null || thisType.isDirectlyAssignableType(elementType, processingContext);
  }

  /**
   * Wraps each argument type in a JSParameterTypeDecoratorImpl with the same fixed flags, one
   * decorator per type and in the same order, for use with areArgumentsAssignable.
   */
  public static List<JSParameterTypeDecorator> getParameterTypeDecorators(List<JSType> parameters) {
    List<JSParameterTypeDecorator> decorators = new ArrayList<JSParameterTypeDecorator>(parameters.size());
    for (JSType parameter : parameters) {
      decorators.add(new JSParameterTypeDecoratorImpl(parameter, false, false, true));
    }
    return decorators;
  }

  /**
   * STATIC only when both are STATIC, INSTANCE when either is INSTANCE, UNKNOWN otherwise: STATIC
   * with UNKNOWN gives UNKNOWN, STATIC with INSTANCE gives INSTANCE.
   */
  @NotNull
  public static JSContext combineJSContexts(@NotNull JSContext f, @NotNull JSContext g) {
    if (f == JSContext.STATIC && g == JSContext.STATIC) return JSContext.STATIC;
    if (f == JSContext.INSTANCE || g == JSContext.INSTANCE) return JSContext.INSTANCE;
    return JSContext.UNKNOWN;
  }

  /**
   * Cache dependency for type results: the PSI modification count, which changes on any PSI
   * change.
   */
  public static Object getTypeInvalidationDependency() {
    return PsiModificationTracker.MODIFICATION_COUNT;
  }

  /**
   * Node of the name tree built by buildRecordTypeFromQualifiedNames. Children are keyed by one
   * name segment and keep insertion order, so record members follow the order in which they first
   * appear. myType holds the parsed type of the property that ends here.
   */
  private static class RecordTypeNode {
    Map<String, RecordTypeNode> myChildren = new LinkedHashMap<String, RecordTypeNode>();
    boolean myOptional;
    JSType myType;
  }

  @Nullable
  public static JSRecordType buildRecordTypeFromProperties(@NotNull Map<JSQualifiedName, String> properties,
                                                           @NotNull Set<JSQualifiedName> optional,
                                                           @NotNull JSTypeSource typeSource) {
    // Copies the map entries into pairs in the map's iteration order, which then decides the
    // member order of the record.
    List<Pair<JSQualifiedName, String>> list = new ArrayList<Pair<JSQualifiedName, String>>(properties.size());
    for (Map.Entry<JSQualifiedName, String> entry : properties.entrySet()) {
      list.add(Pair.create(entry.getKey(), entry.getValue()));
    }
    return buildRecordTypeFromQualifiedNames(list, optional, typeSource);
  }

  /**
   * Splits each dotted name into segments and builds a tree, then turns the tree into nested
   * record types. Example: "a.b" as string and "a.c" as number, with "a.c" optional, give {a: {b:
   * string, c?: number}}. Leaf types are parsed as JSDoc. An empty collection gives a null result.
   */
  @Nullable
  public static JSRecordType buildRecordTypeFromQualifiedNames(@NotNull Collection<Pair<JSQualifiedName, String>> qualifiedNames,
                                                               @NotNull Set<JSQualifiedName> optional,
                                                               @NotNull JSTypeSource typeSource) {
    RecordTypeNode node;
    RecordTypeNode root = new RecordTypeNode();

    for (Pair<JSQualifiedName, String> property : qualifiedNames) {
      List<String> components = property.getFirst().toComponents();
      node = root;
      for (int i = 0; i < components.size(); ++i) {
        String component = components.get(i);
        RecordTypeNode child = node.myChildren.get(component);
        if (child == null) {
          child = new RecordTypeNode();
          // The optional flag is tested against the full property name and set only when the node
          // is first created, so an intermediate node takes the flag of the first property that
          // passes through it.
          child.myOptional = optional.contains(property.getFirst());
          node.myChildren.put(component, child);
        }
        node = child;
        // A repeated full name overwrites the earlier type string, so the last one wins.
        if (i == components.size() - 1) {
          String typeString = property.getSecond();
          node.myType = createTypeFromJSDoc(typeString, typeSource);
        }
      }
    }

    return (JSRecordType)buildTypeFromRecordTypeNode(root, typeSource);
  }

  /**
   * A leaf returns its own type, which may be null. A node with children becomes a record of them,
   * and any type stored on that node is ignored.
   */
  @Nullable
  private static JSType buildTypeFromRecordTypeNode(@NotNull RecordTypeNode node, @NotNull JSTypeSource typeSource) {
    if (node.myChildren.isEmpty()) return node.myType;

    List<JSRecordType.TypeMember> typeMembers = new ArrayList<JSRecordType.TypeMember>(node.myChildren.size());
    for (Map.Entry<String, RecordTypeNode> entry : node.myChildren.entrySet()) {
      JSType type = buildTypeFromRecordTypeNode(entry.getValue(), typeSource);
      typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(entry.getKey(), type, entry.getValue().myOptional));
    }
    return new JSRecordTypeImpl(typeSource, typeMembers);
  }

  /**
   * Turns each property signature of a record into an implicit property element with the given
   * namespace. Nested records are handled first: their members get the namespace extended by the
   * property name and are added before the property's own element. For {a: {b: string}} with no
   * namespace, the result is b under namespace a, then a.
   */
  @NotNull
  public static Collection<JSImplicitElement> getImplicitMembersFromRecordType(@NotNull JSRecordType type,
                                                                               @Nullable JSQualifiedName namespace,
                                                                               @Nullable PsiElement parent) {
    SmartList<JSImplicitElement> elements = new SmartList<JSImplicitElement>();
    for (JSRecordType.TypeMember member : type.getTypeMembers()) {
      if (member instanceof JSRecordType.PropertySignature) {
        String name = ((JSRecordType.PropertySignature)member).getMemberName();
        JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(name, parent).setNamespace(namespace)
          .setProperties(JSImplicitElement.Property.MinorImportance)
          .setType(JSImplicitElement.Type.Property).setNamespaceExplicitlyDeclared(namespace != null);
        JSType jsType = ((JSRecordType.PropertySignature)member).getType();
        if (jsType instanceof JSRecordType) {
          Collection<JSImplicitElement> childElements =
            getImplicitMembersFromRecordType((JSRecordType)jsType,
                                             JSQualifiedNameImpl.create(name, namespace),
                                             parent);
          elements.addAll(childElements);
        }
        if (jsType != null) {
          // The type is stored in SERIALIZED form so that getTypeOfElement can parse it back from
          // the implicit element; a property with no type gets no type string.
          builder.setTypeString(jsType.getTypeText(JSType.TypeTextFormat.SERIALIZED));
        }

        JSImplicitElementImpl element = new JSImplicitElementImpl(builder);
        elements.add(element);
      }
    }
    return elements;
  }

  /**
   * NPE-Safe version of {@link JSType#transformTypeHierarchy(Function)}.
   * Returns null if incoming {@code type} argument is null.
   */
  @Contract("!null,_ -> !null")
  public static JSType transformTypeHierarchySafe(@Nullable JSType type, @NotNull Function<JSType, JSType> transformation) {
    if (type == null) {
      return null;
    }
    return type.transformTypeHierarchy(transformation);
  }

  /**
   * Supplies one value's type, possibly null, to the getCommonType methods; the non-TypeScript
   * loop may stop before calling every provider.
   */
  public interface TypeProvider {
    @Nullable
    JSType getType();
  }

  /**
   * True exactly for union, intersection and function types.
   */
  public static boolean isNeedWrapTypeForSerialization(@Nullable final JSType type) {
    return type instanceof JSUnionOrIntersectionType || type instanceof JSFunctionTypeImpl;
  }

  /**
   * A null argument list gives an empty list. Otherwise there is one entry per argument
   * expression, in order, each being the type JSResolveUtil reports for it.
   */
  @NotNull
  public static List<JSType> getArgumentTypes(@Nullable JSArgumentList argumentList) {
    if(argumentList == null) return Collections.emptyList();
    final JSExpression[] arguments = argumentList.getArguments();
    final List<JSType> r = new ArrayList<JSType>(arguments.length);
    for (final JSExpression argument : arguments) {
      r.add(JSResolveUtil.getExpressionJSType(argument));
    }
    return r;
  }
}

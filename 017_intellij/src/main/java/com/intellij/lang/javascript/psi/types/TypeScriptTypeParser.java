/*
 * Turns TypeScript and Flow type declarations into JSType objects, and builds record types for
 * classes, interfaces, type aliases, modules and resolved types. buildTypeFromTypeScript
 * dispatches on the kind of declaration and recurses into nested declarations. When a kind cannot
 * be built, it falls back to the any type. An unqualified type name is first matched against the
 * generic parameters of enclosing owners, nearest first. buildTypeFromClass walks the class
 * hierarchy with a processor that collects members into one shared list, then adds an implicit
 * constructor and prototype for the static side. Function types and instance-side class records
 * are cached per PSI element under the two keys below. TypeParameterGenericId identifies a type
 * parameter by its name plus its owner.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList;
import com.intellij.lang.javascript.psi.ecma6.FlowJSFunctionType;
import com.intellij.lang.javascript.psi.ecma6.FlowJSMaybeType;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptBooleanLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptConditionalType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexedAccessType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInferType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNamedGenericArgumentType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNumberLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSpreadType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeOperator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.ecma6.impl.ES6ReferenceListImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil;
import com.intellij.lang.javascript.psi.resolve.JSRecursionGuard;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitPrototypeElement;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericDeclarationTypeImpl;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericParameterImpl;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.Function;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntIterator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeParser {
  /**
   * Computes the value for the per-class instance-record cache. It builds the record with supers
   * included, wrapped in RecursionManager.doPreventingRecursion. That call returns null when the
   * same class is already being computed further up the stack, so a cyclic hierarchy yields null
   * instead of looping. A null result is replaced by an empty record, so the cache always holds a
   * usable value. The value depends on the type invalidation dependency, so it is dropped whenever
   * types may have changed.
   */
  private static final ParameterizedCachedValueProvider<JSRecordType, JSClass> BUILD_CLASS_PROVIDER = currentClass -> {
    JSRecordType result = RecursionManager.doPreventingRecursion(currentClass, false, () -> buildTypeFromClass(currentClass, false, true));

    if (result == null) {
      result = new JSRecordTypeImpl(JSTypeSourceFactory.createTypeSource(currentClass, false), ContainerUtil.emptyList());
    }
    return CachedValueProvider.Result.create(result, JSTypeUtils.getTypeInvalidationDependency());
  };
  /**
   * Key for the instance-side record cache. buildTypeFromClass(clazz, false) reads it, and
   * BUILD_CLASS_PROVIDER fills it.
   */
  private static final Key<ParameterizedCachedValue<JSRecordType, JSClass>> BUILD_CLASS_CACHE_KEY = Key.create("ts.create.record.cl");
  /**
   * Key under which buildFunctionType stores each function item's full function type, generics
   * included.
   */
  private static final Key<CachedValue<JSFunctionType>> TS_FULL_FUNCTION_CACHE_KEY = Key.create("ts.fn.full.type.cache");

  /**
   * Adapter used by getSingleOrGenericType to turn each type argument declaration into a JSType.
   */
  public static final Function<JSTypeDeclaration, JSType> MAP_DECLARATION_TO_TYPE = TypeScriptTypeParser::buildTypeFromTypeScript;

  @NotNull
  public static JSType buildTypeFromTypeScript(@NotNull JSTypeDeclaration type) {
    // Public entry point. All building happens in buildTypeFromTypeScriptImpl, and nested
    // declarations re-enter through here.
    JSType type1 = buildTypeFromTypeScriptImpl(type);
    return type1;
  }

  @NotNull
  private static JSType buildTypeFromTypeScriptImpl(@NotNull JSTypeDeclaration type) {
    // Parentheses are stripped first, so `(A | B)` reaches the union branch instead of the any
    // fallback. The source below is then created for the inner declaration.
    if (type instanceof TypeScriptParenthesizedType) {
      type = TypeScriptPsiUtil.unparenthesizeType(type);
    }
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(type, true);
    // A spread with no inner type element becomes any rather than a spread of nothing.
    if (type instanceof TypeScriptSpreadType) {
      TypeScriptType innerType = ((TypeScriptSpreadType)type).getInnerType();
      JSType inner = innerType== null?null:buildTypeFromTypeScript(innerType);
      JSSimpleTypeBaseImpl impl = inner == null ? JSAnyType.get(source) : new JSSpreadTypeImpl(source, inner);
      return impl;
    }
    else if (type instanceof TypeScriptNamedGenericArgumentType) {
      final TypeScriptType value = ((TypeScriptNamedGenericArgumentType)type).getTypeValue();
      if (value == null) {
        JSAnyType type1 = JSAnyType.get(source);
        return type1;
      }
      final JSNamedTypeSubstitutorType type1 =
        new JSNamedTypeSubstitutorType(source, buildTypeFromTypeScript(value), ((TypeScriptNamedGenericArgumentType)type).getGenericName());
      return type1;
    }
    else if (type instanceof TypeScriptObjectType) {
      final ArrayList<JSRecordType.TypeMember> typeMembers = new ArrayList<>();
      addObjectTypeProperties(typeMembers, (TypeScriptObjectType)type, JSTypeSubstitutor.EMPTY, false);
      JSSimpleRecordTypeImpl impl = new JSSimpleRecordTypeImpl(source, typeMembers);
      return impl;
    }
    else if (type instanceof TypeScriptInferType) {
      final TypeScriptInferType inferType = (TypeScriptInferType)type;
      String variableName = inferType.getVariableName();
      // `infer X` becomes a conditional-type generic parameter. getTypeParameterId gives it an id
      // that matches references to X resolved through getAsGenericParameterIfOwner. An infer
      // without a variable name becomes any.
      JSTypeBaseImpl impl = variableName == null ? JSAnyType.get(source) : new TypeScriptConditionalTypeGenericParameterImpl(getTypeParameterId(inferType), source);
      return impl;
    }
    else if (type instanceof TypeScriptFunctionType || type instanceof FlowJSFunctionType) {
      final JSFunctionType jsType = buildFunctionType((JSFunctionItem)type);
      // A constructor type such as `new (x: T) => R` is wrapped in a record holding one construct
      // signature (the `true` flag is the "new" marker that hasNew reports). The result then has
      // the same shape as a class's static side. Plain function types are returned as built.
      if (((JSFunction)type).isConstructor() && jsType instanceof JSFunctionTypeImpl) {
        List<JSRecordType.TypeMember> typeMembers = new SmartList<>(
          new JSRecordTypeImpl.CallSignatureImpl(true, jsType));
        JSRecordTypeImpl impl = new JSRecordTypeImpl(source, typeMembers);
        return impl;
      }
      return jsType;
    }
    else if (type instanceof TypeScriptArrayType) {
      final TypeScriptType arrayBaseType = ((TypeScriptArrayType)type).getType();
      // A missing element type gives an array of any, whose source is the array declaration
      // itself.
      final JSType baseType =
        arrayBaseType != null ? buildTypeFromTypeScript(arrayBaseType) : JSAnyType.get(type, false);
      JSArrayTypeImpl impl = new JSArrayTypeImpl(baseType, source);
      return impl;
    }
    else if (type instanceof TypeScriptSingleType) {
      // buildSingleType returns null only when the reference has no qualified name. In that case
      // control falls through to the any fallback at the end.
      final JSType result = buildSingleType((TypeScriptSingleType)type, source);
      if (result != null) {
        return result;
      }
    }
    else if (type instanceof TypeScriptStringLiteralType) {
      final String literal = ((TypeScriptStringLiteralType)type).getInnerText();
      if (literal != null) {
        // A tagged literal key type takes precedence when tryCreate recognises the literal.
        // Otherwise the text becomes a plain string literal type. A literal with null inner text
        // falls through to any.
        final JSLiteralKeyType literalKeyType = JSTaggedLiteralKeyTypeImpl.tryCreate(type, (TypeScriptStringLiteralType)type, literal);

        if (literalKeyType != null) {
          return literalKeyType;
        }
        JSStringLiteralTypeImpl impl = new JSStringLiteralTypeImpl(literal, false, source);
        return impl;
      }
    }
    else if (type instanceof TypeScriptNumberLiteralType) {
      final String literal = ((TypeScriptNumberLiteralType)type).getInnerText();
      if (literal != null) {
        // The BigInt parse is tried before the numeric parse, so a literal accepted by both
        // becomes a BigInt literal type. Both types keep the original literal text. If neither
        // parser accepts the text, the result is any.
        final BigInteger bigInt = JSNumberParser.tryParseBigInt(literal);
        if (bigInt != null) {
          JSBigIntLiteralTypeImpl impl = new JSBigIntLiteralTypeImpl(bigInt, false, source, literal);
          return impl;
        }
        final Double parsedLiteral = JSNumberParser.tryParseNumericValue(literal, true);

        if (parsedLiteral != null) {
          JSNumberLiteralTypeImpl impl = new JSNumberLiteralTypeImpl(parsedLiteral.doubleValue(), false, source, literal);
          return impl;
        }
      }
    }
    else if (type instanceof TypeScriptBooleanLiteralType) {
      JSBooleanLiteralTypeImpl impl = new JSBooleanLiteralTypeImpl(((TypeScriptBooleanLiteralType)type).getValue(), false, source);
      return impl;
    }
    else if (type instanceof TypeScriptTypeofType) {
      final TypeScriptTypeofType typeofType = (TypeScriptTypeofType)type;
      final String text = typeofType.getReferenceText();
      if (text != null) {
        final PsiElement owner = typeofType.getOwner();
        // The text-based typeof type is used only when canUseTypeOf accepts the owner. Otherwise,
        // or when the reference text is null, the query expression is loaded from the file. That
        // load is wrapped in forceAllowTreeLoading because building the expression may need the
        // full AST rather than stubs. With no file or expression, the result is any.
        if (canUseTypeOf(owner)) {
          TypeScriptTypeOfJSTypeImpl impl = new TypeScriptTypeOfJSTypeImpl(text, source);
          return impl;
        }
      }
      final PsiFile containingFile = typeofType.getContainingFile();
      if (containingFile != null) {
        JSExpression expression = AstLoadingFilter.forceAllowTreeLoading(containingFile, () -> typeofType.getExpression());
        if (expression != null) {
          JSTypeofTypeImpl impl = new JSTypeofTypeImpl(expression, source);
          return impl;
        }
      }
    }
    else if (type instanceof TypeScriptUnionOrIntersectionType) {
      // Each member of the union or intersection is built recursively, in source order.
      List<JSType> types = ContainerUtil.newArrayList();
      final TypeScriptUnionOrIntersectionType unionOrIntersectionType = ((TypeScriptUnionOrIntersectionType)type);
      for (TypeScriptType scriptType : unionOrIntersectionType.getTypes()) {
        types.add(buildTypeFromTypeScript(scriptType));
      }

      if (unionOrIntersectionType.isUnionType()) {
        // fixUnionOrder moves undefined, null and generic parameter members to the end before the
        // composite is created.
        fixUnionOrder(types);
        JSCompositeTypeImpl impl = new JSCompositeTypeImpl(source, types);
        return impl;
      }
      else if (unionOrIntersectionType.isIntersectionType()) {
        // When the PSI reports neither union nor intersection, this branch returns nothing and the
        // result is any.
        JSType intersectionType = JSIntersectionTypeImpl.getIntersectionType(types, source);
        return intersectionType;
      }
    }
    else if (type instanceof TypeScriptTypeOperator) {
      final TypeScriptType operatorType = ((TypeScriptTypeOperator)type).getOperatorType();
      // An operator without an operand type, or one whose operand cannot be built, falls through
      // to any.
      final JSType nestedType = operatorType == null ? null : buildTypeFromTypeScript(operatorType);
      if (nestedType != null) {
        TypeScriptTypeOperatorJSTypeImpl impl = new TypeScriptTypeOperatorJSTypeImpl(nestedType, source);
        return impl;
      }
    }
    else if (type instanceof TypeScriptIndexedAccessType) {
      TypeScriptIndexedAccessType indexedAccessType = (TypeScriptIndexedAccessType)type;

      final TypeScriptType ownerTypeElement = indexedAccessType.getOwnerTypeElement();
      final JSType ownerType = ownerTypeElement == null ? null : buildTypeFromTypeScript(ownerTypeElement);

      final TypeScriptType parameterTypeElement = indexedAccessType.getParameterTypeElement();
      final JSType parameterType = parameterTypeElement == null ? null : buildTypeFromTypeScript(parameterTypeElement);

      // `T[K]` needs both the object type and the index type. If either element is missing, the
      // result is any.
      if (ownerType != null && parameterType != null) {
        TypeScriptIndexedAccessJSTypeImpl impl = new TypeScriptIndexedAccessJSTypeImpl(ownerType, parameterType, source);
        return impl;
      }
    }
    else if (type instanceof TypeScriptMappedType) {
      TypeScriptMappedType mappedType = (TypeScriptMappedType)type;
      TypeScriptType resultTypeElement = mappedType.getResultTypeElement();
      TypeScriptMappedTypeParameter parameter = mappedType.getTypeParameter();
      // A mapped type is built only when it has a result type and a parameter that has both a name
      // and a constraint type. The plain and minus forms of readonly and optional are passed
      // through separately. The parameter id lets references to the parameter inside the result
      // type resolve to TypeScriptMappedTypeGenericParameterImpl.
      if (resultTypeElement != null && parameter != null) {
        TypeScriptType parameterTypeElement = parameter.getTypeElement();
        String name = parameter.getName();
        if (name != null && parameterTypeElement != null) {
          boolean optional = mappedType.isOptional();
          boolean readonly = mappedType.isReadonly();
          boolean minusReadonly = mappedType.isMinusReadonly();
          boolean minusOptional = mappedType.isMinusOptional();
          TypeScriptMappedJSTypeImpl impl = new TypeScriptMappedJSTypeImpl(
            source, readonly, optional, minusReadonly, minusOptional, getTypeParameterId(parameter), buildTypeFromTypeScriptImpl(parameterTypeElement), buildTypeFromTypeScriptImpl(resultTypeElement));
          return impl;
        }
      }
    }
    else if (type instanceof TypeScriptTypePredicate) {
      final TypeScriptTypePredicate typePredicate = (TypeScriptTypePredicate)type;
      // The guard type is taken already built from the predicate PSI. The parameter name and index
      // identify which argument the predicate narrows.
      JSType guardType = typePredicate.getGuardType();
      TypeScriptTypePredicateTypeImpl impl =
        new TypeScriptTypePredicateTypeImpl(guardType, source, typePredicate.getParameterName(), typePredicate.getParameterIndex());
      return impl;
    }
    else if (type instanceof TypeScriptThisType) {
      // `this` is bound to the nearest enclosing class. parentType is null when that class has no
      // qualified name. Outside any class, `this` becomes any.
      final JSClass parentClass = PsiTreeUtil.getStubOrPsiParentOfType(type, JSClass.class);
      if (parentClass != null) {
        String name = parentClass.getQualifiedName();
        JSType parentType = name == null ? null : JSNamedTypeFactory.createType(name, source, JSContext.INSTANCE);
        TypeScriptGenericThisTypeImpl impl =
          new TypeScriptGenericThisTypeImpl(JSTypeSourceFactory.createTypeSource(parentClass, true), parentType);
        return impl;
      }
    }
    else if (type instanceof TypeScriptTupleType) {
      List<JSType> types = ContainerUtil.newArrayList();
      for (TypeScriptType scriptType : ((TypeScriptTupleType)type).getElements()) {
        types.add(buildTypeFromTypeScript(scriptType));
      }

      // Element types keep their order. getOptionalStart is passed through so the tuple knows
      // where optional elements begin.
      JSTupleTypeImpl impl = new JSTupleTypeImpl(source, types, true, ((TypeScriptTupleType)type).getOptionalStart());
      return impl;
    }
    else if (type instanceof TypeScriptConditionalType) {
      TypeScriptType checkedType = ((TypeScriptConditionalType)type).getCheckedType();
      TypeScriptType testType = ((TypeScriptConditionalType)type).getTestType();
      TypeScriptType typeIfTrue = ((TypeScriptConditionalType)type).getTypeIfTrue();
      TypeScriptType typeIfFalse = ((TypeScriptConditionalType)type).getTypeIfFalse();
      // All four parts of `A extends B ? C : D` must be present. Otherwise the whole conditional
      // becomes any.
      if (checkedType != null && testType != null && typeIfTrue != null && typeIfFalse != null) {
        TypeScriptConditionalTypeJSTypeImpl impl = new TypeScriptConditionalTypeJSTypeImpl(source,
                                                                                           buildTypeFromTypeScriptImpl(checkedType),
                                                                                           buildTypeFromTypeScriptImpl(testType),
                                                                                           buildTypeFromTypeScriptImpl(typeIfTrue),
                                                                                           buildTypeFromTypeScriptImpl(typeIfFalse));
        return impl;
      }
    }
    else if (type instanceof FlowJSMaybeType) {
      JSTypeDeclaration innerType = ((FlowJSMaybeType)type).getInnerType();
      if (innerType != null) {
        // A Flow maybe type `?T` is represented as T decorated with the JSDoc nullable decoration,
        // not as a union with null.
        JSType innerJSType = buildTypeFromTypeScriptImpl(innerType);
        JSDecoratedTypeImpl impl =
          new JSDecoratedTypeImpl(source, innerJSType, Collections.singleton(JSDecoratedType.TypeDecoration.JSDOC_NULLABLE));
        return impl;
      }
    }
    // Shared fallback for every kind that is unrecognised or could not be built. It uses the
    // declaration itself as the source.
    final JSAnyType type1 = JSAnyType.get(type, false);
    return type1;
  }

  /**
   * Moves undefined, null and generic parameter members to the end of a union, keeping the
   * relative order of both groups. Example: [undefined, string, T, number] first becomes
   * [undefined, string, T, number, undefined, T], with indices 0 and 2 marked. Removing from the
   * highest index down gives [string, number, undefined, T]. Going downward keeps the lower marked
   * indices valid while elements are removed.
   */
  private static void fixUnionOrder(@NotNull List<JSType> types) {
    int initialSize = types.size();
    TIntHashSet toDrop = new TIntHashSet(initialSize);
    for (int i = 0; i < initialSize; i++) {
      JSType type = types.get(i);
      if (type instanceof JSUndefinedType || type instanceof JSNullType || type instanceof JSGenericParameterImpl) {
        types.add(type);
        toDrop.add(i);
      }
    }
    for (int index = initialSize - 1; index >= 0; index--) {
      if (toDrop.contains(index)) types.remove(index);
    }
  }

  /**
   * For a parameter, the check is made on its declaring function, so a parameter's typeof depends
   * on where that function sits. For any other owner, the text-based typeof is allowed only when
   * no enclosing function or block statement is found.
   */
  private static boolean canUseTypeOf(@Nullable PsiElement owner) {
    if (owner instanceof JSParameter) {
      return canUseTypeOf(((JSParameter)owner).getDeclaringFunction());
    }
    return PsiTreeUtil.getContextOfType(owner, JSFunction.class, JSBlockStatement.class) == null;
  }

  @NotNull
  public static JSFunctionType buildFunctionType(@NotNull final JSFunctionItem function) {
    // Cached per function item, with the item itself as the dependency, so the entry is dropped
    // when that PSI changes. The cached type includes the item's own generic parameter
    // declarations.
    JSFunctionType cachedValue = CachedValuesManager.getCachedValue(function, TS_FULL_FUNCTION_CACHE_KEY, () -> {
      return CachedValueProvider.Result.create(buildFunctionTypeImpl(function), function);
    });
    return cachedValue;
  }

  /** The function type of the item as buildFunctionType makes it, without the item's own type parameters. */
  @NotNull
  public static TypeScriptJSFunctionTypeImpl buildFunctionTypeWithoutTypeArguments(@NotNull JSFunctionItem function) {
    // Calls the uncached builder directly and copies its source, parameters, this type and return
    // type into a new type with an empty generics list.
    TypeScriptJSFunctionTypeImpl type = buildFunctionTypeImpl(function, function.getReturnType());
    return new TypeScriptJSFunctionTypeImpl(type.getSource(), Collections.emptyList(), type.getParameters(), type.getThisType(),
                                            type.getReturnType());
  }

  @NotNull
  private static JSFunctionType buildFunctionTypeImpl(@NotNull JSFunctionItem function) {
    // Uncached builder used as the value of the TS_FULL_FUNCTION_CACHE_KEY cache. The return type
    // comes from the function item itself.
    TypeScriptJSFunctionTypeImpl impl = buildFunctionTypeImpl(function, function.getReturnType());
    return impl;
  }

  /**
   * Decorators and display names are collected in parallel, so index i in both refers to the i-th
   * parameter. An explicit `this` type exists only for TypeScriptFunction. Generics come from the
   * item's own type parameter list. Callers may pass a return type other than the item's own.
   */
  static TypeScriptJSFunctionTypeImpl buildFunctionTypeImpl(@NotNull final JSFunctionItem type, @Nullable JSType returnType) {
    List<JSParameterTypeDecorator> decorators = new SmartList<>();

    JSParameterItem[] parameters = type.getParameters();
    String[] parameterNames = ArrayUtil.EMPTY_STRING_ARRAY;

    // The names array is allocated only when there are parameters. A parameterless function keeps
    // the shared empty array.
    if (parameters.length > 0) {
      parameterNames = new String[parameters.length];
    }

    int i = 0;
    for (JSParameterItem p : parameters) {
      decorators.add(p.getTypeDecorator());
      parameterNames[i++] = getParameterNameText(p);
    }

    JSTypeSource source = JSTypeSourceFactory.createTypeSource(type, true);
    JSType thisType = type instanceof TypeScriptFunction ? ((TypeScriptFunction)type).getExplicitThisType() : null;
    List<TypeScriptGenericDeclarationTypeImpl> generics =
      TypeScriptGenericTypesEvaluator.buildGenericParameterDeclarations(TypeScriptPsiUtil.getTypeParametersForOwner(type));

    return new TypeScriptJSFunctionTypeImpl(source, generics, decorators, parameterNames, thisType, returnType);
  }

  @Nullable
  private static String getParameterNameText(@NotNull JSParameterItem p) {
    // Ordinary parameters use their name, which may be null. A destructuring parameter is shown as
    // the signature text that ES6PsiUtil builds from its pattern. If the pattern target is null,
    // the plain name is used instead.
    if (!(p instanceof JSDestructuringParameter)) {
      return p.getName();
    }
    JSDestructuringContainer target = ((JSDestructuringParameter)p).getTarget();
    if (target == null) return p.getName();

    StringBuilder builder = new StringBuilder();
    ES6PsiUtil.buildSignatureForDestructuringContainer(target, builder, false);
    return builder.toString();
  }

  private static void addObjectTypeProperties(@NotNull List<JSRecordType.TypeMember> typeMembers,
                                              @Nullable TypeScriptObjectType type,
                                              @Nullable JSTypeSubstitutor typeSubstitutor,
                                              boolean skipNewSignatures) {
    // A null body, such as an interface without a body, adds no members.
    if (type == null) return;

    TypeScriptTypeMember[] candidates = type.getTypeMembers();
    // Each member is built with the given substitutor, so inherited generic members come out
    // already specialised. Members that cannot be built come back null and are dropped. The rest
    // keep declaration order.
    List<JSRecordType.TypeMember> members = StreamEx.of(candidates).map(el -> TypeScriptTypeMemberParser.buildTypeMember(el, typeSubstitutor)).nonNull().toList();

    filterAndfillTypeMembers(members, typeMembers, skipNewSignatures);
  }

  /**
   * Appends candidates to result in order. When skipNewSignatures is true, construct signatures
   * are left out. buildTypeFromClass passes fromStaticContext here, so interfaces and aliases
   * reached from a static context contribute no `new` signatures.
   */
  private static void filterAndfillTypeMembers(@NotNull List<JSRecordType.TypeMember> candidates, @NotNull List<JSRecordType.TypeMember> result, boolean skipNewSignatures) {
    for (JSRecordType.TypeMember typeMember : candidates) {
      if (skipNewSignatures && typeMember instanceof JSRecordType.CallSignature && ((JSRecordType.CallSignature)typeMember).hasNew()) continue;
      result.add(typeMember);
    }
  }

  @Nullable
  private static JSType buildSingleType(@NotNull TypeScriptSingleType type, @NotNull JSTypeSource source) {
    final String typeName = type.getQualifiedTypeName();
    if (typeName == null) return null;
    // Only unqualified names can refer to a type parameter. Enclosing owners are tried from the
    // nearest outward, and the first match wins, so an inner `T` shadows an outer `T`. A
    // non-matching owner returns null and the search moves to the next context.
    if (!typeName.contains(".")) {
      JSElement ownerCandidate = PsiTreeUtil.getContextOfType(type, TypeScriptTypeParameterListOwner.class, TypeScriptMappedType.class, 
                                                              TypeScriptConditionalType.class);
      while (ownerCandidate != null) {
        JSType genericParameter = getAsGenericParameterIfOwner(type, source, typeName, ownerCandidate);
        if (genericParameter != null) {
          return genericParameter;
        }
        ownerCandidate = PsiTreeUtil.getContextOfType(ownerCandidate, TypeScriptTypeParameterListOwner.class, TypeScriptMappedType.class,
                                                      TypeScriptConditionalType.class);
      }
    }

    // No generic parameter matched, or the name is qualified. The name becomes a named type in
    // type context, wrapped with any type arguments written on the reference.
    return getSingleOrGenericType(type, getSimpleType(source, typeName), source);
  }

  @NotNull
  private static JSType getSimpleType(@NotNull JSTypeSource source, @NotNull String typeName) {
    // Creates an unresolved named type for the name. Resolution to a declaration happens later,
    // for example through resolveElementsByType.
    JSType type = JSNamedTypeFactory.createType(typeName, source, JSTypeContext.INSTANCE, false, false);
    return type;
  }

  @Nullable
  private static JSType getAsGenericParameterIfOwner(@NotNull TypeScriptSingleType type, @NotNull JSTypeSource source, @NotNull String typeName,
                                                     @NotNull JSElement ownerCandidate) {
    // Handles three owner kinds: declarations with a type parameter list, mapped types, and
    // conditional types with infer variables. An owner with no parameter list, or with no matching
    // parameter, yields null so the caller keeps walking outward.
    if (ownerCandidate instanceof TypeScriptTypeParameterListOwner) {
      TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)ownerCandidate).getTypeParameterList();
      if (typeParameterList == null) return null;

      final TypeScriptTypeParameter[] parameters = typeParameterList.getTypeParameters();
      for (TypeScriptTypeParameter parameter : parameters) {
        if (StringUtil.equals(typeName, parameter.getName())) {
          // When the reference sits inside the type parameter list itself, for example `T` in `<T
          // extends Foo<T>>`, no constraint is attached. Building the constraint there would build
          // the same reference again.
          boolean fromDeclaration = PsiTreeUtil.isContextAncestor(typeParameterList, type, true);
          TypeScriptType constraint = parameter.getTypeConstraint();
          JSType jsConstraint =
            !fromDeclaration && constraint != null ? buildTypeFromTypeScript(constraint) : null;
          TypeScriptGenericParameterImpl genericParameter = new TypeScriptGenericParameterImpl(getTypeParameterId(parameter), source, jsConstraint);
          // Type arguments written on the reference are applied on top of the generic parameter.
          // The mapped and infer branches below return bare parameters.
          return getSingleOrGenericType(type, genericParameter, source);
        }
      }
    }
    else if (ownerCandidate instanceof TypeScriptMappedType) {
      final TypeScriptMappedTypeParameter parameter = ((TypeScriptMappedType)ownerCandidate).getTypeParameter();
      return parameter != null && typeName.equals(parameter.getName())
             ? new TypeScriptMappedTypeGenericParameterImpl(getTypeParameterId(parameter), source)
             : null;
    }
    else if (ownerCandidate instanceof TypeScriptConditionalType) {
      Collection<TypeScriptInferType> inferTypes = ((TypeScriptConditionalType)ownerCandidate).getInferTypes();
      for (TypeScriptInferType inferType : inferTypes) {
        String name = inferType.getVariableName();
        if (typeName.equals(name)) {
          return new TypeScriptConditionalTypeGenericParameterImpl(getTypeParameterId(inferType), source);
        }
      }
    }
    return null;
  }

  @NotNull
  private static JSType getSingleOrGenericType(@NotNull TypeScriptSingleType type, @NotNull JSType baseType, @NotNull JSTypeSource source) {
    // When the reference carries type arguments, the base type is wrapped in a generic type whose
    // arguments are built through MAP_DECLARATION_TO_TYPE. Example: `Map<K, V>` becomes a generic
    // type with two arguments. Without arguments, the base is returned unchanged.
    final JSTypeDeclaration[] declarations = com.intellij.lang.typescript.psi.TypeScriptPsiUtil.getNestedTypeArguments(type);
    if (declarations.length > 0) {
      JSGenericTypeImpl impl = new JSGenericTypeImpl(source, baseType, ContainerUtil.map(declarations, MAP_DECLARATION_TO_TYPE));
      return impl;
    }
    return baseType;
  }

  @NotNull
  public static JSRecordType buildTypeFromClass(@NotNull final JSClass clazz, final boolean isStatic) {
    // The instance side is served from the per-class parameterized cache, whose provider runs the
    // three-argument overload with supers. The static side is rebuilt on every call.
    if (!isStatic) {
      final JSRecordType parameterizedCachedValue = CachedValuesManager.getManager(clazz.getProject())
        .getParameterizedCachedValue(clazz, BUILD_CLASS_CACHE_KEY, BUILD_CLASS_PROVIDER, false, clazz);
      return parameterizedCachedValue;
    }
    final JSRecordType type = buildTypeFromClass(clazz, true, true);
    return type;
  }

  @NotNull
  public static JSRecordType buildTypeFromClass(@NotNull final JSClass clazz, final boolean isStatic, final boolean includeSupers) {
    // Includes abstract members and interface members, then rewrites sources of library types
    // through overrideSourceForLibrarySymbols.
    JSRecordType type = buildTypeFromClass(clazz, isStatic, includeSupers, true, true);
    JSRecordType type1 = overrideSourceForLibrarySymbols(clazz, type);
    return type1;
  }

  @NotNull
  public static JSRecordType buildTypeFromClass(@NotNull final JSClass clazz,
                                                final boolean isStatic,
                                                final boolean includeSupers,
                                                final boolean includeAbstractMembers,
                                                final boolean includeInterfaceMembers) {
    // A type alias whose declaration parses is answered by that type's record form, with no
    // hierarchy walk. An alias that does not parse continues to the processor path.
    if (clazz instanceof TypeScriptTypeAlias) {
      final JSType declaration = ((TypeScriptTypeAlias)clazz).getParsedTypeDeclaration();
      if (declaration != null) {
        final JSRecordType type = declaration.asRecordType();
        return type;
      }
    }

    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(clazz, true);
    final ArrayList<JSRecordType.TypeMember> typeMembers = new ArrayList<>();

    // All hierarchy visits append to the same typeMembers list. Supers therefore contribute
    // members after the class, in the order processClassesInHierarchy visits them. Returning true
    // keeps the walk going.
    JSClassUtils.JSClassHierarchyProcessor processor = new JSClassUtils.JSClassHierarchyProcessor() {
      // Makes sure the function members are merged only once, even when several function classes
      // appear in the hierarchy.
      private boolean isFunctionProcessed = false;

      @Override
      public boolean process(@NotNull JSClass<?> currentClass,
                             @NotNull JSTypeSubstitutor typeSubstitutor, boolean fromImplements,
                             boolean fromStaticContext, int depth) {
        // Classes reached from a static context are skipped when building the instance side.
        if (fromStaticContext && !isStatic) return true;

        // A super that is one of the function class names and is declared in a TypeScript library
        // file does not contribute its declared members. Instead, the function members that
        // TypeScriptUtil reports for the class being built (clazz, not currentClass) are added
        // once.
        if (currentClass != clazz && isFunctionClass(currentClass)) {
          if (isFunctionProcessed) return true;
          JSRecordType recordFunction = TypeScriptUtil.getFunctionTypeMembers(clazz);
          if (recordFunction != null) {
            typeMembers.addAll(recordFunction.getTypeMembers());
          }
          isFunctionProcessed = true;
          return true;
        }

        if (currentClass instanceof TypeScriptTypeAlias) {
          // On the static side, aliases and interfaces contribute only when reached from a static
          // context. Construct signatures are then filtered out.
          if (isStatic && !fromStaticContext) {
            return true;
          }
          JSRecordType recordType = TypeScriptUtil.getTypeAliasRecordTypeForSubstitutor((TypeScriptTypeAlias)currentClass, typeSubstitutor);

          if (recordType != null) {
            filterAndfillTypeMembers(recordType.getTypeMembers(), typeMembers, fromStaticContext);
          }
        }
        else if (currentClass instanceof TypeScriptInterface) {
          if (isStatic && !fromStaticContext) {
            return true;
          }
          final TypeScriptObjectType body = ((TypeScriptInterface)currentClass).getBody();
          addObjectTypeProperties(typeMembers, body, typeSubstitutor, fromStaticContext);
        }
        else {
          // Members of ordinary classes are converted with clazz as the owner and isStatic passed
          // through, so the member parser decides which side each member belongs to. Abstract
          // members are skipped only when includeAbstractMembers is false.
          for (JSElement element : currentClass.getMembers()) {
            if (element instanceof JSAttributeListOwner && !includeAbstractMembers) {
              JSAttributeListOwner function = (JSAttributeListOwner)element;
              final JSAttributeList list = function.getAttributeList();
              if (list != null && list.hasModifier(JSAttributeList.ModifierType.ABSTRACT)) {
                continue;
              }
            }

            JSRecordType.TypeMember typeMember =
              TypeScriptTypeMemberParser.buildTypeMemberFromClassMember(clazz, element, isStatic, source, typeSubstitutor);
            if (typeMember != null) typeMembers.add(typeMember);
          }

          // For JavaScript classes, definition expressions found as namespace members under the
          // class's qualified name become extra properties typed by their inferred JSType.
          // Anonymous definitions are ignored.
          if (DialectDetector.isJavaScript(currentClass)) {
            String classQName = currentClass.getQualifiedName();
            if (classQName != null) {
              JSClassResolver.getInstance().processNamespaceMembers(classQName, clazz.getContainingFile(), true, given -> {
                JSPsiElementBase e = given;
                if (e instanceof JSDefinitionExpression && e.getName() != null) {
                  typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(e.getName(), ((JSDefinitionExpression)e).getJSType(), false, e));
                }
                return true;
              });
            }
          }
        }
        return true;
      }
    };

    if (includeSupers) {
      JSClassUtils.processClassesInHierarchy(clazz, includeInterfaceMembers, processor);
    }
    else {
      // Without supers, only the class itself is processed, with the empty substitutor, outside a
      // static context and at depth 0.
      processor.process(clazz, JSTypeSubstitutor.EMPTY, false, false, 0);
    }

    // The static side of a class that is not a compile-time type always gets a construct signature
    // and a `prototype` property. Each is added only when no declared member already provides it.
    // The implicit constructor has no parameters and returns the instance type.
    if (!(clazz instanceof TypeScriptCompileTimeType) && isStatic) {
      boolean hasConstructor = false;
      boolean hasPrototype = false;
      for (JSRecordType.TypeMember member : typeMembers) {
        if (member instanceof JSRecordType.CallSignature && ((JSRecordType.CallSignature)member).hasNew()) {
          hasConstructor = true;
        }
        if (member instanceof JSRecordType.PropertySignature && "prototype".equals(((JSRecordType.PropertySignature)member).getMemberName())) {
          hasPrototype = true;
        }
      }
      if (!hasConstructor) {
        JSType returnType = createConstructorReturnType(clazz, source);
        JSFunctionTypeImpl functionType = new JSFunctionTypeImpl(source, ContainerUtil.emptyList(), returnType);
        typeMembers.add(new JSRecordTypeImpl.CallSignatureImpl(true, functionType));
      }
      if (!hasPrototype) {
        final JSImplicitPrototypeElement property = JSClassUtils.getImplicitPrototypeProperty(clazz);
        typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(property.getName(), property.getJSType(), false, property));
      }
    }

    // An anonymous class's instance side becomes a simple record. Named classes and every static
    // side become a full JSRecordTypeImpl.
    JSRecordTypeImpl impl = clazz.getName() == null && !isStatic
                            ? new JSSimpleRecordTypeImpl(source, typeMembers)
                            : new JSRecordTypeImpl(source, typeMembers);
    return impl;
  }

  @NotNull
  static JSType createConstructorReturnType(@NotNull JSClass clazz, @NotNull JSTypeSource source) {
    final String name = clazz.getQualifiedName();
    // A named class yields a named instance type. An anonymous class yields its structural
    // instance record, built through the uncached three-argument overload.
    JSType rawConstructorType = StringUtil.isEmpty(name)
                                ? buildTypeFromClass(clazz, false, true)
                                : JSNamedTypeFactory.createType(name, source, JSContext.INSTANCE);

    // When the class extends a mixin expression, the instance type is intersected with the mixin's
    // instance type. Otherwise the raw type is returned unchanged.
    JSType mixinType = getMixinInstanceType(clazz, source);
    if (mixinType == null) {
      return rawConstructorType;
    }
    JSType intersectionType = JSIntersectionTypeImpl
      .getIntersectionType(StreamEx.of(rawConstructorType, mixinType).nonNull().toList(), source);
    return intersectionType;
  }

  @Nullable
  private static JSType getMixinInstanceType(@NotNull JSClass clazz, @NotNull JSTypeSource source) {
    // Only local TypeScript classes with an ES6 extends list are considered, and only the first
    // listed member is resolved. The mixin type is used only when the resolved constructor type
    // contains a foreign generic parameter. A function type gives its `new` result directly. Any
    // other type is wrapped in a JSApplyNewType that applies `new` later.
    if (clazz instanceof TypeScriptClass && ES6PsiUtil.isLocalClass(clazz)) {
      final JSReferenceList list = clazz.getExtendsList();
      if (!(list instanceof ES6ReferenceList)) return null;
      final JSReferenceListMember[] members = list.getMembers();
      final JSReferenceListMember member = ArrayUtil.getFirstElement(members);
      if (member == null) return null;
      final ES6ReferenceListImpl.ClassExpressionResolve resolve = ES6ReferenceListImpl.resolveReferenceListMember(member);
      final JSType type = resolve.constructorType;
      if (type == null || !JSTypeUtils.hasForeignGenericParameter(type)) return null;

      return type instanceof JSFunctionType? JSTypeUtils.getNewOrReturnType(type, true) : new JSApplyNewType(type, source);
    }
    return null;
  }

  private static boolean isFunctionClass(JSClass<?> currentClass) {
    final String fileName = currentClass.getContainingFile().getName();
    // True only when the class name is one of the function class names and the class lives in a
    // TypeScript library file. A user-defined class with the same name does not qualify.
    return JSCommonTypeNames.FUNCTION_CLASS_NAMES.contains(currentClass.getName()) && TypeScriptLibraryProvider
      .getService(currentClass.getProject()).isLibraryFileName(fileName);
  }

  @Nullable
  public static JSType buildTypeFromClassMember(PsiElement element) {
    // A getter yields its return type. A setter yields the type of its single parameter, or null
    // when it has any other parameter count. Other functions yield their full cached function
    // type. Non-functions that declare a type yield that declared type, and everything else yields
    // null.
    if (element instanceof JSFunction) {
      if (((JSFunction)element).isGetProperty()) {
        return ((JSFunction)element).getReturnType();
      }
      else if (((JSFunction)element).isSetProperty()) {
        final JSParameterItem[] parameters = ((JSFunction)element).getParameters();
        if (parameters.length == 1) return parameters[0].getType();
      }
      else {
        return buildFunctionType((JSFunction)element);
      }
    }
    else if (element instanceof JSTypeDeclarationOwner) {
      return ((JSTypeDeclarationOwner)element).getJSType();
    }
    return null;
  }

  private static JSRecordType buildResolvedType(@NotNull Collection<? extends PsiElement> elements,
                                                @NotNull JSType type,
                                                @Nullable JSRecursionGuard recursionGuard) {
    // The static side is used only when the type is a named type in static context, such as a
    // class reference used as a value.
    boolean isStatic = type instanceof JSNamedType && ((JSNamedType)type).isStaticOrInstance() == JSContext.STATIC;

    final List<JSRecordType.TypeMember> members = new ArrayList<>();
    // Members from every resolved element are appended in sortElements order. Duplicates between
    // elements are kept as they are.
    for (final PsiElement element : sortElements(elements)) {
      addTypeMembersFromClass(type, isStatic, members, element, recursionGuard);
    }
    return new JSRecordTypeImpl(type.getSource(), members);
  }

  @NotNull
  private static Collection<? extends PsiElement> sortElements(@NotNull Collection<? extends PsiElement> elements) {
    // Classes without supers go first, followed by everything else. Each group keeps its original
    // order. Example: [Derived, Base, fn], where Base has no supers, becomes [Base, Derived, fn].
    // Zero or one element is returned as is.
    if (elements.size() <= 1) return elements;

    List<PsiElement> result = ContainerUtil.newArrayListWithCapacity(elements.size());
    List<PsiElement> restElements = ContainerUtil.newSmartList();

    for (PsiElement element : elements) {
      List<PsiElement> toAdd =
        element instanceof JSClass && ((JSClass)element).getSupers().length == 0
        ? result : restElements;
      toAdd.add(element);
    }

    result.addAll(restElements);

    return result;
  }

  @NotNull
  private static JSRecordType overrideSourceForLibrarySymbols(@NotNull PsiElement context, @NotNull JSRecordType resultType) {
    // Type members are scanned for any source element inside a TypeScript library file. If none is
    // found, the record is returned untouched.
    Set<VirtualFile> libraries = TypeScriptLibraryProvider.getAllLibraries(context.getProject());

    boolean hasSourceFromLibrary = false;

    for (JSRecordType.TypeMember member : resultType.getTypeMembers()) {
      final List<PsiElement> sourceElements = member.getMemberSource().getAllSourceElements();
      for (PsiElement element : sourceElements) {
        final VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
        // The break leaves only the inner loop. Once the flag is set, the remaining members cannot
        // change the outcome.
        if (virtualFile != null && libraries.contains(virtualFile)) {
          hasSourceFromLibrary = true;
          break;
        }
      }
    }
    if (!hasSourceFromLibrary) return resultType;

    JSTypeSource resultTypeSource = resultType.getSource();
    // Named and generic types nested in the record whose own source lies in a library file are
    // copied with the record's source. Types already carrying that source, and all other types,
    // are kept. If the rewrite does not produce a record, the original is returned.
    JSType candidate = JSTypeBaseImpl.replaceSourceRecursive(resultType, given -> {
      JSTypeBaseImpl el = given;
      if (el instanceof JSNamedType || el instanceof JSGenericTypeImpl) {
        if (el.getSource() == resultTypeSource) return el;
        final VirtualFile virtualFile = PsiUtilCore.getVirtualFile(el.getSource().getSourceElement());
        if (virtualFile != null && libraries.contains(virtualFile)) {
          return el.copyWithNewSource(resultTypeSource);
        }
      }
      return el;
    });

    JSRecordType type = candidate instanceof JSRecordType ? (JSRecordType)candidate : resultType;
    return type;
  }

  public static JSRecordType buildResolvedType(Collection<? extends PsiElement> elements, JSType type) {
    // Public variant that starts with no recursion guard. addTypeMembersFromClass creates one when
    // it first meets a type alias.
    return buildResolvedType(elements, type, null);
  }

  @NotNull
  public static JSRecordType buildResolvedType(@Nullable JSType type) {
    // A null type gives the record form of an any type that has no source element.
    if (type == null) return JSAnyType.get((PsiElement)null, false).asRecordType();
    Collection<? extends PsiElement> elements = resolveElementsByType(type);
    final JSRecordType type1 = buildResolvedType(elements, type);
    return type1;
  }

  @NotNull
  public static Collection<? extends PsiElement> resolveElementsByType(@Nullable JSType type) {
    if (type == null) {
      final List list = Collections.emptyList();
      return list;
    }
    final PsiElement sourceElement = type.getSource().getSourceElement();
    // Only types whose source element is in TypeScript are resolved. Everything else yields an
    // empty collection.
    if (sourceElement != null && DialectDetector.isTypeScript(sourceElement)) {

      // A function type whose source is a function resolves straight to that function, without an
      // import lookup. The generic branch does the same for a generic type whose base is a
      // function type.
      if (type instanceof JSFunctionTypeImpl && sourceElement instanceof JSFunction) {
        // function ref
        List list = ContainerUtil.createMaybeSingletonList(sourceElement);
        return list;
      }
      else if (type instanceof JSGenericTypeImpl && ((JSGenericTypeImpl)type).getType() instanceof JSFunctionTypeImpl) {
        final PsiElement originSourceElement = ((JSGenericTypeImpl)type).getType().getSource().getSourceElement();
        if (originSourceElement instanceof JSFunction) {
          // generic function ref
          List list = ContainerUtil.createMaybeSingletonList(originSourceElement);
          return list;
        }
      }
      // All remaining TypeScript types are resolved through import handling from their source
      // element.
      final Collection list = JSImportHandlingUtil.resolveElementsByType(type, sourceElement);
      return list;
    }
    final List list = Collections.emptyList();
    return list;
  }

  private static void addTypeMembersFromClass(@NotNull JSType type,
                                              final boolean isStatic,
                                              @NotNull final List<JSRecordType.TypeMember> members,
                                              @NotNull final PsiElement resolvedElement,
                                              @Nullable JSRecursionGuard recursionGuard) {
    if (resolvedElement instanceof JSClass) {
      // For an Array instance, the array type is converted to its generic form, so the generic
      // class's members are built with the element type applied.
      if (type instanceof JSArrayTypeImpl) {
        type = ((JSArrayTypeImpl)type).asGenericType(); // merge members of Array instance and target generic class
      }

      JSRecordType classType = null;
      boolean hasOuters = false;
      // A type carrying outer generics is unwrapped. hasOuters tells
      // buildWithAppliedGenericArguments that outer generic arguments exist.
      if (type instanceof JSTypeWithOuterGenerics) {
        type = ((JSTypeWithOuterGenerics) type).getType();
        hasOuters = true;
      }
      if (type instanceof JSGenericTypeImpl) {
        classType = JSTypeCastUtil.buildWithAppliedGenericArguments((JSClass)resolvedElement, (JSGenericTypeImpl)type, hasOuters);
      }
      else if (resolvedElement instanceof TypeScriptTypeAlias) {
        // The guard is created lazily and passed down into nested buildResolvedType calls. An
        // alias already being expanded contributes nothing, so `type A = B; type B = A` ends
        // instead of recursing. The finally block removes the alias again, so sibling references
        // to the same alias are still expanded.
        if (recursionGuard == null) {
          recursionGuard = new JSRecursionGuard();
        }
        if (recursionGuard.isAlreadyProcessingItem(resolvedElement)) return;
        recursionGuard.addProcessingItem(resolvedElement);
        try {
          final JSType declaration = ((TypeScriptTypeAlias)resolvedElement).getParsedTypeDeclaration();
          // A record declaration is used as is, and a function type is turned into a record. Any
          // other declaration is resolved to its elements, whose members are merged under the same
          // guard.
          if (declaration instanceof JSRecordType) {
            classType = (JSRecordType)declaration;
          }
          else if (declaration instanceof JSFunctionTypeImpl) {
            classType = declaration.asRecordType();
          }
          else if (declaration != null) {
            classType = buildResolvedType(resolveElementsByType(declaration), declaration, recursionGuard);
          }
        } finally {
          recursionGuard.removeProcessingItem(resolvedElement);
        }
      }
      else {
        // Non-generic classes and interfaces use the cached instance record or the rebuilt static
        // record, chosen by isStatic.
        classType = buildTypeFromClass((JSClass)resolvedElement, isStatic);
      }
      // Only public properties pass. Call signatures and other non-property members are always
      // kept.
      if (classType != null) classType.getTypeMembers().stream().filter(TypeScriptTypeParser::isAccessible).forEach(m -> members.add(m));
    }
    else if (resolvedElement instanceof TypeScriptModule && isStatic) {
      JSRecordType moduleType = buildTypeForModule((TypeScriptModule)resolvedElement);
      if (moduleType != null) {
        members.addAll(moduleType.getTypeMembers());
      }
    }
    else if (resolvedElement instanceof JSFunction) {
      if (resolvedElement instanceof TypeScriptFunction) {
        // Each overload signature of a TypeScript function becomes its own call signature. The
        // implementation's own signature is appended after them.
        for (JSFunctionItem item : TypeScriptPsiUtil.getAllOverloadSignatures((TypeScriptFunction)resolvedElement)) {
          members.add(createCallSignatureForFunction(item));
        }
      }

      members.add(createCallSignatureForFunction((JSFunction)resolvedElement));
    }
  }

  private static boolean isAccessible(@NotNull JSRecordType.TypeMember m) {
    // Non-property members count as accessible. A property counts only when its access type is
    // PUBLIC.
    return !(m instanceof JSRecordType.PropertySignature) || ((JSRecordType.PropertySignature)m).getAccessType() == JSAttributeList.AccessType.PUBLIC;
  }

  @NotNull
  private static JSRecordTypeImpl.CallSignatureImpl createCallSignatureForFunction(@NotNull JSFunctionItem resolvedElement) {
    // Builds a plain call signature (the `false` flag means it is not a construct signature).
    // Parameter decorators come from TypeScriptSignatureChooser with no substitution supplied, and
    // the return type comes from the function item.
    JSRecordTypeImpl.CallSignatureImpl impl = new JSRecordTypeImpl.CallSignatureImpl(false, new JSFunctionTypeImpl(JSTypeSourceFactory
                                                                                                                     .createTypeSource(
                                                                                                                       resolvedElement,
                                                                                                                       true),
                                                                                                                   TypeScriptSignatureChooser
                                                                                                                     .getTypeDecoratorsWithAppliedGenerics(
                                                                                                                       resolvedElement.getParameters(),
                                                                                                                       null),
                                                                                                                   resolvedElement.getReturnType()));
    return impl;
  }

  @Nullable
  public static JSRecordType buildTypeForModule(@NotNull final TypeScriptModule element) {
    // Returns null for a module that is not instantiated. Otherwise each exported value becomes a
    // property: public variables with their types, public functions with their full function
    // types, and public classes as static-context named types.
    if (!element.isInstantiated()) return null;
    final JSSourceElement[] elements = JSResolveUtil.getSourceElements(element);

    ArrayList<JSRecordType.TypeMember> typeMembers = new ArrayList<>();
    for (JSSourceElement sourceElement : elements) {
      if (sourceElement instanceof JSVarStatement ||
          sourceElement instanceof JSElementBase && ((JSElementBase)sourceElement).getAccessType() == JSAttributeList.AccessType.PUBLIC) {
        // Every variable statement reaches this point, whatever its own access type. The public
        // check is made on each variable separately, and nameless variables are skipped.
        if (sourceElement instanceof JSVarStatement) {
          for (JSVariable variable : ((JSVarStatement)sourceElement).getStubSafeVariables()) {
            if (variable.getAccessType() == JSAttributeList.AccessType.PUBLIC) {
              String name = variable.getName();
              if (name != null) {
                typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, variable.getType(), false, variable));
              }
            }
          }
        }
        else if (sourceElement instanceof JSFunction) {
          final JSFunction function = (JSFunction)sourceElement;
          String name = function.getName();
          if (name != null) {
            typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, buildFunctionType(function), false, function));
          }
        }
        else if (sourceElement instanceof JSClass) {
          JSTypeSource source = JSTypeSourceFactory.createTypeSource(sourceElement, true);
          String name = ((JSClass)sourceElement).getName();
          if (name != null) {
            // A class member of a module is exposed as its static side, because referencing it
            // through the module yields the constructor, not an instance.
            JSType type = JSNamedTypeFactory.createType(name, source, JSContext.STATIC);
            typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, type, false, sourceElement));
          }
        }
      }
    }

    JSTypeSource source = JSTypeSourceFactory.createTypeSource(element, true);
    return new JSRecordTypeImpl(source, typeMembers);
  }

  @NotNull
  public static JSTypeSubstitutor.JSTypeGenericId getTypeParameterId(@NotNull TypeScriptGenericOrMappedTypeParameter parameter) {
    // An infer type is named by its variable name. All other parameters use their declared name. A
    // null name becomes the empty string in the id.
    if (parameter instanceof TypeScriptInferType) {
      return new TypeParameterGenericId(parameter, ((TypeScriptInferType)parameter).getVariableName());
    }
    else {
      TypeParameterGenericId id = new TypeParameterGenericId(parameter, parameter.getName());
      return id;
    }
  }

  /**
   * Identity of a type parameter, made of its name plus the element that owns it. This lets
   * substitution match parameters declared in the same owner. hashCode uses only the name, which
   * stays consistent with equals because equal ids always have equal names.
   */
  public static final class TypeParameterGenericId implements JSTypeSubstitutor.JSTypeGenericId {
    @NotNull
    private final PsiElement myOwner;
    @NotNull
    private final String myName;
    @Nullable
    private final String myOwnerQName;

    public TypeParameterGenericId(@NotNull TypeScriptGenericOrMappedTypeParameter parameter, @Nullable String name) {
      myName = StringUtil.notNullize(name);

      // An element from a completion copy of the file is mapped back to its original. Ids created
      // during completion then equal ids created from the real file.
      final TypeScriptGenericOrMappedTypeParameter originalCandidate = CompletionUtilCoreImpl.getOriginalElement(parameter);
      final TypeScriptGenericOrMappedTypeParameter original = originalCandidate == null ? parameter : originalCandidate;
      final JSElement owner = original.getOwner();
      // A parameter without an owner is its own owner. The owner's qualified name is recorded when
      // it has one, so equals can match different PSI instances of the same declaration.
      myOwner = owner == null ? original : owner;

      myOwnerQName = myOwner instanceof JSQualifiedNamedElement ? ((JSQualifiedNamedElement)myOwner).getQualifiedName() : null;
    }

    @Override
    public int hashCode() {
      return myName.hashCode();
    }

    @NotNull
    @Override
    public String getName() {
      return myName;
    }

    /** The element that declares the type parameter; the parameter itself when it has no owner. */
    @NotNull
    public PsiElement getOwner() {
      return myOwner;
    }

    @Override
    public boolean equals(Object candidate) {
      if (!(candidate instanceof TypeParameterGenericId)) return false;
      if (!getName().equals(((TypeParameterGenericId)candidate).getName())) return false;

      // Ids are equal when their names match and either they share the same owner element, or both
      // owners have the same non-null qualified name.
      return myOwner.equals(((TypeParameterGenericId)candidate).myOwner) ||
             myOwnerQName != null && Objects.equals(myOwnerQName, ((TypeParameterGenericId)candidate).myOwnerQName);
    }

    @Override
    public String toString() {
      // Renders as owner name, then `@<`, then parameter name, then `>`. For example, parameter K
      // of Map gives `Map@<K>`. An unnamed owner is shown by its PSI class simple name.
      String name = myOwner instanceof PsiNamedElement ? ((PsiNamedElement)myOwner).getName() : myOwner.getClass().getSimpleName();
      return name + "@<" + getName() + ">";
    }
  }
}

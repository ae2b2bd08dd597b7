/*
 * Converts TypeScript and Flow type-declaration PSI into JSType objects, and builds record types
 * (member lists) for classes, interfaces, type aliases, modules and elements resolved from a type.
 * buildTypeFromTypeScript dispatches on the kind of declaration and recurses into nested
 * declarations. Unqualified type names are first matched against enclosing generic owners, and
 * only then become named types. Class record types come from walking the class hierarchy with a
 * processor that appends into one shared member list; the instance side is cached per class.
 * Resolved types go through resolveElementsByType and then addTypeMembersFromClass, and
 * TypeParameterGenericId gives generic parameters an identity by name and owner.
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
   * Computes a class's instance-side record type for the per-class cache. doPreventingRecursion
   * returns null when the same class is already being built higher on the stack. In that case an
   * empty record is stored, so the cache always holds a non-null value. The result is invalidated
   * through the shared type-invalidation dependency rather than through the class element alone.
   */
  private static final ParameterizedCachedValueProvider<JSRecordType, JSClass> BUILD_CLASS_PROVIDER = currentClass -> {
    JSRecordType result = RecursionManager.doPreventingRecursion(currentClass, false, () -> buildTypeFromClass(currentClass, false, true));
    if (result == null) {
      result = new JSRecordTypeImpl(JSTypeSourceFactory.createTypeSource(currentClass, false), ContainerUtil.emptyList());
    }
    return CachedValueProvider.Result.create(result, JSTypeUtils.getTypeInvalidationDependency());
  };
  /**
   * Cache slot used only by the two-argument buildTypeFromClass for non-static requests; the
   * static side is never cached here.
   */
  private static final Key<ParameterizedCachedValue<JSRecordType, JSClass>> BUILD_CLASS_CACHE_KEY = Key.create("ts.create.record.cl");
  /**
   * Per-function cache slot for buildFunctionType; each entry depends on the function element
   * itself.
   */
  private static final Key<CachedValue<JSFunctionType>> TS_FULL_FUNCTION_CACHE_KEY = Key.create("ts.fn.full.type.cache");
  /**
   * Used by getSingleOrGenericType to convert each type argument declaration, so the arguments go
   * through the same dispatch as any other declaration.
   */
  public static final Function<JSTypeDeclaration, JSType> MAP_DECLARATION_TO_TYPE = TypeScriptTypeParser::buildTypeFromTypeScript;

  @NotNull
  public static JSType buildTypeFromTypeScript(@NotNull final JSTypeDeclaration type) {
    final JSType type1 = buildTypeFromTypeScriptImpl(type);
    return type1;
  }

  @NotNull
  private static JSType buildTypeFromTypeScriptImpl(@NotNull JSTypeDeclaration type) {
    // Parentheses are stripped first so the branches below see the inner declaration; for example
    // "(string[])" is handled by the array branch.
    if (type instanceof TypeScriptParenthesizedType) {
      type = TypeScriptPsiUtil.unparenthesizeType(type);
    }
    // The source is created after unwrapping, so it points at the inner declaration rather than at
    // the parentheses.
    JSTypeSource source = JSTypeSourceFactory.createTypeSource(type, true);
    // A spread whose inner type is missing degrades to any instead of a spread of nothing.
    if (type instanceof TypeScriptSpreadType) {
      TypeScriptType innerType = ((TypeScriptSpreadType)type).getInnerType();
      JSType inner = innerType == null ? null : buildTypeFromTypeScript(innerType);
      JSSimpleTypeBaseImpl impl = inner == null ? JSAnyType.get(source) : new JSSpreadTypeImpl(source, inner);
      return impl;
    }
    else if (type instanceof TypeScriptNamedGenericArgumentType) {
      final TypeScriptType value = ((TypeScriptNamedGenericArgumentType)type).getTypeValue();
      if (value == null) return JSAnyType.get(source);

      final JSNamedTypeSubstitutorType type1 = new JSNamedTypeSubstitutorType(source, buildTypeFromTypeScript(value), ((TypeScriptNamedGenericArgumentType)type).getGenericName());
      return type1;
    }
    else if (type instanceof TypeScriptObjectType) {
      ArrayList<JSRecordType.TypeMember> typeMembers = new ArrayList<>();
      addObjectTypeProperties(typeMembers, (TypeScriptObjectType)type, JSTypeSubstitutor.EMPTY, false);
      JSSimpleRecordTypeImpl impl = new JSSimpleRecordTypeImpl(source, typeMembers);
      return impl;
    }
    else if (type instanceof TypeScriptInferType) {
      TypeScriptInferType inferType = (TypeScriptInferType)type;
      String variableName = inferType.getVariableName();
      JSTypeBaseImpl impl =
        variableName == null ? JSAnyType.get(source) : new TypeScriptConditionalTypeGenericParameterImpl(getTypeParameterId(inferType), source);
      return impl;
    }
    else if (type instanceof TypeScriptFunctionType || type instanceof FlowJSFunctionType) {
      JSFunctionType jsType = buildFunctionType((JSFunctionItem)type);
      if (((JSFunction)type).isConstructor() && jsType instanceof JSFunctionTypeImpl) {

        List<JSRecordType.TypeMember> typeMembers = new SmartList<>(new JSRecordTypeImpl.CallSignatureImpl(true, jsType));
        JSRecordTypeImpl impl = new JSRecordTypeImpl(source, typeMembers);
        return impl;
      }

      return jsType;
    }
    else if (type instanceof TypeScriptArrayType) {
      final TypeScriptType arrayBaseType = ((TypeScriptArrayType)type).getType();
      JSType baseType = arrayBaseType != null ? buildTypeFromTypeScript(arrayBaseType) : JSAnyType.get(type, false);
      JSArrayTypeImpl impl = new JSArrayTypeImpl(baseType, source);
      return impl;
    }
    else if (type instanceof TypeScriptSingleType) {
      final JSType result = buildSingleType((TypeScriptSingleType)type, source);
      if (result != null) {
        return result;
      }
    }
    else if (type instanceof TypeScriptStringLiteralType) {
      String literal = ((TypeScriptStringLiteralType)type).getInnerText();
      if (literal != null) {
        final JSLiteralKeyType literalKeyType = JSTaggedLiteralKeyTypeImpl.tryCreate(type, (TypeScriptStringLiteralType)type, literal);
        if (literalKeyType != null) {
          return literalKeyType;
        }
        JSStringLiteralTypeImpl impl = new JSStringLiteralTypeImpl(literal, false, source);
        return impl;
      }
    }
    else if (type instanceof TypeScriptNumberLiteralType) {
      String literal = ((TypeScriptNumberLiteralType)type).getInnerText();
      if (literal != null) {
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
        if (canUseTypeOf(owner)) {
          final TypeScriptTypeOfJSTypeImpl impl = new TypeScriptTypeOfJSTypeImpl(text, source);
          return impl;
        }
      }

      // Getting the expression may need the AST, which can be blocked while working from stubs;
      // forceAllowTreeLoading permits loading it for this call only.
      final PsiFile containingFile = typeofType.getContainingFile();
      if (containingFile != null) {
        final JSExpression expression =
          AstLoadingFilter.forceAllowTreeLoading(containingFile, () -> typeofType.getExpression());
        if (expression != null) {
          final JSTypeofTypeImpl impl = new JSTypeofTypeImpl(expression, source);
          return impl;
        }
      }
    }
    else if (type instanceof TypeScriptUnionOrIntersectionType) {
      List<JSType> types = ContainerUtil.newArrayList();
      TypeScriptUnionOrIntersectionType unionOrIntersectionType = (TypeScriptUnionOrIntersectionType)type;
      for (TypeScriptType scriptType : unionOrIntersectionType.getTypes()) {
        types.add(buildTypeFromTypeScript(scriptType));
      }
      if (unionOrIntersectionType.isUnionType()) {
        fixUnionOrder(types);
        JSCompositeTypeImpl impl = new JSCompositeTypeImpl(source, types);
        return impl;
      }
      else if (unionOrIntersectionType.isIntersectionType()) {
        final JSType compositeType = JSIntersectionTypeImpl.getIntersectionType(types, source);
        return compositeType;
      }
    }
    else if (type instanceof TypeScriptTypeOperator) {
      final TypeScriptType operatorType = ((TypeScriptTypeOperator)type).getOperatorType();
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
      if (ownerType != null && parameterType != null) {
        TypeScriptIndexedAccessJSTypeImpl impl = new TypeScriptIndexedAccessJSTypeImpl(ownerType, parameterType, source);
        return impl;
      }
    }
    else if (type instanceof TypeScriptMappedType) {
      final TypeScriptMappedType mappedType = (TypeScriptMappedType)type;
      final TypeScriptType resultTypeElement = mappedType.getResultTypeElement();
      final TypeScriptMappedTypeParameter parameter = mappedType.getTypeParameter();
      if (resultTypeElement != null && parameter != null) {
        final TypeScriptType parameterTypeElement = parameter.getTypeElement();
        final String name = parameter.getName();
        if (name != null && parameterTypeElement != null) {
          final boolean optional = mappedType.isOptional();
          final boolean readonly = mappedType.isReadonly();
          final boolean minusReadonly = mappedType.isMinusReadonly();
          final boolean minusOptional = mappedType.isMinusOptional();
          TypeScriptMappedJSTypeImpl impl =
            new TypeScriptMappedJSTypeImpl(source, readonly, optional, minusReadonly, minusOptional, name,
                                           buildTypeFromTypeScriptImpl(parameterTypeElement), buildTypeFromTypeScriptImpl(resultTypeElement));
          return impl;
        }
      }
    }
    else if (type instanceof TypeScriptTypePredicate) {
      TypeScriptTypePredicate typePredicate = (TypeScriptTypePredicate)type;
      JSType guardType = typePredicate.getGuardType();
      TypeScriptTypePredicateTypeImpl impl =
        new TypeScriptTypePredicateTypeImpl(guardType, source, typePredicate.getParameterName(), typePredicate.getParameterIndex());
      return impl;
    }
    else if (type instanceof TypeScriptThisType) {
      JSClass parentClass = PsiTreeUtil.getStubOrPsiParentOfType(type, JSClass.class);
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
      final JSTupleTypeImpl impl = new JSTupleTypeImpl(source, types, true, ((TypeScriptTupleType)type).getOptionalStart());
      return impl;
    }
    else if (type instanceof TypeScriptConditionalType) {
      final TypeScriptType checkedType = ((TypeScriptConditionalType)type).getCheckedType();
      final TypeScriptType testType = ((TypeScriptConditionalType)type).getTestType();
      final TypeScriptType typeIfTrue = ((TypeScriptConditionalType)type).getTypeIfTrue();
      final TypeScriptType typeIfFalse = ((TypeScriptConditionalType)type).getTypeIfFalse();
      if (checkedType != null &&
          testType != null &&
          typeIfTrue != null &&
          typeIfFalse != null) {
        TypeScriptConditionalTypeJSTypeImpl
          impl = new TypeScriptConditionalTypeJSTypeImpl(source, buildTypeFromTypeScriptImpl(checkedType), buildTypeFromTypeScriptImpl(testType),
                                                         buildTypeFromTypeScriptImpl(typeIfTrue), buildTypeFromTypeScriptImpl(typeIfFalse));
        return impl;
      }
    }
    else if (type instanceof FlowJSMaybeType) {
      JSTypeDeclaration innerType = ((FlowJSMaybeType)type).getInnerType();
      if (innerType != null) {
        JSType innerJSType = buildTypeFromTypeScriptImpl(innerType);
        JSDecoratedTypeImpl impl = new JSDecoratedTypeImpl(source, innerJSType, Collections.singleton(JSDecoratedType.TypeDecoration.JSDOC_NULLABLE));
        return impl;
      }
    }
    // Shared fallback for every branch above that did not return.
    JSAnyType type1 = JSAnyType.get(type, false);
    return type1;
  }

  /**
   * Moves undefined, null and generic-parameter members to the end of a union while keeping the
   * relative order of both groups. For example, [undefined, string, T, number] first grows to
   * [undefined, string, T, number, undefined, T]. Then indices 3, 2, 1 and 0 are checked from the
   * back, and 2 and 0 are removed. That leaves [string, number, undefined, T].
   */
  private static void fixUnionOrder(@NotNull List<JSType> types) {
    int initialSize = types.size();
    final TIntHashSet toDrop = new TIntHashSet(initialSize);
    // Only the original indices are scanned, so the copies appended during this loop are never
    // visited again.
    for (int i = 0; i < initialSize; i++) {
      JSType type = types.get(i);
      if (type instanceof JSUndefinedType || type instanceof JSNullType || type instanceof JSGenericParameterImpl) {
        types.add(type);
        toDrop.add(i);
      }
    }
    // Removing from the highest index down keeps the recorded indices valid; removing front to
    // back would shift later elements and drop the wrong ones.
    for (int index = initialSize - 1; index >= 0; index--) {
      if (toDrop.contains(index)) types.remove(index);
    }
  }

  /**
   * A typeof may be kept as text only when its owner is outside any function or block. For a
   * parameter, the check is made on its declaring function, so a parameter of a top-level function
   * still qualifies.
   */
  private static boolean canUseTypeOf(@Nullable final PsiElement owner) {
    if (owner instanceof JSParameter) {
      return canUseTypeOf(((JSParameter)owner).getDeclaringFunction());
    }
    else {
      return PsiTreeUtil.getContextOfType(owner, JSFunction.class, JSBlockStatement.class) == null;
    }
  }

  @NotNull
  public static JSFunctionType buildFunctionType(@NotNull JSFunctionItem function) {
    final JSFunctionType cachedValue = CachedValuesManager.getCachedValue(function, TS_FULL_FUNCTION_CACHE_KEY, () -> {
      return CachedValueProvider.Result.create(buildFunctionTypeImpl(function), function);
    });

    return cachedValue;
  }

  @NotNull
  private static JSFunctionType buildFunctionTypeImpl(@NotNull JSFunctionItem function) {
    TypeScriptJSFunctionTypeImpl impl = buildFunctionTypeImpl(function, function.getReturnType());
    return impl;
  }

  /**
   * Builds parallel lists of parameter decorators and parameter names in declaration order. An
   * explicit this type is taken only from TypeScript functions. Generic declarations come from the
   * owner's type parameter list, and the return type is passed through exactly as given, null
   * included.
   */
  static TypeScriptJSFunctionTypeImpl buildFunctionTypeImpl(@NotNull JSFunctionItem type, @Nullable JSType returnType) {
    List<JSParameterTypeDecorator> decorators = new SmartList<>();
    JSParameterItem[] parameters = type.getParameters();
    // With no parameters the shared empty array is kept and the loop below does not run, so no
    // array is allocated.
    String[] parameterNames = ArrayUtil.EMPTY_STRING_ARRAY;

    if (parameters.length > 0) {
      parameterNames = new String[parameters.length];
    }

    int index = 0;
    for (JSParameterItem p : parameters) {
      decorators.add(p.getTypeDecorator());

      parameterNames[index++] = getParameterNameText(p);
    }

    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(type, true);
    final JSType thisType = type instanceof TypeScriptFunction ? ((TypeScriptFunction)type).getExplicitThisType() : null;
    List<TypeScriptGenericDeclarationTypeImpl> generics =
      TypeScriptGenericTypesEvaluator.buildGenericParameterDeclarations(TypeScriptPsiUtil.getTypeParametersForOwner(type));
    return new TypeScriptJSFunctionTypeImpl(source, generics, decorators, parameterNames, thisType, returnType);
  }

  @Nullable
  private static String getParameterNameText(@NotNull JSParameterItem p) {
    if (!(p instanceof JSDestructuringParameter)) {
      return p.getName();
    }

    JSDestructuringContainer target = ((JSDestructuringParameter)p).getTarget();
    if (target == null) return p.getName();
    StringBuilder builder = new StringBuilder();
    ES6PsiUtil.buildSignatureForDestructuringContainer(target, builder, false);
    return builder.toString();
  }

  /**
   * Converts every member of an object-type body through TypeScriptTypeMemberParser with the given
   * substitutor, drops members it cannot convert, then appends the rest to typeMembers. A null
   * body adds nothing.
   */
  private static void addObjectTypeProperties(@NotNull List<JSRecordType.TypeMember> typeMembers,
                                              @Nullable TypeScriptObjectType type,
                                              @Nullable JSTypeSubstitutor typeSubstitutor,
                                              boolean skipNewSignatures) {
    if (type == null) return;
    TypeScriptTypeMember[] candidates = type.getTypeMembers();
    final List<JSRecordType.TypeMember> members = StreamEx
      .of(candidates)
      .map(el -> TypeScriptTypeMemberParser.buildTypeMember(el, typeSubstitutor))
      .nonNull()
      .toList();
    filterAndfillTypeMembers(members, typeMembers, skipNewSignatures);
  }

  /**
   * Appends candidates to result in order. When skipNewSignatures is set, construct signatures are
   * dropped; the class builder sets it for static-context supertypes, whose construct signatures
   * must not leak into the class's own type.
   */
  private static void filterAndfillTypeMembers(@NotNull List<JSRecordType.TypeMember> candidates,
                                               @NotNull List<JSRecordType.TypeMember> result,
                                               boolean skipNewSignatures) {
    for (JSRecordType.TypeMember typeMember : candidates) {
      if (skipNewSignatures && typeMember instanceof JSRecordType.CallSignature && ((JSRecordType.CallSignature)typeMember).hasNew()) {
        continue;
      }
      result.add(typeMember);
    }
  }

  @Nullable
  private static JSType buildSingleType(@NotNull TypeScriptSingleType type, @NotNull JSTypeSource source) {
    String typeName = type.getQualifiedTypeName();
    if (typeName == null) return null;
    if (!typeName.contains(".")) {
      JSElement ownerCandidate = PsiTreeUtil.getContextOfType(type, TypeScriptTypeParameterListOwner.class, TypeScriptMappedType.class,
                                                              TypeScriptConditionalType.class);
      while (ownerCandidate != null) {
        JSType genericParameter = getAsGenericParameterIfOwner(type, source, typeName, ownerCandidate);
        if (genericParameter != null) return genericParameter;
        ownerCandidate = PsiTreeUtil
          .getContextOfType(ownerCandidate, TypeScriptTypeParameterListOwner.class, TypeScriptMappedType.class,
                            TypeScriptConditionalType.class);
      }
    }
    return getSingleOrGenericType(type, getSimpleType(source, typeName), source);
  }

  @NotNull
  private static JSType getSimpleType(@NotNull JSTypeSource source, @NotNull String typeName) {
    JSType type = JSNamedTypeFactory.createType(typeName, source, JSTypeContext.INSTANCE, false, false);
    return type;
  }

  @Nullable
  private static JSType getAsGenericParameterIfOwner(@NotNull TypeScriptSingleType type,
                                                     @NotNull JSTypeSource source,
                                                     @NotNull String typeName,
                                                     @NotNull JSElement ownerCandidate) {
    if (ownerCandidate instanceof TypeScriptTypeParameterListOwner) {
      TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)ownerCandidate).getTypeParameterList();
      if (typeParameterList == null) return null;

      TypeScriptTypeParameter[] parameters = typeParameterList.getTypeParameters();
      for (TypeScriptTypeParameter parameter : parameters) {
        if (StringUtil.equals(typeName, parameter.getName())) {
          // A reference inside the owner's own parameter list gets no constraint. For "<T extends
          // Foo<T>>", the inner T sits inside the list. Building its constraint would resolve that
          // same T again and recurse without end.
          boolean fromDeclaration = PsiTreeUtil.isContextAncestor(typeParameterList, type, true);

          TypeScriptType constraint = parameter.getTypeConstraint();
          JSType jsConstraint = fromDeclaration || constraint == null ? null : buildTypeFromTypeScript(constraint);
          TypeScriptGenericParameterImpl genericParameter = new TypeScriptGenericParameterImpl(getTypeParameterId(parameter), source, jsConstraint);
          // A generic parameter written with type arguments of its own is wrapped the same way as
          // a named type.
          return getSingleOrGenericType(type, genericParameter, source);
        }
      }
      return null;
    }
    else if (ownerCandidate instanceof TypeScriptMappedType) {
      TypeScriptMappedTypeParameter parameter = ((TypeScriptMappedType)ownerCandidate).getTypeParameter();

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
  private static JSType getSingleOrGenericType(@NotNull TypeScriptSingleType type,
                                               @NotNull JSType baseType,
                                               @NotNull JSTypeSource source) {
    JSTypeDeclaration[] declarations = type.getTypeArguments();
    if (declarations.length > 0) {
      JSGenericTypeImpl impl = new JSGenericTypeImpl(source, baseType, ContainerUtil.map(declarations, MAP_DECLARATION_TO_TYPE));
      return impl;
    }

    return baseType;
  }

  @NotNull
  public static JSRecordType buildTypeFromClass(@NotNull JSClass clazz, boolean isStatic) {
    if (!isStatic) {
      JSRecordType parameterizedCachedValue =
        CachedValuesManager.getManager(clazz.getProject()).getParameterizedCachedValue(clazz, BUILD_CLASS_CACHE_KEY, BUILD_CLASS_PROVIDER, false, clazz);
      return parameterizedCachedValue;
    }

    JSRecordType type = buildTypeFromClass(clazz, true, true);
    return type;
  }

  @NotNull
  public static JSRecordType buildTypeFromClass(@NotNull JSClass clazz, boolean isStatic, boolean includeSupers) {
    JSRecordType type = buildTypeFromClass(clazz, isStatic, includeSupers, true, true);
    JSRecordType type1 = overrideSourceForLibrarySymbols(clazz, type);
    return type1;
  }

  @NotNull
  public static JSRecordType buildTypeFromClass(@NotNull final JSClass clazz,
                                                final boolean isStatic,
                                                boolean includeSupers,
                                                boolean includeAbstractMembers,
                                                boolean includeInterfaceMembers) {
    // A type alias with a parsed declaration is just that declaration viewed as a record. When the
    // declaration is null, the alias goes through the normal processing below.
    if (clazz instanceof TypeScriptTypeAlias) {
      JSType declaration = ((TypeScriptTypeAlias)clazz).getParsedTypeDeclaration();
      if (declaration != null) {
        JSRecordType type = declaration.asRecordType();
        return type;
      }
    }
    JSTypeSource source = JSTypeSourceFactory.createTypeSource(clazz, true);

    final ArrayList<JSRecordType.TypeMember> typeMembers = new ArrayList<>();
    // The processor is called once per class in the hierarchy and appends into the shared
    // typeMembers list, so member order follows the visiting order.
    JSClassUtils.JSClassHierarchyProcessor processor = new JSClassUtils.JSClassHierarchyProcessor() {
      // Ensures the library function members are added at most once, even when several function
      // classes appear in the hierarchy.
      private boolean isFunctionProcessed = false;

      @Override
      public boolean process(@NotNull JSClass<?> currentClass,
                             @NotNull JSTypeSubstitutor typeSubstitutor,
                             boolean fromImplements,
                             boolean fromStaticContext,
                             int depth) {
        // Classes reached through a static context only contribute to static builds; for instance
        // builds they are skipped.
        if (fromStaticContext && !isStatic) return true;

        // A library function class is not expanded member by member. Instead TypeScriptUtil
        // supplies function members for clazz (the class being built, not currentClass).
        if (currentClass != clazz && isFunctionClass(currentClass)) {
          if (isFunctionProcessed) {
            return true;
          }

          final JSRecordType recordFunction = TypeScriptUtil.getFunctionTypeMembers(clazz);
          if (recordFunction != null) {
            typeMembers.addAll(recordFunction.getTypeMembers());
          }
          isFunctionProcessed = true;
          return true;
        }

        if (currentClass instanceof TypeScriptTypeAlias) {
          // Aliases and interfaces contribute to instance builds, or to static builds only when
          // reached in a static context. In that case construct signatures are filtered out.
          if (!isStatic || fromStaticContext) {
            final JSRecordType recordType =
              TypeScriptUtil.getTypeAliasRecordTypeForSubstitutor((TypeScriptTypeAlias)currentClass, typeSubstitutor);
            if (recordType != null) {
              filterAndfillTypeMembers(recordType.getTypeMembers(), typeMembers, fromStaticContext);
            }
          }
        }
        else if (currentClass instanceof TypeScriptInterface) {
          if (!isStatic || fromStaticContext) {
            TypeScriptObjectType body = ((TypeScriptInterface)currentClass).getBody();
            addObjectTypeProperties(typeMembers, body, typeSubstitutor, fromStaticContext);
          }
        }
        else {
          // Other classes contribute each converted member. Members marked abstract are skipped
          // only when includeAbstractMembers is false.
          for (JSElement element : currentClass.getMembers()) {
            if (element instanceof JSAttributeListOwner && !includeAbstractMembers) {
              JSAttributeListOwner function = (JSAttributeListOwner)element;
              JSAttributeList list = function.getAttributeList();
              if (list != null && list.hasModifier(JSAttributeList.ModifierType.ABSTRACT)) continue;
            }

            JSRecordType.TypeMember typeMember =
              TypeScriptTypeMemberParser.buildTypeMemberFromClassMember(clazz, element, isStatic, source, typeSubstitutor);
            if (typeMember != null) typeMembers.add(typeMember);
          }
        }
        return true;
      }
    };

    // Without supertypes the processor runs once on clazz itself, with an empty substitutor at
    // depth 0 and neither the implements nor the static-context flag.
    if (includeSupers) {
      JSClassUtils.processClassesInHierarchy(clazz, includeInterfaceMembers, processor);
    }
    else {
      processor.process(clazz, JSTypeSubstitutor.EMPTY, false, false, 0);
    }

    // Compile-time types get no synthesized members. Ordinary classes on the static side always
    // end up with a construct signature and a prototype property, taken from the class's own
    // members when present.
    if (!(clazz instanceof TypeScriptCompileTimeType) && isStatic) {
      boolean hasConstructor = false;
      boolean hasPrototype = false;
      for (JSRecordType.TypeMember member : typeMembers) {
        if (member instanceof JSRecordType.CallSignature && ((JSRecordType.CallSignature)member).hasNew()) hasConstructor = true;
        if (member instanceof JSRecordType.PropertySignature && "prototype".equals(((JSRecordType.PropertySignature)member).getMemberName())) {
          hasPrototype = true;
        }
      }

      // The synthesized construct signature takes no parameters and returns the instance type from
      // createConstructorReturnType.
      if (!hasConstructor) {
        JSType returnType = createConstructorReturnType(clazz, source);
        JSFunctionTypeImpl functionType = new JSFunctionTypeImpl(source, ContainerUtil.emptyList(), returnType);
        typeMembers.add(new JSRecordTypeImpl.CallSignatureImpl(true, functionType));
      }

      if (!hasPrototype) {
        JSImplicitPrototypeElement property = JSClassUtils.getImplicitPrototypeProperty(clazz);
        typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(property.getName(), property.getJSType(), false, property));
      }
    }

    // An unnamed class's instance side uses the simple record implementation; named classes and
    // every static side use JSRecordTypeImpl.
    JSRecordTypeImpl impl =
      clazz.getName() == null && !isStatic ? new JSSimpleRecordTypeImpl(source, typeMembers) : new JSRecordTypeImpl(source, typeMembers);
    return impl;
  }

  @NotNull
  static JSType createConstructorReturnType(@NotNull JSClass clazz, @NotNull JSTypeSource source) {
    String name = clazz.getQualifiedName();
    final JSType rawConstructorType =
      StringUtil.isEmpty(name) ? buildTypeFromClass(clazz, false, true) : JSNamedTypeFactory.createType(name, source, JSContext.INSTANCE);
    final JSType mixinType = getMixinInstanceType(clazz, source);

    if (mixinType == null) {
      return rawConstructorType;
    }
    final JSType intersectionType = JSIntersectionTypeImpl.getIntersectionType(StreamEx.of(rawConstructorType, mixinType).nonNull().toList(), source);
    return intersectionType;
  }

  @Nullable
  private static JSType getMixinInstanceType(@NotNull JSClass clazz, @NotNull JSTypeSource source) {
    if (clazz instanceof TypeScriptClass && ES6PsiUtil.isLocalClass(clazz)) {
      final JSReferenceList list = clazz.getExtendsList();
      if (!(list instanceof ES6ReferenceList)) return null;

      final JSReferenceListMember[] members = list.getMembers();
      final JSReferenceListMember member = (JSReferenceListMember)ArrayUtil.getFirstElement(members);
      if (member == null) return null;
      final ES6ReferenceListImpl.ClassExpressionResolve resolve = ES6ReferenceListImpl.resolveReferenceListMember(member);
      final JSType type = resolve.constructorType;
      return type != null && JSTypeUtils.hasForeignGenericParameter(type)
             ? (type instanceof JSFunctionType ? JSTypeUtils.getNewOrReturnType(type, true) : new JSApplyNewType(type, source))
             : null;
    }
    return null;
  }

  /**
   * Both checks must hold: the class name is one of the common function class names, and its file
   * name is a library file name for the project. A user class with the same name therefore does
   * not match.
   */
  private static boolean isFunctionClass(final JSClass<?> currentClass) {
    final String fileName = currentClass.getContainingFile().getName();

    return JSCommonTypeNames.FUNCTION_CLASS_NAMES.contains(currentClass.getName()) &&
           TypeScriptLibraryProvider.getService(currentClass.getProject()).isLibraryFileName(fileName);
  }

  @Nullable
  public static JSType buildTypeFromClassMember(final PsiElement element) {
    if (element instanceof JSFunction) {
      if (((JSFunction)element).isGetProperty()) {
        return ((JSFunction)element).getReturnType();
      }
      else if (!((JSFunction)element).isSetProperty()) {
        return buildFunctionType((JSFunction)element);
      }
      else {
        JSParameterItem[] parameters = ((JSFunction)element).getParameters();
        if (parameters.length == 1) {
          return parameters[0].getType();
        }
      }
    }
    else if (element instanceof JSTypeDeclarationOwner) return ((JSTypeDeclarationOwner)element).getType();

    return null;
  }

  /**
   * The static flag is read from the type's context: only named types in static context count as
   * static. Members of all elements are appended in sortElements order into one record that
   * carries the type's source.
   */
  private static JSRecordType buildResolvedType(@NotNull Collection<? extends PsiElement> elements,
                                                @NotNull JSType type,
                                                @Nullable JSRecursionGuard recursionGuard) {
    boolean isStatic = type instanceof JSNamedType && ((JSNamedType)type).isStaticOrInstance() == JSContext.STATIC;
    List<JSRecordType.TypeMember> members = new ArrayList<>();
    for (PsiElement element : sortElements(elements)) {
      addTypeMembersFromClass(type, isStatic, members, element, recursionGuard);
    }
    return new JSRecordTypeImpl(type.getSource(), members);
  }

  @NotNull
  private static Collection<? extends PsiElement> sortElements(@NotNull Collection<? extends PsiElement> elements) {
    if (elements.size() <= 1) {
      return elements;
    }
    List<PsiElement> result = ContainerUtil.newArrayListWithCapacity(elements.size());
    List<PsiElement> restElements = ContainerUtil.newSmartList();
    for (PsiElement element : elements) {
      List<PsiElement> toAdd = element instanceof JSClass && ((JSClass)element).getSupers().length == 0
                               ? result
                               : restElements;
      toAdd.add(element);
    }
    result.addAll(restElements);
    return result;
  }

  @NotNull
  private static JSRecordType overrideSourceForLibrarySymbols(@NotNull PsiElement context, @NotNull JSRecordType resultType) {
    Set<VirtualFile> libraries = TypeScriptLibraryProvider.getAllLibraries(context.getProject());
    boolean hasSourceFromLibrary = false;

    // The labelled break stops the scan at the first library member, since one is enough to
    // trigger the replacement.
    outer:
    for (JSRecordType.TypeMember member : resultType.getTypeMembers()) {
      final List<PsiElement> sourceElements = member.getMemberSource().getAllSourceElements();
      for (PsiElement element : sourceElements) {
        final VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
        if (virtualFile != null && libraries.contains(virtualFile)) {
          hasSourceFromLibrary = true;
          break outer;
        }
      }
    }

    if (!hasSourceFromLibrary) {
      return resultType;
    }

    JSTypeSource resultTypeSource = resultType.getSource();
    JSType candidate = JSTypeBaseImpl.replaceSourceRecursive(resultType, original -> {
      JSTypeBaseImpl el = (JSTypeBaseImpl)original;
      // Only named and generic types are replaced; types that already carry the record's source
      // are left alone.
      if (!(el instanceof JSNamedType) && !(el instanceof JSGenericTypeImpl)) return el;
      if (el.getSource() == resultTypeSource) return el;

      final VirtualFile virtualFile = PsiUtilCore.getVirtualFile(el.getSource().getSourceElement());
      if (virtualFile != null && libraries.contains(virtualFile)) return el.copyWithNewSource(resultTypeSource);
      return el;
    });

    // If the replacement does not produce a record type, the original record is kept.
    final JSRecordType type = candidate instanceof JSRecordType ? (JSRecordType)candidate : resultType;
    return type;
  }

  /**
   * Starts without a recursion guard; one is created only if a type alias is met.
   */
  public static JSRecordType buildResolvedType(final Collection<? extends PsiElement> elements, final JSType type) {
    return buildResolvedType(elements, type, null);
  }

  @NotNull
  public static JSRecordType buildResolvedType(@Nullable final JSType type) {
    final Collection<? extends PsiElement> elements = resolveElementsByType(type);
    JSRecordType type1 = buildResolvedType(elements, type);
    return type1;
  }

  @NotNull
  public static Collection<? extends PsiElement> resolveElementsByType(@Nullable final JSType type) {
    if (type == null) {
      List list = Collections.emptyList();
      return list;
    }
    PsiElement sourceElement = type.getSource().getSourceElement();

    if (sourceElement == null || !DialectDetector.isTypeScript(sourceElement)) {
      List list = Collections.emptyList();
      return list;
    }

    if (type instanceof JSFunctionTypeImpl) {
      if (sourceElement instanceof JSFunction) {
        List list = ContainerUtil.createMaybeSingletonList(sourceElement);
        return list;
      }
    }
    else if (type instanceof JSGenericTypeImpl) {
      if (((JSGenericTypeImpl)type).getType() instanceof JSFunctionTypeImpl) {
        final PsiElement originSourceElement = ((JSGenericTypeImpl)type).getType().getSource().getSourceElement();
        if (originSourceElement instanceof JSFunction) {
          List list = ContainerUtil.createMaybeSingletonList(originSourceElement);
          return list;
        }
      }
    }

    final Collection collection = JSImportHandlingUtil.resolveElementsByType(type, sourceElement);
    return collection;
  }

  /**
   * Adds members for one resolved element. Classes contribute public properties and all
   * non-property members, modules contribute only in a static context, and functions contribute
   * one call signature per overload plus one for the function itself.
   */
  private static void addTypeMembersFromClass(@NotNull JSType type, final boolean isStatic,
                                              @NotNull List<JSRecordType.TypeMember> members,
                                              @NotNull PsiElement resolvedElement,
                                              @Nullable JSRecursionGuard recursionGuard) {
    if (resolvedElement instanceof JSClass) {
      // Arrays are switched to their generic form so the generic branch below can apply the
      // element type as an argument.
      if (type instanceof JSArrayTypeImpl) {
        type = ((JSArrayTypeImpl)type).asGenericType();
      }
      JSRecordType classType = null;
      boolean hasOuters = false;
      // Outer generics are unwrapped, and the flag tells generic evaluation that outer arguments
      // were present.
      if (type instanceof JSTypeWithOuterGenerics) {
        type = ((JSTypeWithOuterGenerics)type).getType();
        hasOuters = true;
      }

      if (type instanceof JSGenericTypeImpl) {
        // generics evaluation
        classType = JSTypeCastUtil.buildWithAppliedGenericArguments((JSClass)resolvedElement, (JSGenericTypeImpl)type, hasOuters);
      }
      else if (resolvedElement instanceof TypeScriptTypeAlias) {
        // The guard is created lazily and handed down to the nested buildResolvedType. With "type
        // A = B; type B = A", resolving A reaches B and then A again, which is already being
        // processed and returns with no members.
        if (recursionGuard == null) {
          recursionGuard = new JSRecursionGuard();
        }

        if (recursionGuard.isAlreadyProcessingItem(resolvedElement)) {
          return;
        }

        // The alias is removed in finally, so another path that reaches the same alias later is
        // not wrongly treated as a cycle.
        recursionGuard.addProcessingItem(resolvedElement);
        try {
          final JSType declaration = ((TypeScriptTypeAlias)resolvedElement).getParsedTypeDeclaration();

          // A record declaration is used directly and a function type is viewed as a record. Any
          // other declaration is resolved again through its own elements.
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
        classType = buildTypeFromClass((JSClass)resolvedElement, isStatic);
      }

      // Non-public properties are dropped here so that only members visible from outside reach the
      // combined type.
      if (classType != null) {
        classType.getTypeMembers().stream().filter(TypeScriptTypeParser::isAccessible).forEach(m -> {
          members.add(m);
        });
      }
    }
    else if (resolvedElement instanceof TypeScriptModule && isStatic) {
      JSRecordType moduleType = buildTypeForModule((TypeScriptModule)resolvedElement);
      if (moduleType != null) members.addAll(moduleType.getTypeMembers());
    }
    else if (resolvedElement instanceof JSFunction) {
      if (resolvedElement instanceof TypeScriptFunction) {
        // Overload signatures come first, then the implementation's own signature, so a TypeScript
        // function with two overloads yields three call signatures.
        for (final JSFunctionItem fun : TypeScriptPsiUtil.getAllOverloadSignatures(((TypeScriptFunction)resolvedElement))) {
          members.add(createCallSignatureForFunction(fun));
        }
      }
      members.add(createCallSignatureForFunction((JSFunction)resolvedElement));
    }
  }

  /**
   * Any member that is not a property passes; a property passes only when its access type is
   * public.
   */
  private static boolean isAccessible(@NotNull JSRecordType.TypeMember m) {
    return !(m instanceof JSRecordType.PropertySignature) ||
           ((JSRecordType.PropertySignature)m).getAccessType() == JSAttributeList.AccessType.PUBLIC;
  }

  @NotNull
  private static JSRecordTypeImpl.CallSignatureImpl createCallSignatureForFunction(@NotNull final JSFunctionItem resolvedElement) {
    final JSRecordTypeImpl.CallSignatureImpl impl = new JSRecordTypeImpl.CallSignatureImpl(
      false,
      new JSFunctionTypeImpl(
        JSTypeSourceFactory.createTypeSource(resolvedElement, true),
        TypeScriptSignatureChooser.getTypeDecoratorsWithAppliedGenerics(resolvedElement.getParameterVariables(), null),
        resolvedElement.getReturnType()
      )
    );
    return impl;
  }

  @Nullable
  public static JSRecordType buildTypeForModule(@NotNull TypeScriptModule element) {
    if (!element.isInstantiated()) return null;

    JSSourceElement[] elements = JSResolveUtil.getSourceElements(element);
    ArrayList<JSRecordType.TypeMember> typeMembers = new ArrayList<>();

    for (JSSourceElement sourceElement : elements) {
      if (sourceElement instanceof JSVarStatement ||
          sourceElement instanceof JSElementBase && ((JSElementBase)sourceElement).getAccessType() == JSAttributeList.AccessType.PUBLIC) {
        if (sourceElement instanceof JSVarStatement) {
          for (JSVariable variable : ((JSVarStatement)sourceElement).getStubSafeVariables()) {
            if (variable.getAccessType() == JSAttributeList.AccessType.PUBLIC) {
              String name = variable.getName();
              if (name != null) typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, variable.getType(), false, variable));
            }
          }
        }
        else if (sourceElement instanceof JSFunction) {
          JSFunction function = (JSFunction)sourceElement;

          String name = function.getName();

          if (name != null)
            typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, buildFunctionType(function), false, function));
        }
        else if (sourceElement instanceof JSClass) {
          JSTypeSource source = JSTypeSourceFactory.createTypeSource(sourceElement, true);

          String name = sourceElement.getName();

          if (name != null) {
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
  public static JSTypeSubstitutor.JSTypeGenericId getTypeParameterId(@NotNull final TypeScriptGenericOrMappedTypeParameter parameter) {
    if (parameter instanceof TypeScriptInferType) {
      TypeParameterGenericId id = new TypeParameterGenericId(parameter, ((TypeScriptInferType)parameter).getVariableName());
      return id;
    }
    else {
      TypeParameterGenericId id = new TypeParameterGenericId(parameter, parameter.getName());
      return id;
    }
  }

  /**
   * Identity of a generic parameter. Two ids are equal when their names match and they share the
   * same owner element or equal non-null owner qualified names. hashCode uses the name alone,
   * which agrees with equals because equal ids always have equal names.
   */
  public static final class TypeParameterGenericId implements JSTypeSubstitutor.JSTypeGenericId {
    @NotNull
    private final PsiElement myOwner;
    @NotNull
    private final String myName;
    @Nullable
    private final String myOwnerQName;

    /**
     * The original element is used in place of a completion copy, so ids built during completion
     * equal the ids built from the real file. A parameter with no owner becomes its own owner.
     */
    TypeParameterGenericId(@NotNull final TypeScriptGenericOrMappedTypeParameter parameter, @Nullable String name) {
      myName = StringUtil.notNullize(name);
      TypeScriptGenericOrMappedTypeParameter originalCandidate = (TypeScriptGenericOrMappedTypeParameter)CompletionUtilCoreImpl.getOriginalElement(parameter);
      final TypeScriptGenericOrMappedTypeParameter original = originalCandidate == null ? parameter : originalCandidate;
      JSElement owner = original.getOwner();
      myOwner = owner == null ? original : owner;
      myOwnerQName = myOwner instanceof JSQualifiedNamedElement ? ((JSQualifiedNamedElement)myOwner).getQualifiedName() : null;
    }

    @Override
    public int hashCode() {
      return myName.hashCode();
    }

    @Override
    @NotNull
    public String getName() {
      String myName = this.myName;
      return myName;
    }

    @Override
    public boolean equals(final Object candidate) {
      if (!(candidate instanceof TypeParameterGenericId)) return false;
      if (!getName().equals(((TypeParameterGenericId)candidate).getName())) return false;
      if (myOwner.equals(((TypeParameterGenericId)candidate).myOwner)) return true;
      // This lets distinct owner elements that share a qualified name produce equal ids for the
      // same parameter name.
      return myOwnerQName != null && Objects.equals(myOwnerQName,
                                                    ((TypeParameterGenericId)candidate).myOwnerQName);
    }

    @Override
    public String toString() {
      // Formats as owner name followed by the parameter, for example "Foo@<T>". An owner that is
      // not a named element is shown by its class's simple name.
      final String name = myOwner instanceof PsiNamedElement ? ((PsiNamedElement)myOwner).getName() : myOwner.getClass().getSimpleName();
      return name + "@<" + getName() + ">";
    }
  }
}

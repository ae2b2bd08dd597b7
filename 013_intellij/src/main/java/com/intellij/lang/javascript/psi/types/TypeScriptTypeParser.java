/*
 * Converts TypeScript and some Flow type declarations into JSType objects, and builds record types
 * that list the members of classes, interfaces, type aliases, modules and functions.
 * buildTypeFromTypeScript branches on the kind of declaration and recurses into nested type
 * elements, passing results through an optional validation hook. buildTypeFromClass walks a class
 * hierarchy with a processor that appends members to one shared list, and for static views adds an
 * implicit construct signature and prototype property. The instance view that includes supertypes
 * is cached per class. buildResolvedType maps a JSType back to its declaring elements and merges
 * their members, using a recursion guard to stop alias cycles.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSMaybeTypeImpl;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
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
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptBooleanLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexedAccessType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNumberLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeOperator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil;
import com.intellij.lang.javascript.psi.resolve.JSRecursionGuard;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitPrototypeElement;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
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
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeParser {
  /**
   * Computes the instance record type, supertypes included, for a class when its cache entry is
   * missing or stale. The result depends on the type invalidation dependency, so it is recomputed
   * after that changes.
   */
  private static final ParameterizedCachedValueProvider<JSRecordType, JSClass> BUILD_CLASS_PROVIDER = new ParameterizedCachedValueProvider<JSRecordType, JSClass>() {
    @NotNull
    @Override
    public CachedValueProvider.Result<JSRecordType> compute(@NotNull final JSClass currentClass) {
      // doPreventingRecursion returns null when this class is already being computed on the
      // current thread. An empty record type is then used, so a class that reaches itself through
      // its hierarchy ends instead of looping.
      JSRecordType res = RecursionManager.doPreventingRecursion(currentClass, false, () -> buildTypeFromClass(currentClass, false, true));
      if (res == null) {
        res = new JSRecordTypeImpl(JSTypeSourceFactory.createTypeSource(currentClass, false), ContainerUtil.emptyList());
      }
      return CachedValueProvider.Result.create(res, JSTypeUtils.getTypeInvalidationDependency());
    }
  };

  /**
   * Key for the cached instance record type stored on each JSClass. Only the non-static
   * two-argument buildTypeFromClass reads it.
   */
  private static final Key<ParameterizedCachedValue<JSRecordType, JSClass>> BUILD_CLASS_CACHE_KEY = Key.create("ts.create.record.cl");

  /**
   * Optional check applied to results of buildTypeFromTypeScript; null turns it off. The field is
   * static and shared, so a function set here affects every caller in the process.
   */
  private static Function<JSType, Error> VALIDATE_TYPE_FUNCTION = null;

  /**
   * Replaces the check for all later calls; passing null disables validation.
   */
  public static void setValidateTypeFunction(Function<JSType, Error> func) {
    VALIDATE_TYPE_FUNCTION = func;
  }

  /**
   * Nested elements are mostly built through this method too, so the check sees sub-types as well
   * as the top type. Mapped-type and Flow maybe-type parts call the Impl directly and skip it.
   */
  @NotNull
  public static JSType buildTypeFromTypeScript(@NotNull final JSTypeDeclaration type) {
    JSType resultType = buildTypeFromTypeScriptImpl(type);
    // A non-null Error from the hook is thrown instead of returning the type, so callers get an
    // unchecked failure.
    if (VALIDATE_TYPE_FUNCTION != null) {
      final Error message = VALIDATE_TYPE_FUNCTION.fun(resultType);
      if (message != null) throw message;
    }
    return resultType;
  }

  /**
   * Handles each supported declaration kind in its own branch. Any unsupported kind, or a
   * supported kind with missing parts (no type name, number text that does not parse, a union that
   * is neither union nor intersection), reaches the final any type.
   */
  @NotNull
  private static JSType buildTypeFromTypeScriptImpl(@NotNull JSTypeDeclaration type) {
    // Parentheses are removed first, so `(A | B)` is handled as the union itself and the source
    // points at the inner type.
    if (type instanceof TypeScriptParenthesizedType) type = TypeScriptPsiUtil.unparenthesizeType(type);

    // Most branches share this source. The `this` branch builds its own source from the enclosing
    // class instead.
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(type, true);
    if (type instanceof TypeScriptObjectType) {
      List<JSRecordType.TypeMember> typeMembers = new ArrayList<>();
      // Object type literals carry no generic arguments, so members are built with the empty
      // substitutor.
      addObjectTypeProperties(typeMembers, (TypeScriptObjectType)type, JSTypeSubstitutor.EMPTY);
      return new JSSimpleRecordTypeImpl(source, typeMembers);
    }
    else if (type instanceof TypeScriptFunctionType) {
      final JSType jsType = buildFunctionType((TypeScriptFunctionType)type);

      // A constructor type such as `new (x: string) => Foo` becomes a record with one call
      // signature whose new flag is true. This happens only when the built type is a
      // JSFunctionTypeImpl; otherwise, for example a generic wrapper, the function type is
      // returned unchanged.
      if (((TypeScriptFunctionType)type).isConstructor() && jsType instanceof JSFunctionTypeImpl) {
        final List<JSRecordType.TypeMember> typeMembers = new SmartList<>(new JSRecordTypeImpl.CallSignatureImpl(true, (JSFunctionTypeImpl)jsType));
        return new JSRecordTypeImpl(source, typeMembers);
      }
      
      return jsType;
    }

    if (type instanceof TypeScriptArrayType) {
      final TypeScriptType arrayBaseType = ((TypeScriptArrayType)type).getType();
      // An array with no element type, such as one whose element failed to parse, becomes an array
      // of any.
      final JSType baseType = arrayBaseType != null ? buildTypeFromTypeScript(arrayBaseType) : JSAnyType.get(type, false);
      return new JSArrayTypeImpl(baseType, source);
    }

    if (type instanceof TypeScriptSingleType) {
      final String typeName = ((TypeScriptSingleType)type).getQualifiedTypeName();
      if (typeName != null) {

        // Nearest declaration that may own type parameters. It is used to decide whether the name
        // refers to a type parameter instead of a named type.
        TypeScriptTypeParameterListOwner parameterListOwner =
          (TypeScriptTypeParameterListOwner)PsiTreeUtil.getContextOfType(type, TypeScriptTypeParameterListOwner.class);
        // Non-null when the reference itself sits inside a type parameter list, as in `<T extends
        // Foo<T>>`. Constraints are then not built, so building the constraint of T does not build
        // Foo<T> and reach T's constraint again.
        TypeScriptTypeParameterList partOfList = (TypeScriptTypeParameterList)PsiTreeUtil.getContextOfType(type, TypeScriptTypeParameterList.class);

        JSType baseType = null;
        // Enclosing type-parameter-list owners are visited outward until one declares a parameter
        // with this name. The innermost such declaration sets baseType.
        while (parameterListOwner != null && baseType == null) {
          final TypeScriptTypeParameterList typeParameterList = parameterListOwner.getTypeParameterList();
          if (typeParameterList != null) {
            final TypeScriptTypeParameter[] parameters = typeParameterList.getTypeParameters();
            // Every parameter in the list is checked, so if two share a name, the later one sets
            // baseType.
            for (TypeScriptTypeParameter parameter : parameters) {
              if (StringUtil.equals(typeName, parameter.getName())) {
                final TypeScriptType constraint = parameter.getTypeConstraint();
                JSType constraintType = null;
                if (constraint != null && partOfList == null) {
                  constraintType = buildTypeFromTypeScript(constraint);
                }
                baseType = new JSGenericParameterImpl(typeName, source, constraintType);
              }
            }
          }

          // Move to the next enclosing owner. The loop stops at the first owner that declared a
          // match, which gives inner declarations priority over outer ones.
          parameterListOwner = (TypeScriptTypeParameterListOwner)PsiTreeUtil.getContextOfType(parameterListOwner, TypeScriptTypeParameterListOwner.class);
        }
        // No type parameter matched, so the text, possibly qualified such as `A.B`, becomes a
        // named type in instance context.
        if (baseType == null) baseType = JSNamedType.createType(typeName, source, JSTypeContext.INSTANCE, false, false);

        final TypeScriptTypeArgumentList typeArguments = ((TypeScriptSingleType)type).getTypeArguments();
        if (typeArguments != null) {
          // For `Foo<A, B>`, each argument is built through MAP_DECLARATION_TO_TYPE, which uses
          // the validating entry point. The base may be a generic parameter when the name matched
          // one.
          return new JSGenericTypeImpl(source, baseType, ContainerUtil.map(typeArguments.getTypeArguments(), MAP_DECLARATION_TO_TYPE));
        } else {
          return baseType;
        }
      }
    }
    else if (type instanceof TypeScriptStringLiteralType) {
      final String literal = ((TypeScriptStringLiteralType)type).getInnerText();
      if (literal != null) {
        // A tagged literal key type is tried first. A plain string literal type is made only when
        // tryCreate returns null.
        final JSLiteralKeyType literalKeyType = JSTaggedLiteralKeyTypeImpl.tryCreate(type, (TypeScriptStringLiteralType)type, literal);
        if (literalKeyType != null) return literalKeyType;

        return new JSStringLiteralTypeImpl(literal, true, source);
      }
    }
    else if (type instanceof TypeScriptNumberLiteralType) {
      final String literal = ((TypeScriptNumberLiteralType)type).getInnerText();
      if (literal != null) {
        // The text is parsed into a Double, and the original text is kept beside it. If it does
        // not parse, the branch falls through to any.
        final Double parsedLiteral = JSNumberParser.tryParseNumericValue(literal, true);
        if (parsedLiteral != null) {
          return new JSNumberLiteralTypeImpl(parsedLiteral, true, source, literal);
        }
      }
    }
    else if (type instanceof TypeScriptBooleanLiteralType) {
      return new JSBooleanLiteralTypeImpl(((TypeScriptBooleanLiteralType)type).getValue(), true, source);
    }
    else if (type instanceof TypeScriptTypeofType) {
      final TypeScriptTypeofType typeofType = (TypeScriptTypeofType)type;
      // For `typeof x`, the reference is kept by name when the owner is not inside a function or
      // block. Otherwise, or when there is no reference text, the type is built from the
      // referenced expression.
      String text = typeofType.getReferenceText();
      if (text != null) {
        final PsiElement owner = typeofType.getOwner();
        if (canUseTypeOf(owner)) {
          return new TypeScriptTypeOfJSTypeImpl(text, source);
        }
      }

      final JSExpression expression = typeofType.getExpression();
      if (expression != null) {
        return new JSTypeofTypeImpl(expression, source);
      }
    }
    else if (type instanceof TypeScriptUnionOrIntersectionType) {
      // Members are built in declaration order. Unions are then sorted with
      // GENERIC_PARAMETER_LAST, so the composite's order follows that comparator and not the
      // source order.
      List<JSType> types = ContainerUtil.newArrayList();
      final TypeScriptUnionOrIntersectionType unionOrIntersectionType = (TypeScriptUnionOrIntersectionType)type;
      for (TypeScriptType scriptType : unionOrIntersectionType.getTypes()) {
        types.add(buildTypeFromTypeScript(scriptType));
      }
      if (unionOrIntersectionType.isUnionType()) {
        ContainerUtil.sort(types, JSCompositeTypeImpl.GENERIC_PARAMETER_LAST);
        return new JSCompositeTypeImpl(source, types);
      } else if (unionOrIntersectionType.isIntersectionType()) {
        // Intersections are built through the JSIntersectionTypeImpl factory and not a direct
        // constructor.
        return JSIntersectionTypeImpl.getIntersectionType(types, source);
      }
    }
    else if (type instanceof TypeScriptTypeOperator) {
      // The operand is built first. If it is missing, the result is any.
      final TypeScriptType operatorType = ((TypeScriptTypeOperator)type).getOperatorType();
      final JSType nestedType = operatorType == null ? null : buildTypeFromTypeScript(operatorType);
      if (nestedType != null) return new TypeScriptTypeOperatorJSTypeImpl(nestedType, source);
    }
    else if (type instanceof TypeScriptIndexedAccessType) {
      // For `T[K]`, both the object part and the index part must be present. If either is missing,
      // the result is any.
      final TypeScriptIndexedAccessType indexedAccessType = (TypeScriptIndexedAccessType)type;
      final TypeScriptType ownerTypeElement = indexedAccessType.getOwnerTypeElement();
      final JSType ownerType = ownerTypeElement == null ? null : buildTypeFromTypeScript(ownerTypeElement);
      final TypeScriptType parameterTypeElement = indexedAccessType.getParameterTypeElement();
      final JSType parameterType = parameterTypeElement == null ? null : buildTypeFromTypeScript(parameterTypeElement);
      if (ownerType != null && parameterType != null) {
        return new TypeScriptIndexedAccessJSTypeImpl(ownerType, parameterType, source);
      }
    }
    else if (type instanceof TypeScriptMappedType) {
      // For a mapped type such as `{ readonly [P in K]?: V }`, the parameter name, the type it
      // ranges over, the value type and both modifier flags go into one
      // TypeScriptMappedJSTypeImpl.
      final TypeScriptMappedType mappedType = (TypeScriptMappedType)type;
      final TypeScriptType resultTypeElement = mappedType.getResultTypeElement();
      final TypeScriptMappedTypeParameter parameter = mappedType.getTypeParameter();

      if (resultTypeElement != null && parameter != null) {
        final TypeScriptType parameterTypeElement = parameter.getTypeElement();
        final String name = parameter.getName();
        if (name != null && parameterTypeElement != null) {
          boolean optional = mappedType.isOptional();
          boolean readonly = mappedType.isReadonly();
          return new TypeScriptMappedJSTypeImpl(source,
                                                readonly,
                                                optional,
                                                name,
                                                buildTypeFromTypeScriptImpl(parameterTypeElement),
                                                buildTypeFromTypeScriptImpl(resultTypeElement));
        }
      }
    }
    else if (type instanceof TypeScriptTypePredicate) {
      final TypeScriptTypePredicate typePredicate = (TypeScriptTypePredicate)type;
      // The guard type, parameter name and parameter index come straight from the predicate
      // declaration and are not rebuilt here.
      return new TypeScriptTypePredicateTypeImpl(typePredicate.getGuardType(),
                                                 source,
                                                 typePredicate.getParameterName(),
                                                 typePredicate.getParameterIndex());
    }
    else if (type instanceof TypeScriptThisType) {
      // The `this` type is tied to the enclosing class, found through stubs or PSI, and its source
      // is that class rather than the `this` node. Outside any class the result is any.
      final JSClass parentClass = PsiTreeUtil.getStubOrPsiParentOfType(type, JSClass.class);
      if (parentClass != null) {
        final String name = parentClass.getQualifiedName();
        // A class without a qualified name gets a null parent type, and the generic this type is
        // still created.
        final JSType parentType = name == null ? null : JSNamedType.createType(name, source, JSContext.INSTANCE);
        return new TypeScriptGenericThisTypeImpl(JSTypeSourceFactory.createTypeSource(parentClass, true), parentType);
      }
    }
    else if (type instanceof TypeScriptTupleType) {
      // Tuple elements are built in order, one JSType per element.
      List<JSType> types = ContainerUtil.newArrayList();
      for (TypeScriptType scriptType : ((TypeScriptTupleType)type).getElements()) {
        types.add(buildTypeFromTypeScript(scriptType));
      }
      return new JSTupleTypeImpl(source, types, true);
    }
    else if (type instanceof FlowJSMaybeTypeImpl) {
      // A Flow maybe type `?T` becomes the inner type decorated as NULLABLE. Without an inner type
      // it becomes any.
      final JSTypeDeclaration innerType = ((FlowJSMaybeTypeImpl)type).getType();
      if (innerType != null) {
        final JSType innerJSType = buildTypeFromTypeScriptImpl(innerType);
        return new JSDecoratedTypeImpl(source, innerJSType, Collections.singleton(JSDecoratedTypeImpl.TypeDecoration.NULLABLE));
      }
    }
    else if (type instanceof FlowJSBooleanLiteralTypeImpl) {
      // Flow boolean and number literal types become plain boolean and number types; the literal
      // value is not kept.
      return new JSBooleanType(true, source, JSTypeContext.INSTANCE);
    }
    else if (type instanceof FlowJSNumberLiteralTypeImpl) {
      return new JSNumberType(true, source, JSTypeContext.INSTANCE);
    }

    // Fallback for any kind or missing part not handled above.
    return JSAnyType.get(type, false);
  }

  /**
   * True only when the owner is outside every function and block statement. For a parameter, its
   * declaring function is checked instead, so a parameter of a top-level function qualifies even
   * though it is inside that function.
   */
  private static boolean canUseTypeOf(@Nullable PsiElement owner) {
    if (owner instanceof JSParameter) return canUseTypeOf(((JSParameter)owner).getDeclaringFunction());

    return PsiTreeUtil.getParentOfType(owner, JSFunction.class, JSBlockStatement.class) == null;
  }

  /**
   * Shared mapper for type arguments. It goes through the validating entry point.
   */
  public static final Function<JSTypeDeclaration, JSType> MAP_DECLARATION_TO_TYPE =
    TypeScriptTypeParser::buildTypeFromTypeScript;

  /**
   * Non-TypeScript functions, and TypeScript functions with no type parameters, return the bare
   * function type. Otherwise the function type is wrapped in a generic type whose parameters come
   * from TypeScriptGenericTypesEvaluator, and it keeps the inner type's source.
   */
  @NotNull
  public static JSType buildFunctionType(@NotNull final JSFunction function) {
    final TypeScriptJSFunctionTypeImpl jsType = buildFunctionTypeWithoutTypeArguments(function);

    if (!(function instanceof TypeScriptFunction)) return jsType;

    final TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(function);
    if (parameters.length == 0) {
      return jsType;
    }
    List<JSType> generics = TypeScriptGenericTypesEvaluator.buildGenericParameters(parameters);

    return new JSGenericTypeImpl(jsType.getSource(), jsType, generics);
  }

  /**
   * Uses the function's declared return type. The other overload lets callers supply a return
   * type.
   */
  @NotNull
  public static TypeScriptJSFunctionTypeImpl buildFunctionTypeWithoutTypeArguments(@NotNull JSFunctionItem type) {
    return buildFunctionTypeWithoutTypeArguments(type, type.getReturnType());
  }

  /**
   * The decorators list and the names array run in parallel: index i in both refers to the i-th
   * parameter. With no parameters, the shared empty array is used. returnType may be null.
   */
  static TypeScriptJSFunctionTypeImpl buildFunctionTypeWithoutTypeArguments(
    @NotNull JSFunctionItem type,
    @Nullable JSType returnType
  ) {
    final List<JSParameterTypeDecorator> decorators = new SmartList<>();
    final JSParameterItem[] parameters = type.getParameters();
    String[] parameterNames = ArrayUtil.EMPTY_STRING_ARRAY;
    if (parameters.length > 0) parameterNames = new String[parameters.length];

    int index = 0;
    for (JSParameterItem p : parameters) {
      decorators.add(p.getTypeDecorator());
      parameterNames[index++] = p.getName();
    }
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(type, true);
    return new TypeScriptJSFunctionTypeImpl(source, decorators, parameterNames, returnType);
  }

  /**
   * A null object type, such as an interface with no body, adds nothing. Members for which
   * buildTypeMember returns null are skipped, and the substitutor is passed through so inherited
   * generic members see their actual arguments.
   */
  private static void addObjectTypeProperties(
    @NotNull List<JSRecordType.TypeMember> typeMembers,
    @Nullable final TypeScriptObjectType type,
    @Nullable final JSTypeSubstitutor typeSubstitutor
  ) {
    if (type == null) return;

    for (final TypeScriptTypeMember member : type.getTypeMembers()) {
      final JSRecordType.TypeMember typeMember = TypeScriptTypeMemberParser.buildTypeMember(member, typeSubstitutor);
      if (typeMember != null) {
        typeMembers.add(typeMember);
      }
    }
  }

  /**
   * Static views are built fresh on every call. The instance view, with supertypes, comes from the
   * per-class cache, so repeated calls return the same object until types are invalidated.
   */
  @NotNull
  public static JSRecordType buildTypeFromClass(@NotNull final JSClass clazz, final boolean isStatic) {
    if (isStatic) {
      return buildTypeFromClass(clazz, true, true);
    }

    return CachedValuesManager.getManager(clazz.getProject()).getParameterizedCachedValue(clazz,
                                                                                          BUILD_CLASS_CACHE_KEY,
                                                                                          BUILD_CLASS_PROVIDER,
                                                                                          false,
                                                                                          clazz);
  }

  /**
   * Includes both abstract members and interface members.
   */
  public static JSRecordType buildTypeFromClass(@NotNull final JSClass clazz, final boolean isStatic, final boolean includeSupers) {
    return buildTypeFromClass(clazz, isStatic, includeSupers, true, true);
  }


  @NotNull
  public static JSRecordType buildTypeFromClass(@NotNull final JSClass clazz,
                                                final boolean isStatic,
                                                final boolean includeSupers,
                                                final boolean includeAbstractMembers,
                                                final boolean includeInterfaceMembers) {
    // A type alias with a parsed declaration returns that declaration's record form, and the
    // static and include flags are ignored. An alias without one goes on to the hierarchy walk.
    if (clazz instanceof TypeScriptTypeAlias) {
      JSType declaration = ((TypeScriptTypeAlias)clazz).getParsedTypeDeclaration();
      if (declaration != null) {
        JSRecordType declarationRecordType = declaration.asRecordType();
        return declarationRecordType;
      }
    }
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(clazz, true);

    final ArrayList<JSRecordType.TypeMember> typeMembers = new ArrayList<>();

    // The processor is called for clazz and, when supertypes are included, for each type in its
    // hierarchy. It gets a substitutor that maps type parameters to that type's arguments, and
    // appends members to typeMembers in the order the walk visits types.
    TypeScriptUtil.JSClassHierarchyProcessor processor = new TypeScriptUtil.JSClassHierarchyProcessor() {
      // Per-walk flag so that Function members are added at most once, even when several paths in
      // the hierarchy reach the library Function declaration.
      private boolean isFunctionProcessed = false;

      @Override
      public boolean process(@NotNull final JSClass<?> currentClass,
                             @NotNull final JSTypeSubstitutor typeSubstitutor,
                             final boolean fromImplements) {
        // When a supertype is the library Function declaration, its own members are replaced by
        // getFunctionTypeMembers for the class being built. If clazz itself is Function, it is
        // built normally.
        if (currentClass != clazz && isFunctionClass(currentClass)) {
          if (isFunctionProcessed) return true;

          final JSRecordType recordFunction = TypeScriptUtil.getFunctionTypeMembers(clazz);
          if (recordFunction != null) {
            typeMembers.addAll(recordFunction.getTypeMembers());
          }
          isFunctionProcessed = true;
          return true;
        }

        if (currentClass instanceof TypeScriptTypeAlias) {
          // A type alias supertype contributes its record type with the current substitutor
          // applied, so `B<string>` gives members with string in place of the parameter.
          final JSRecordType recordType = TypeScriptUtil.getTypeAliasRecordTypeForSubstitutor((TypeScriptTypeAlias)currentClass, typeSubstitutor);
          if (recordType != null) {
            typeMembers.addAll(recordType.getTypeMembers());
          }
        }
        else if (currentClass instanceof TypeScriptInterface) {
          final TypeScriptObjectType body = ((TypeScriptInterface)currentClass).getBody();
          addObjectTypeProperties(typeMembers, body, typeSubstitutor);
        }
        else {
          // Class members are built relative to clazz, the class being built, and to the isStatic
          // flag, so each member builder can keep or drop members for the static or instance view.
          // Abstract members are dropped when includeAbstractMembers is false.
          for (JSElement element : currentClass.getMembers()) {
            if (element instanceof JSAttributeListOwner && !includeAbstractMembers) {
              JSAttributeListOwner attributeOwner = (JSAttributeListOwner)element;
              JSAttributeList list = attributeOwner.getAttributeList();
              if (list != null && list.hasModifier(JSAttributeList.ModifierType.ABSTRACT)) continue;
            }

            final JSRecordType.TypeMember typeMember =
              TypeScriptTypeMemberParser.buildTypeMemberFromClassMember(clazz, element, isStatic, source, typeSubstitutor);
            if (typeMember != null) typeMembers.add(typeMember);
          }
        }
        // Returning true lets the hierarchy walk continue.
        return true;
      }
    };

    if (includeSupers) {
      JSClassUtils.processClassesInHierarchy(clazz, includeInterfaceMembers, processor);
    }
    else {
      // Without supertypes, only clazz is processed, with the empty substitutor.
      processor.process(clazz, JSTypeSubstitutor.EMPTY, false);
    }

    // Static views of types that are not compile-time types also get a construct signature and a
    // prototype property when the collected members lack them. For example, `class A {}` gains
    // `new () => A`.
    if (!(clazz instanceof TypeScriptCompileTimeType) && isStatic) {
      boolean hasConstructor = false;
      boolean hasPrototype = false;
      for (JSRecordType.TypeMember member : typeMembers) {
        if (member instanceof JSRecordType.CallSignature) {
          if (((JSRecordType.CallSignature)member).hasNew()) {
            hasConstructor = true;
          }
        }
        if (member instanceof JSRecordType.PropertySignature) {
          if ("prototype".equals(((JSRecordType.PropertySignature)member).getMemberName())) {
            hasPrototype = true;
          }
        }
      }

      if (!hasConstructor) {
        // No member was a call signature with the new flag, so a construct signature with no
        // parameters is added that returns the class instance type.
        JSType returnType = createConstructorReturnType(clazz, source);

        JSFunctionTypeImpl functionType = new JSFunctionTypeImpl(source, ContainerUtil.emptyList(), returnType);
        typeMembers.add(new JSRecordTypeImpl.CallSignatureImpl(true, functionType));
      }

      if (!hasPrototype) {
        // The implicit prototype property is added under its own name and type, with its optional
        // flag false.
        JSImplicitPrototypeElement property = JSClassUtils.getImplicitPrototypeProperty(clazz);
        typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(property.getName(), property.getJSType(), false, property));
      }
    }

    // A class without a name gets a JSSimpleRecordTypeImpl; a named class gets a JSRecordTypeImpl.
    return clazz.getName() == null ? new JSSimpleRecordTypeImpl(source, typeMembers) : new JSRecordTypeImpl(source, typeMembers);
  }

  /**
   * A class with a qualified name returns a named instance type. An unnamed class that is an
   * expression returns its own instance record type, built structurally. Any other unnamed class
   * returns any.
   */
  static JSType createConstructorReturnType(@NotNull JSClass clazz, @NotNull  JSTypeSource source) {
    String name = clazz.getQualifiedName();
    if (StringUtil.isEmpty(name)) {
      if (clazz instanceof JSExpression) {
        return buildTypeFromClass(clazz, false);
      }
      return JSAnyType.get(source.getSourceElement(), false);
    }
    else {
      return JSNamedType.createType(name, source, JSContext.INSTANCE);
    }
  }

  /**
   * True only for a class named Function declared in a file whose name the TypeScript library
   * provider recognises as a library file. A user-defined Function class does not match.
   */
  private static boolean isFunctionClass(final JSClass<?> currentClass) {
    final String fileName = currentClass.getContainingFile().getName();
    return
      "Function".equals(currentClass.getName()) &&
      TypeScriptLibraryProvider.getService(currentClass.getProject()).isLibraryFileName(fileName);
  }

  /**
   * A getter gives its return type. A setter gives the type of its single parameter, and null when
   * it does not have exactly one. Other functions give their function type without type
   * parameters. Declarations that own a type give that type, and anything else gives null.
   */
  @Nullable
  public static JSType buildTypeFromClassMember(final PsiElement element) {
    if (element instanceof JSFunction) {
      if (((JSFunction)element).isGetProperty()) {
        return ((JSFunction)element).getReturnType();
      }
      else if (((JSFunction)element).isSetProperty()) {
        final JSParameterItem[] parameters = ((JSFunction)element).getParameters();
        if (parameters.length == 1) {
          return parameters[0].getType();
        }
        return null;
      }
      else {
        return buildFunctionTypeWithoutTypeArguments((JSFunction)element);
      }
    }
    else if (element instanceof JSTypeDeclarationOwner) {
      return ((JSTypeDeclarationOwner)element).getType();
    }

    return null;
  }

  /**
   * The static view is used when the type is a named type in static context, meaning the name
   * refers to the value, such as a class constructor. Members from all elements are appended in
   * order and duplicates are kept.
   */
  private static JSRecordType buildResolvedType(@NotNull final Collection<? extends PsiElement> elements,
                                                @NotNull final JSType type,
                                                @Nullable JSRecursionGuard recursionGuard) {
    boolean isStatic = type instanceof JSNamedType && ((JSNamedType)type).isStaticOrInstance() == JSContext.STATIC;
    List<JSRecordType.TypeMember> members = new ArrayList<>();
    for (PsiElement element : elements) {
      addTypeMembersFromClass(type, isStatic, members, element, recursionGuard);
    }
    JSRecordTypeImpl resultType = new JSRecordTypeImpl(type.getSource(), members);
    return overrideSourceForLibrarySymbols(elements, resultType);
  }

  @NotNull
  private static JSRecordType overrideSourceForLibrarySymbols(@NotNull Collection<? extends PsiElement> elements,
                                                              @NotNull JSRecordTypeImpl resultType) {
    // With no elements there is no project to ask for libraries, so the type is returned as built.
    if (elements.isEmpty()) {
      return resultType;
    }
    // Only the first element is used, and only to reach the project.
    PsiElement context = elements.iterator().next();
    Set<VirtualFile> libraries = TypeScriptLibraryProvider.getAllLibraries(context.getProject());
    boolean hasSourceFromLibrary = false;
    for (PsiElement element : elements) {
      PsiFile file = element.getContainingFile();
      if (file != null && libraries.contains(file.getVirtualFile())) {
        hasSourceFromLibrary = true;
      }
    }
    if (!hasSourceFromLibrary) {
      return resultType;
    }
    // Named types whose source is in a TypeScript library file are copied with the source of the
    // result type. Other parts are left unchanged. If the transformed type is not a record type,
    // the untransformed result is returned.
    JSType candidate = resultType.transformTypeHierarchy(el -> {
      if (!(el instanceof JSNamedType)) {
        return el;
      }
      PsiElement element = el.getSource().getSourceElement();
      PsiFile file = element == null ? null : element.getContainingFile();
      if (file != null && libraries.contains(file.getVirtualFile())) {
        return ((JSNamedType)el).copyWithNewSource(resultType.getSource());
      }
      return el;
    });
    JSRecordType type = candidate instanceof JSRecordType ? (JSRecordType)candidate : resultType;
    return type;
  }

  public static JSRecordType buildResolvedType(final Collection<? extends PsiElement> elements, final JSType type) {
    return buildResolvedType(elements, type, null);
  }

  @NotNull
  public static JSRecordType buildResolvedType(@Nullable final JSType type) {
    // A null type resolves to the record form of any, with no source element.
    if (type == null) return JSAnyType.get((PsiElement)null, false).asRecordType();
    final Collection<? extends PsiElement> elements = resolveElementsByType(type);
    return buildResolvedType(elements, type);
  }

  @NotNull
  public static Collection<? extends PsiElement> resolveElementsByType(@Nullable JSType type) {
    if (type == null) return Collections.emptyList();

    final PsiElement sourceElement = type.getSource().getSourceElement();
    if (sourceElement == null || !DialectDetector.isTypeScript(sourceElement)) return Collections.emptyList();

    if (type instanceof JSFunctionTypeImpl && sourceElement instanceof JSFunction) {
      return ContainerUtil.createMaybeSingletonList(sourceElement);
    }
    if (type instanceof JSGenericTypeImpl && ((JSGenericTypeImpl)type).getType() instanceof JSFunctionTypeImpl) {
      final PsiElement originSourceElement = ((JSGenericTypeImpl)type).getType().getSource().getSourceElement();
      if (originSourceElement instanceof JSFunction) {
        return ContainerUtil.createMaybeSingletonList(originSourceElement);
      }
    }
    return JSImportHandlingUtil.resolveElementsByType(type, sourceElement);
  }

  /**
   * Adds members according to the kind of resolved element. For classes, array types are first
   * turned into their generic form so the element type is applied to the array declaration's type
   * parameters. Generic types then apply their arguments, aliases are expanded under the guard,
   * and plain classes use buildTypeFromClass.
   */
  private static void addTypeMembersFromClass(
    @NotNull final JSType type,
    boolean isStatic,
    final @NotNull List<JSRecordType.TypeMember> members,
    @NotNull final PsiElement resolvedElement,
    @Nullable JSRecursionGuard recursionGuard) {
    if (resolvedElement instanceof JSClass) {
      JSType typeWithoutArrays = type;
      if (typeWithoutArrays instanceof JSArrayTypeImpl) {
        typeWithoutArrays = ((JSArrayTypeImpl)typeWithoutArrays).asGenericType();
      }
      JSRecordType classType = null;
      if (typeWithoutArrays instanceof JSGenericTypeImpl) {
        classType = JSTypeCastUtil.buildWithAppliedGenericArguments((JSClass)resolvedElement, (JSGenericTypeImpl)typeWithoutArrays);
      } else if (resolvedElement instanceof TypeScriptTypeAlias) {
        // The guard is created on first need and passed down, so one resolution shares it across
        // nested aliases. An alias already being expanded contributes nothing, which makes `type A
        // = B; type B = A` stop instead of looping.
        if (recursionGuard == null) {
          recursionGuard = new JSRecursionGuard();
        }
        if (recursionGuard.isAlreadyProcessingItem(resolvedElement)) {
          return;
        }
        recursionGuard.addProcessingItem(resolvedElement);
        try {
          JSType declaration = ((TypeScriptTypeAlias)resolvedElement).getParsedTypeDeclaration();
          // A declaration that is already a record type is used directly, and a function type is
          // turned into its record form. Any other declaration, such as a named type, is resolved
          // again with the same guard.
          if (declaration instanceof JSRecordType) {
            classType = (JSRecordType)declaration;
          } else if (declaration instanceof JSFunctionTypeImpl) {
            classType = declaration.asRecordType();
          } else if (declaration != null) {
            classType = buildResolvedType(resolveElementsByType(declaration), declaration, recursionGuard);
          }
        } finally {
          // Removing the alias in finally lets a sibling branch expand the same alias again, while
          // nested paths still see it as in progress.
          recursionGuard.removeProcessingItem(resolvedElement);
        }
      }
      else {
        classType = buildTypeFromClass((JSClass)resolvedElement, isStatic);
      }
      if (classType != null) members.addAll(classType.getTypeMembers());
    }
    else if (resolvedElement instanceof TypeScriptModule && isStatic) {
      JSRecordType moduleType = buildTypeForModule((TypeScriptModule)resolvedElement);
      if (moduleType != null) members.addAll(moduleType.getTypeMembers());
    }
    else if (resolvedElement instanceof JSFunction) {
      // For TypeScript functions, each overload signature becomes its own call signature, and the
      // declaration itself is added after them.
      if (resolvedElement instanceof TypeScriptFunction) {
        for (JSFunctionItem item : TypeScriptPsiUtil.getAllOverloadSignatures((TypeScriptFunction)resolvedElement)) {
          members.add(createCallSignatureForFunction(item));
        }
      }
      members.add(createCallSignatureForFunction((JSFunction)resolvedElement));
    }
  }

  /**
   * The new flag is false, so this signature describes a call and not a construct call. The source
   * is the function item itself.
   */
  @NotNull
  private static JSRecordTypeImpl.CallSignatureImpl createCallSignatureForFunction(final @NotNull JSFunctionItem resolvedElement) {
    return new JSRecordTypeImpl.CallSignatureImpl(
      false,
      new JSFunctionTypeImpl(
        JSTypeSourceFactory.createTypeSource(resolvedElement, true),
        TypeScriptSignatureChooser.getTypeDecoratorsWithAppliedGenerics(resolvedElement.getParameterVariables(), null),
        resolvedElement.getReturnType()));
  }

  /**
   * Returns null for a module that is not instantiated. Otherwise it collects the module's public
   * variables, public functions and public classes as properties; functions get their full
   * function type and classes get a static named type.
   */
  @Nullable
  public static JSRecordType buildTypeForModule(@NotNull TypeScriptModule element) {
    if (!element.isInstantiated()) {
      return null;
    }

    JSSourceElement[] elements = JSResolveUtil.getSourceElements(element);
    final List<JSRecordType.TypeMember> typeMembers = new ArrayList<>();

    for (JSSourceElement sourceElement : elements) {
      // A var statement passes here whatever its own access type, and each variable is then
      // checked for public access separately. Public elements that are not functions or classes
      // pass this check but add no member.
      if (sourceElement instanceof JSVarStatement || sourceElement instanceof JSElementBase && ((JSElementBase)sourceElement).getAccessType() == JSAttributeList.AccessType.PUBLIC) {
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
          final JSTypeSource source = JSTypeSourceFactory.createTypeSource(sourceElement, true);
          String name = sourceElement.getName();
          if (name != null) {
            // A class is exposed in static context, so `M.C` refers to the class's constructor
            // side and not to an instance.
            final JSType type = JSNamedType.createType(name, source, JSContext.STATIC);
            typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, type, false, sourceElement));
          }
        }
      }
    }

    // The source is the module element, so the record type points back at the module declaration.
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(element, true);
    return new JSRecordTypeImpl(source, typeMembers);
  }
}

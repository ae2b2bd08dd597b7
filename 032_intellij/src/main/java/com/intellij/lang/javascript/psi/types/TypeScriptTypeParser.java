/*
 * Converts TypeScript type syntax and declarations into JSType objects. buildTypeFromTypeScript
 * dispatches on the kind of declaration and recurses into nested types such as array elements,
 * type arguments and union members. Object types, class hierarchies and instantiated modules
 * become JSRecordTypeImpl member lists. The instance side of a class record is cached per class
 * under BUILD_CLASS_CACHE_KEY. buildResolvedType goes the other way: it resolves a type's name
 * back to its declaring elements and merges their members. Every result of buildTypeFromTypeScript
 * passes through the CHECK_TYPE_FUNCTION hook when that hook is set.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates {@link JSType} instances for different
 * <ol>
 * <li>{@link JSTypeDeclaration}</li>
 * <li>{@link JSClass}</li>
 * <li>{@link PsiElement} </li>
 * </ol>
 */
public class TypeScriptTypeParser {

  /**
   * Computes the instance-side record of a class, supertypes and abstract members included. The
   * result is dropped whenever the dependency from JSTypeUtils.getTypeInvalidationDependency
   * changes.
   */
  public static final ParameterizedCachedValueProvider<JSRecordType, JSClass> BUILD_CLASS_PROVIDER =
    new ParameterizedCachedValueProvider<JSRecordType, JSClass>() {
      @Override
      @Nullable
      public CachedValueProvider.Result<JSRecordType> compute(JSClass currentClass) {
        return CachedValueProvider.Result
          .create(TypeScriptTypeParser.buildTypeFromClass(currentClass, false, true), JSTypeUtils.getTypeInvalidationDependency());
      }
    };
  /**
   * Key under which the cached instance record is stored on each class, with the class itself as
   * the provider parameter.
   */
  public static final Key<ParameterizedCachedValue<JSRecordType, JSClass>>
    BUILD_CLASS_CACHE_KEY = Key.create("typescript.create.record.for.class");

  /**
   * Optional, mutable check hook, null unless assigned. When set, it receives every type built by
   * buildTypeFromTypeScript, and any non-null AssertionError it returns is thrown to the caller.
   */
  public static Function<JSType, AssertionError> CHECK_TYPE_FUNCTION = null;

  /**
   * Adapter so that ContainerUtil.map can convert type-argument declarations, and each result
   * still goes through the check hook.
   */
  public static final Function<JSTypeDeclaration, JSType> MAP_DECLARATION_TO_TYPE = new Function<JSTypeDeclaration, JSType>() {
    @Override
    public JSType fun(JSTypeDeclaration declaration) {
      return buildTypeFromTypeScript(declaration);
    }
  };

  /**
   * Builds the type through buildTypeFromTypeScriptImpl, then lets CHECK_TYPE_FUNCTION veto it.
   * Nested types are built through this method too, so the hook sees every level, not just the
   * outermost one.
   */
  @NotNull
  public static JSType buildTypeFromTypeScript(@NotNull JSTypeDeclaration type) {
    @NotNull JSType resultType = buildTypeFromTypeScriptImpl(type);

    if (CHECK_TYPE_FUNCTION != null) {
      AssertionError message = CHECK_TYPE_FUNCTION.fun(resultType);
      if (message != null) {
        throw message;
      }
    }

    return resultType;
  }

  @NotNull
  private static JSType buildTypeFromTypeScriptImpl(@NotNull JSTypeDeclaration type) {
    JSTypeSource source = JSTypeSourceFactory.createTypeSource(type, true);

    // An object literal type becomes a record of its members, built without substitution. Members
    // for which buildTypeMember returns null, such as nameless properties, are dropped.
    if (type instanceof TypeScriptObjectType) {
      List<JSRecordType.TypeMember> typeMembers = new ArrayList<JSRecordType.TypeMember>();
      addObjectTypeProperties(typeMembers, (TypeScriptObjectType)type, source, JSTypeSubstitutor.EMPTY);
      return new JSRecordTypeImpl(source, typeMembers);
    }

    if (type instanceof TypeScriptFunctionType) {
      TypeScriptJSFunctionTypeImpl jsType = buildTypeScriptFunctionTypeImpl((TypeScriptFunctionType)type);

      // A constructor type like `new (x: X) => T` is wrapped in a record holding one call
      // signature with the new flag set. It then looks like the static side of a class. A plain
      // function type is returned unwrapped.
      if (((TypeScriptFunctionType)type).isConstructor()) {
        List<JSRecordType.TypeMember> typeMembers = new SmartList<JSRecordType.TypeMember>(
          new JSRecordTypeImpl.CallSignatureImpl(true, jsType));
        return new JSRecordTypeImpl(source, typeMembers);
      }
      return jsType;
    }

    if (type instanceof TypeScriptArrayType) {
      TypeScriptType arrayBaseType = ((TypeScriptArrayType)type).getType();
      // An element type missing from incomplete source falls back to any, so the array type is
      // still built.
      return new JSArrayTypeImpl(
        arrayBaseType != null ? buildTypeFromTypeScript(arrayBaseType) : JSAnyType.get(type, false),
        source);
    }

    // A named reference. When getQualifiedTypeName gives null, no branch returns, and the result
    // is the any type at the end.
    if (type instanceof TypeScriptSingleType) {
      String typeName = ((TypeScriptSingleType)type).getQualifiedTypeName();

      if (typeName != null) {
        TypeScriptTypeParameterListOwner parameterListOwner =
          PsiTreeUtil.getParentOfType(type, TypeScriptTypeParameterListOwner.class);
        // Non-null when the reference sits inside a type parameter list itself, for example inside
        // a constraint.
        TypeScriptTypeParameterList partOfList = PsiTreeUtil.getParentOfType(type, TypeScriptTypeParameterList.class);
        JSType baseType = null;

        // Walks enclosing owners of a type parameter list outward until a match, so parameters of
        // outer generic declarations are found too.
        while (parameterListOwner != null && baseType == null) {
          TypeScriptTypeParameterList typeParameterList = parameterListOwner.getTypeParameterList();
          if (typeParameterList != null) {
            TypeScriptTypeParameter[] parameters = typeParameterList.getTypeParameters();

            // The loop does not stop at the first match. If one list declares the same name twice,
            // the later parameter replaces the earlier one.
            for (TypeScriptTypeParameter parameter : parameters) {
              if (StringUtil.equals(typeName, parameter.getName())) {
                TypeScriptType constraint = parameter.getTypeConstraint();
                JSType constraintType = null;
                // Constraints are skipped for references inside a parameter list. For `T extends
                // Foo<T>`, building T's constraint reaches the inner T. That T lies in the list,
                // so its constraint is not built again, and this stops endless recursion.
                if (constraint != null && partOfList == null) {
                  constraintType = buildTypeFromTypeScript(constraint);
                }
                baseType = new JSGenericParameterImpl(typeName, source, constraintType);
              }
            }
          }

          // Moves one owner outward. The loop ends at the first owner that declares the name, so
          // an inner type parameter hides an outer one with the same name.
          parameterListOwner = PsiTreeUtil.getParentOfType(parameterListOwner, TypeScriptTypeParameterListOwner.class);
        }

        if (baseType == null) {
          // Not a type parameter, so it is treated as a named type in instance context.
          baseType = JSNamedType.createType(typeName, source, JSContext.INSTANCE);
        }

        TypeScriptTypeArgumentList typeArguments = ((TypeScriptSingleType)type).getTypeArguments();
        // For `Map<string, T>`, the base is the named type Map, and each argument is built
        // recursively into a generic type.
        if (typeArguments != null) {
          return new JSGenericTypeImpl(source, baseType, ContainerUtil.map(typeArguments.getTypeArguments(), MAP_DECLARATION_TO_TYPE));
        }

        return baseType;
      }
    }
    else if (type instanceof TypeScriptStringLiteralType) {
      // A string literal type. If the inner text is null, the any fallback at the end is used.
      String literal = ((TypeScriptStringLiteralType)type).getInnerText();

      if (literal != null)
        return new JSStringLiteralTypeImpl(literal, true, source);
    }
    else if (type instanceof TypeScriptTypeofType) {
      // The `typeof` expression is stored as is rather than evaluated here. Without an expression,
      // the result falls through to any.
      JSExpression expression = ((TypeScriptTypeofType)type).getExpression();
      if (expression != null) {
        return new JSTypeofTypeImpl(expression, source);
      }
    }
    else if (type instanceof TypeScriptUnionOrIntersectionType) {
      List<JSType> types = ContainerUtil.newArrayList();
      TypeScriptUnionOrIntersectionType unionOrIntersectionType = (TypeScriptUnionOrIntersectionType)type;
      // Each member of the union or intersection is built separately, in source order.
      for (TypeScriptType scriptType : unionOrIntersectionType.getTypes()) {
        types.add(buildTypeFromTypeScript(scriptType));
      }

      if (unionOrIntersectionType.isUnionType()) {
        // Unions are sorted with GENERIC_PARAMETER_LAST before building the composite. A node that
        // is neither a union nor an intersection falls through to any.
        ContainerUtil.sort(types, JSCompositeTypeImpl.GENERIC_PARAMETER_LAST);
        return new JSCompositeTypeImpl(source, types);
      }
      else if (unionOrIntersectionType.isIntersectionType()) {
        return JSIntersectionTypeImpl.getIntersectionType(types, source);
      }
    }
    else if (type instanceof TypeScriptTypePredicate) {
      TypeScriptTypePredicate typePredicate = (TypeScriptTypePredicate)type;
      JSType guardType = typePredicate.getGuardType();
      // A type predicate like `x is T`. The guard type comes from the PSI already built, and both
      // the parameter name and its index are kept.
      return new TypeScriptTypePredicateTypeImpl(guardType, source, typePredicate.getParameterName(), typePredicate.getParameterIndex());
    }
    else if (type instanceof TypeScriptThisType) {
      // `this` refers to the nearest enclosing class, found through stubs or PSI. Outside a class
      // it becomes any. A class without a qualified name gives a null parent type.
      JSClass parentClass = PsiTreeUtil.getStubOrPsiParentOfType(type, JSClass.class);
      if (parentClass != null) {
        String name = parentClass.getQualifiedName();
        JSType parentType = name == null ? null : JSNamedType.createType(name, source, JSContext.INSTANCE);
        return new TypeScriptGenericThisTypeImpl(JSTypeSourceFactory.createTypeSource(parentClass, true), parentType);
      }
    }

    // Shared fallback for unhandled kinds and for the incomplete cases above.
    return JSAnyType.get(type, false);
  }

  /**
   * Uses the function's own declared return type.
   */
  @NotNull
  public static TypeScriptJSFunctionTypeImpl buildTypeScriptFunctionTypeImpl(@NotNull JSFunction type) {
    return buildTypeScriptFunctionTypeImpl(type, type.getReturnType());
  }

  /**
   * Returns null only if the constructor does; otherwise it builds the function type from the
   * parameters.
   */
  private static TypeScriptJSFunctionTypeImpl buildTypeScriptFunctionTypeImpl(@NotNull JSFunction type, @Nullable JSType returnType) {
    // Decorators and names are filled in the same loop, so index i in both lists describes the
    // same parameter. With no parameters, the shared empty array is used.
    List<JSParameterTypeDecorator> decorators = new SmartList<JSParameterTypeDecorator>();
    JSParameterItem[] parameters = type.getParameters();
    String[] parameterNames = ArrayUtil.EMPTY_STRING_ARRAY;
    if (parameters.length > 0) {
      parameterNames = new String[parameters.length];
    }
    int index = 0;

    for (JSParameterItem p : parameters) {
      decorators.add(p.getTypeDecorator());
      parameterNames[index++] = p.getName();
    }

    return new TypeScriptJSFunctionTypeImpl(JSTypeSourceFactory.createTypeSource(type, true), decorators, parameterNames, returnType);
  }

  /**
   * Appends the converted members of an object type in declaration order. A null body, such as an
   * interface without one, adds nothing.
   */
  private static void addObjectTypeProperties(List<JSRecordType.TypeMember> typeMembers,
                                              @Nullable TypeScriptObjectType type,
                                              JSTypeSource source,
                                              JSTypeSubstitutor typeSubstitutor) {
    if (type == null) return;

    TypeScriptTypeMember[] members = type.getTypeMembers();

    for (TypeScriptTypeMember member : members) {
      JSRecordType.TypeMember typeMember = buildTypeMember(member, source, typeSubstitutor);

      if (typeMember != null) {
        typeMembers.add(typeMember);
      }
    }
  }

  /**
   * Same as the three-argument form, with no generic substitution.
   */
  public static JSRecordType.TypeMember buildTypeMember(@NotNull TypeScriptTypeMember member, JSTypeSource source) {
    return buildTypeMember(member, source, JSTypeSubstitutor.EMPTY);
  }

  /**
   * Converts one member into a record member, with the substitutor applied to the types built for
   * it. Returns null for an unnamed property or method, and for member kinds not handled below.
   */
  @Nullable
  public static JSRecordType.TypeMember buildTypeMember(@NotNull TypeScriptTypeMember member,
                                                        JSTypeSource source,
                                                        @Nullable JSTypeSubstitutor typeSubstitutor) {
    Object result = null;

    // `a?: T` becomes an optional property signature. When the type annotation is missing, the
    // property type is null rather than any.
    if (member instanceof TypeScriptPropertySignature) {
      JSTypeDeclaration propertyType = ((TypeScriptPropertySignature)member).getTypeDeclaration();
      String name = member.getName();

      // Computed names are used as a fallback, without their brackets.
      if (name == null) {
        name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets(((TypeScriptPropertySignature)member));
      }

      if (name != null) {
        JSType type = propertyType != null ? buildTypeFromTypeScript(propertyType) : null;
        result = new JSRecordTypeImpl.PropertySignatureImpl(name, JSTypeUtils.applyGenericArguments(type, typeSubstitutor),
                                                            ((TypeScriptPropertySignature)member).isOptional(),
                                                            member);
      }
    }
    else if (member instanceof TypeScriptFunctionSignature) {
      TypeScriptFunctionSignature functionSignature = (TypeScriptFunctionSignature)member;
      String name = functionSignature.getName();

      if (name == null) {
        name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets(functionSignature);
      }

      if (name != null) {
        // A method signature becomes a property whose type is the method's function type, built by
        // buildTypeFromClassMember.
        JSType type = JSTypeUtils.applyGenericArguments(buildTypeFromClassMember(functionSignature, source), typeSubstitutor);
        result = new JSRecordTypeImpl.PropertySignatureImpl(name, type, functionSignature.isOptional(), member);
      }
    }
    else if (member instanceof TypeScriptCallSignature) {
      TypeScriptCallSignature callSignature = (TypeScriptCallSignature)member;
      // Call signatures like `(x): T` or `new (x): T`. The substituted result is cast back to
      // JSFunctionTypeImpl for CallSignatureImpl.
      JSFunctionTypeImpl functionType =
        (JSFunctionTypeImpl)JSTypeUtils.applyGenericArguments(buildTypeScriptFunctionTypeImpl(callSignature), typeSubstitutor);
      result = new JSRecordTypeImpl.CallSignatureImpl(callSignature.isConstructor(), functionType);
    }
    else if (member instanceof TypeScriptIndexSignature) {
      // An index signature like `[key: K]: V`. Either the key type or the value type may be null
      // when absent from the source.
      TypeScriptType typePsi = ((TypeScriptIndexSignature)member).getType();
      JSType signatureType = typePsi != null ? buildTypeFromTypeScript(typePsi) : null;
      typePsi = ((TypeScriptIndexSignature)member).getParameterType();
      JSType parameterType = typePsi != null ? buildTypeFromTypeScript(typePsi) : null;
      result = new JSRecordTypeImpl.IndexSignatureImpl(JSTypeUtils.applyGenericArguments(parameterType, typeSubstitutor),
                                                       JSTypeUtils.applyGenericArguments(signatureType, typeSubstitutor),
                                                       member);
    }

    // result is typed as Object because the branches build different implementation classes. It
    // stays null when no branch matched.
    return (JSRecordType.TypeMember)result;
  }

  /**
   * The instance side is read from the per-class cache. The static side is rebuilt on each call,
   * with supertypes included.
   */
  @NotNull
  public static JSRecordType buildTypeFromClass(@NotNull JSClass clazz, boolean isStatic) {
    if (!isStatic) {
      JSRecordType cachedType = CachedValuesManager.getManager(clazz.getProject())
        .getParameterizedCachedValue(clazz, BUILD_CLASS_CACHE_KEY, BUILD_CLASS_PROVIDER, false, clazz);

      return cachedType;
    }

    return buildTypeFromClass(clazz, true, true);
  }

  /**
   * Includes abstract members.
   */
  public static JSRecordType buildTypeFromClass(@NotNull JSClass clazz, boolean isStatic, boolean includeSupers) {
    return buildTypeFromClass(clazz, isStatic, includeSupers, true);
  }

  /**
   * Builds a class or interface record by gathering members from the class and, if asked, its
   * supertypes. For a TypeScript class's static side, it also ensures a construct signature
   * exists.
   */
  @NotNull
  public static JSRecordType buildTypeFromClass(@NotNull final JSClass clazz,
                                                final boolean isStatic,
                                                final boolean includeSupers,
                                                final boolean includeAbstractMembers) {
    // A type alias with a parsed declaration is returned as that declaration's record form.
    // Without one, it is processed like any other class below.
    if (clazz instanceof TypeScriptTypeAlias) {
      JSType declaration = ((TypeScriptTypeAlias)clazz).getParsedTypeDeclaration();
      if (declaration != null) {
        return declaration.asRecordType();
      }
    }

    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(clazz, true);
    final List<JSRecordType.TypeMember> typeMembers = new ArrayList<JSRecordType.TypeMember>();
    TypeScriptUtil.JSClassHierarchyProcessor processor = new TypeScriptUtil.JSClassHierarchyProcessor() {
      // Local to this call, so each build may add the Function members once.
      private boolean isFunctionProcessed = false;

      @Override
      public boolean process(JSClass<?> currentClass, JSTypeSubstitutor typeSubstitutor, boolean fromImplements) {
        // A `Function` class from the library declaration files in the hierarchy is replaced by
        // the function-type members of clazz. If several paths reach it, the later visits add
        // nothing.
        if (currentClass != clazz && isFunctionClass(currentClass)) {
          if (isFunctionProcessed) {
            // We should process Function class only once (if it is in hierarchy).
            return true;
          }
          typeMembers.addAll(QualifiedItemProcessor.getFunctionTypeMembers(clazz));
          isFunctionProcessed = true;
          return true;
        }

        if (currentClass instanceof TypeScriptInterface) {
          // Interfaces contribute their body's members with the substitutor for this level of the
          // hierarchy. Classes are walked member by member below.
          TypeScriptObjectType body = ((TypeScriptInterface)currentClass).getBody();
          addObjectTypeProperties(typeMembers, body, source, typeSubstitutor);
        }
        else {
          for (JSElement element : currentClass.getMembers()) {
            // Abstract methods are skipped only when includeAbstractMembers is false.
            if (element instanceof JSFunction && !includeAbstractMembers) {
              JSFunction function = (JSFunction)element;
              JSAttributeList list = function.getAttributeList();

              if (list != null && list.hasModifier(JSAttributeList.ModifierType.ABSTRACT)) {
                // we are not interested in abstract methods
                continue;
              }
            }

            // The owner passed is clazz, not currentClass. So constructors inherited from a
            // superclass get clazz's type as their return type. For `class B extends A`, A's
            // constructor on B's static side returns B.
            JSRecordType.TypeMember typeMember = buildTypeMemberFromClassMember(clazz, isStatic, source, element, typeSubstitutor);
            if (typeMember != null) {
              typeMembers.add(typeMember);
            }
          }
        }
        return true;
      }
    };

    // Without supertypes, only clazz itself is processed, with no substitution.
    if (includeSupers) {
      TypeScriptUtil.processClassesInHierarchy(clazz, includeAbstractMembers, processor);
    }
    else {
      processor.process(clazz, JSTypeSubstitutor.EMPTY, false);
    }

    // The static side of a TypeScript class needs something to construct. The loop stops at the
    // first `new` call signature gathered from the hierarchy. If there is none, a parameterless
    // one returning the instance type is added.
    if (clazz instanceof TypeScriptClass && isStatic) {
      List<JSRecordType.TypeMember> constructorTypes = ContainerUtil.newArrayList();

      for (JSRecordType.TypeMember member : typeMembers) {
        if (member instanceof JSRecordType.CallSignature && ((JSRecordType.CallSignature)member).hasNew()) {
          constructorTypes.add(member);
          break;
        }
      }

      if (constructorTypes.isEmpty()) {
        JSType returnType = createConstructorReturnType(clazz, source);
        JSFunctionTypeImpl functionType = new JSFunctionTypeImpl(source, ContainerUtil.<JSParameterTypeDecorator>emptyList(), returnType);
        typeMembers.add(new JSRecordTypeImpl.CallSignatureImpl(true, functionType));
      }
    }

    return new JSRecordTypeImpl(source, typeMembers);
  }

  /**
   * Named classes yield a named instance type. An unnamed class expression yields its own instance
   * record, from the cache. Anything else yields any, with the source element.
   */
  private static JSType createConstructorReturnType(@NotNull JSClass clazz, JSTypeSource source) {
    String name = clazz.getQualifiedName();

    if (StringUtil.isEmpty(name)) {
      if (clazz instanceof JSExpression) {
        return buildTypeFromClass(clazz, false);
      }

      return JSAnyType.get(source.getSourceElement(), false);
    }

    return JSNamedType.createType(name, source, JSContext.INSTANCE);
  }

  /**
   * True only for a class named `Function` declared in one of the library declaration files listed
   * by JavaScriptIndex.
   */
  private static boolean isFunctionClass(JSClass<?> currentClass) {
    String fileName = currentClass.getContainingFile().getName();
    return "Function".equals(currentClass.getName()) &&
           (JavaScriptIndex.LIBS_D_TS.contains(fileName) || JavaScriptIndex.CORE_LIBS_D_TS.contains(fileName));
  }

  /**
   * Filters one class member for the requested side, then converts it. Constructors appear only on
   * the static side, as construct signatures. Other members must match the requested side through
   * their static modifier.
   */
  @Nullable
  public static JSRecordType.TypeMember buildTypeMemberFromClassMember(final JSClass ownerClass,
                                                                       boolean isStatic,
                                                                       JSTypeSource source,
                                                                       JSElement element, @Nullable JSTypeSubstitutor typeSubstitutor) {

    if (element instanceof JSFunction && ((JSFunction)element).isConstructor()) {
      if (isStatic) {
        TypeScriptJSFunctionTypeImpl functionType = buildTypeScriptFunctionTypeImpl((JSFunction)element,
                                                                                    createConstructorReturnType(ownerClass, source));
        TypeScriptJSFunctionTypeImpl type = ((TypeScriptJSFunctionTypeImpl)JSTypeUtils.applyGenericArguments(functionType, typeSubstitutor));
        return new JSRecordTypeImpl.CallSignatureImpl(true, type);
      }
      return null;
    }

    if (element instanceof JSAttributeListOwner) {
      JSAttributeList attributeList = ((JSAttributeListOwner)element).getAttributeList();
      // A member counts as static only with an attribute list that has the static modifier. When
      // isStatic is false, a static member gives true != false and is skipped. Elements that are
      // not attribute-list owners pass unchecked.
      if ((attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) != isStatic) {
        return null;
      }
    }
    // TypeScript type members such as property and method signatures take the shared conversion
    // path.
    if (element instanceof TypeScriptTypeMember) {
      return buildTypeMember((TypeScriptTypeMember)element, source, typeSubstitutor);
    }

    String name = element.getName();
    if (name == null && element instanceof JSComputedPropertyNameOwner) {
      name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets(((JSComputedPropertyNameOwner)element));
    }
    // A member with neither a plain nor a computed name cannot become a property.
    if (name == null) {
      return null;
    }

    JSType type = JSTypeUtils.applyGenericArguments(buildTypeFromClassMember(element, source), typeSubstitutor);
    // Class members are never marked optional here.
    return new JSRecordTypeImpl.PropertySignatureImpl(name, type, false, element);
  }

  /**
   * Type of a member as seen through a property. A getter yields its return type. A setter yields
   * its single parameter's type, or null if it does not have exactly one parameter. Other
   * functions yield their function type, and variables and property signatures their declared
   * type.
   */
  @Nullable
  public static JSType buildTypeFromClassMember(PsiElement element, JSTypeSource source) {
    if (element instanceof JSFunction) {
      if (((JSFunction)element).isGetProperty()) {
        return ((JSFunction)element).getReturnType();
      }
      else if (((JSFunction)element).isSetProperty()) {
        JSParameterItem[] parameters = ((JSFunction)element).getParameters();
        if (parameters.length == 1) {
          return parameters[0].getType();
        }
      }
      else {
        return buildTypeScriptFunctionTypeImpl((JSFunction)element);
      }
    }
    else if (element instanceof JSVariable) {
      return ((JSVariable)element).getType();
    }
    else if (element instanceof TypeScriptPropertySignature) {
      return ((TypeScriptPropertySignature)element).getType();
    }
    return null;
  }

  public static JSRecordType buildResolvedType(Collection<? extends PsiElement> elements,
                                               JSType type,
                                               @Nullable JSEvaluateContext evaluateContext) {
    // The static side is chosen only for a named type in STATIC context. For example, a class name
    // used as a value lists static members and the constructor.
    boolean isStatic = type instanceof JSNamedType && ((JSNamedType)type).isStaticOrInstance() == JSContext.STATIC;
    List<JSRecordType.TypeMember> members = new ArrayList<JSRecordType.TypeMember>();
    // Members from all resolved elements are concatenated without merging, so declarations that
    // are merged or appear in several places all contribute.
    for (PsiElement element : elements) {
      addTypeMembersFromClass(type, isStatic, members, element, evaluateContext);
    }
    return new JSRecordTypeImpl(type.getSource(), members);
  }

  public static JSRecordType buildResolvedType(Collection<? extends PsiElement> elements, JSType type) {
    return buildResolvedType(elements, type, null);
  }

  /**
   * Resolves the type's declarations first, then builds the record from them with no evaluation
   * context.
   */
  @NotNull
  public static JSRecordType buildResolvedType(JSType type) {
    Collection<? extends PsiElement> elements = resolveElementsByType(type);
    return buildResolvedType(elements, type);
  }

  /**
   * Finds the declarations behind a type, relative to the place where the type came from. The
   * result is empty for a null type, a type with no source element, or a type with no qualified
   * name. One exception applies: a record type built from a class expression resolves to that
   * expression itself.
   */
  @NotNull
  public static Collection<? extends PsiElement> resolveElementsByType(@Nullable JSType type) {
    if (type == null) {
      return Collections.emptyList();
    }

    final PsiElement sourceElement = type.getSource().getSourceElement();
    if (sourceElement == null) {
      return Collections.emptyList();
    }

    String qName = JSTypeUtils.getQualifiedNameMatchingType(type, false);
    if (qName == null) {
      if (type instanceof JSRecordType && sourceElement instanceof JSClassExpression) {
        return ContainerUtil.createMaybeSingletonList(sourceElement);
      }
      return Collections.emptyList();
    }

    // Name lookup goes through the TypeScript import handler, so imported and aliased names
    // resolve from the source element's scope.
    JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveTypeName(qName, sourceElement);
    return result.getElements();
  }

  /**
   * Adds the members one resolved declaration contributes for the type. Class-like declarations
   * give class records, with type arguments applied or aliases expanded. Modules contribute only
   * on the static side.
   */
  private static void addTypeMembersFromClass(JSType type,
                                              boolean isStatic,
                                              List<JSRecordType.TypeMember> members,
                                              PsiElement element,
                                              @Nullable JSEvaluateContext evaluateContext) {
    if (element instanceof JSClass) {
      // An array type is turned into its generic form so that the Array class's type parameter is
      // bound to the element type.
      if (type instanceof JSArrayTypeImpl) {
        type = ((JSArrayTypeImpl)type).asGenericType();
      }

      JSRecordType classType = null;

      if (type instanceof JSGenericTypeImpl) {
        classType = JSTypeCastUtil.buildWithAppliedGenericArguments((JSClass)element, (JSGenericTypeImpl)type);
      }
      else if (element instanceof TypeScriptTypeAlias) {
        // The context is created on demand and passed into the nested buildResolvedType, so one
        // recursion guard covers the whole chain of aliases.
        if (evaluateContext == null) {
          evaluateContext = new JSEvaluateContext(element.getContainingFile());
        }
        // Guards against cyclic aliases. For `type A = B; type B = A`, resolving A reaches B, then
        // A again. A is still being processed, so the second visit adds nothing instead of
        // recursing forever.
        if (evaluateContext.isAlreadyProcessingItem(element)) {
          return;
        }

        evaluateContext.addProcessingItem(element);
        try {
          JSType declaration = ((TypeScriptTypeAlias)element).getParsedTypeDeclaration();
          if (declaration instanceof JSRecordType) {
            classType = (JSRecordType)declaration;
          }
          else if (declaration instanceof JSFunctionTypeImpl) {
            // A function-type alias is turned into a record with a call signature, using
            // JSTypeUtils.buildRecordType.
            classType = JSTypeUtils.buildRecordType((JSFunctionTypeImpl)declaration);
          }
          else if (declaration != null) {
            // Any other aliased type, such as a named reference, is resolved again. The same
            // context is passed on so the cycle guard still applies.
            classType = buildResolvedType(resolveElementsByType(declaration), declaration, evaluateContext);
          }
        }
        finally {
          // Removed in finally, so a later, separate use of the same alias is not blocked, even if
          // building threw.
          evaluateContext.removeProcessingItem(element);
        }
      }
      else {
        // A plain class uses buildTypeFromClass, which is cached on the instance side.
        classType = TypeScriptTypeParser.buildTypeFromClass((JSClass)element, isStatic);
      }

      if (classType != null) {
        members.addAll(classType.getTypeMembers());
      }
    }
    else if (element instanceof TypeScriptModule) {
      // A module reference adds members only in static context, where the module is used as a
      // value.
      if (isStatic) {
        JSRecordType moduleType = buildTypeForModule((TypeScriptModule)element);

        if (moduleType != null) {
          members.addAll(moduleType.getTypeMembers());
        }
      }
    }
  }

  /**
   * Returns null for modules that are not instantiated. Otherwise it gives a record of the
   * module's public values: variables from var statements, functions, and classes.
   */
  @Nullable
  public static JSRecordType buildTypeForModule(@NotNull TypeScriptModule element) {
    if (element.isInstantiated()) {
      JSSourceElement[] elements = JSResolveUtil.getSourceElements(element);
      List<JSRecordType.TypeMember> typeMembers = new ArrayList<JSRecordType.TypeMember>();

      for (JSSourceElement sourceElement : elements) {

        // Var statements are admitted whatever their own access type, because each declared
        // variable is checked for public access on its own below.
        if ((sourceElement instanceof JSVarStatement) ||
            (sourceElement instanceof JSElementBase &&
             ((JSElementBase)sourceElement).getAccessType() == JSAttributeList.AccessType.PUBLIC)
            ) {

          if (sourceElement instanceof JSVarStatement) {
            for (JSVariable variable : ((JSVarStatement)sourceElement).getVariables()) {
              if (variable.getAccessType() != JSAttributeList.AccessType.PUBLIC) {
                continue;
              }

              String name = variable.getName();
              if (name != null) {
                typeMembers.add(
                  new JSRecordTypeImpl.PropertySignatureImpl(name, variable.getType(), false, variable));
              }
            }
          }
          else if (sourceElement instanceof JSFunction) {
            JSFunction function = (JSFunction)sourceElement;
            String name = function.getName();
            if (name != null) {
              typeMembers.add(
                new JSRecordTypeImpl.PropertySignatureImpl(name, buildTypeScriptFunctionTypeImpl(function), false, function));
            }
          }
          else if (sourceElement instanceof JSClass) {
            JSTypeSource source = JSTypeSourceFactory.createTypeSource(sourceElement, true);
            String name = sourceElement.getName();
            if (name != null) {
              // A class inside the module is exposed as a static-context named type, because the
              // module member is the class value, which has constructors and static members.
              JSType type = JSNamedType.createType(name, source, JSContext.STATIC);
              typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, type, false, sourceElement));
            }
          }
        }
      }

      JSTypeSource source = JSTypeSourceFactory.createTypeSource(element, true);
      return new JSRecordTypeImpl(source, typeMembers);
    }
    return null;
  }
}

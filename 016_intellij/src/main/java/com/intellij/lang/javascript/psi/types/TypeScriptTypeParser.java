/*
 * Converts TypeScript PSI (type annotations, classes, interfaces, type aliases and namespaces)
 * into JSType objects, most often record types made of property, call and index signatures.
 * buildTypeFromTypeScript dispatches on the kind of declaration and recurses into nested
 * declarations. buildTypeMember and buildTypeMemberFromClassMember turn single members into
 * signatures, passing each member type through a function that substitutes generic arguments.
 * buildTypeFromClass merges the members of a class and the classes it is given, and caches the
 * instance-side result per class. buildResolvedType goes the other way: it resolves a type's name
 * to declarations and collects their members, and it uses an evaluate context to stop alias
 * cycles.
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
import com.intellij.lang.javascript.psi.JSParameter;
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
import com.intellij.util.Functions;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeParser {
  /**
   * Computes the instance-side (non-static) record type of a class from the collection returned by
   * TypeScriptUtil.getNonStrictParents(clazz, true). The result is tied to the type invalidation
   * dependency, so the cached value is recomputed once that dependency changes. Only
   * buildTypeFromClass uses it, and only when isStatic is false.
   */
  public static final ParameterizedCachedValueProvider<JSRecordTypeImpl, JSClass>
    BUILD_CLASS_PROVIDER = new ParameterizedCachedValueProvider<JSRecordTypeImpl, JSClass>() {
    @Nullable
    @Override
    public CachedValueProvider.Result<JSRecordTypeImpl> compute(JSClass jsQualifiedNamedElement) {
      return CachedValueProvider.Result.create(
        TypeScriptTypeParser.buildTypeFromClass(jsQualifiedNamedElement, false, TypeScriptUtil.getNonStrictParents(jsQualifiedNamedElement, true)), JSTypeUtils.getTypeInvalidationDependency());
    }
  };
  /**
   * Key under which each class stores its parameterized cached instance record type.
   */
  public static final Key<ParameterizedCachedValue<JSRecordTypeImpl,JSClass>> BUILD_CLASS_CACHE_KEY = Key.create("");

  /**
   * Optional static hook shared by every caller. When it is non-null, buildTypeFromTypeScript
   * passes each built type to it and throws any non-null AssertionError it returns.
   */
  public static Function<JSType, AssertionError> CHECK_TYPE_FUNCTION;

  @NotNull
  public static JSType buildTypeFromTypeScript(@NotNull JSTypeDeclaration type) {
    // Nested declarations are built through the public method, so the check also runs on every
    // sub-type, not only on the outermost one.
    JSType jsType = buildTypeFromTypeScriptImpl(type);
    if (CHECK_TYPE_FUNCTION != null) {
      final AssertionError result = CHECK_TYPE_FUNCTION.fun(jsType);
      if (result != null) throw result;
    }
    return jsType;
  }

  @NotNull
  private static JSType buildTypeFromTypeScriptImpl(@NotNull JSTypeDeclaration type) {
    // This source belongs to the outer declaration. Nested declarations built recursively create
    // their own sources.
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(type, true);
    if (type instanceof TypeScriptObjectType) {
      final ArrayList<JSRecordType.TypeMember> members = new ArrayList<JSRecordType.TypeMember>();
      final TypeScriptObjectType genericType = (TypeScriptObjectType)type;
      // The identity function is passed because an inline object type has no inherited generics to
      // substitute.
      addObjectTypeProperties(members, genericType, source, Functions.<JSType>id());
      return new JSRecordTypeImpl(source, members);
    }
    else if (type instanceof TypeScriptFunctionType) {
      TypeScriptJSFunctionTypeImpl jsType = buildTypeScriptFunctionTypeImpl((TypeScriptFunctionType)type);
      // A constructor type such as `new (x: number) => Foo` becomes a record with one call
      // signature flagged as new. A plain function type is returned as the function type itself.
      if (((TypeScriptFunctionType)type).isConstructor()) {
        List<JSRecordType.TypeMember> members = new SmartList<JSRecordType.TypeMember>(new JSRecordTypeImpl.CallSignature(true, jsType));
        return new JSRecordTypeImpl(source, members);
      }
      else {
        return jsType;
      }
    }
    else if (type instanceof TypeScriptArrayType) {
      final TypeScriptType arrayBaseType = ((TypeScriptArrayType)type).getType();
      // An array declaration with no element type still gives an array, with any as its element
      // type.
      final JSType baseType = arrayBaseType != null ? buildTypeFromTypeScript(arrayBaseType) : JSAnyType.get(type, false);
      return new JSArrayTypeImpl(baseType, source);
    }
    else if (type instanceof TypeScriptSingleType) {
      final String typeName = ((TypeScriptSingleType)type).getQualifiedTypeName();
      if (typeName != null) {
        TypeScriptTypeParameterListOwner parameterListOwner =
          PsiTreeUtil.getParentOfType(type, TypeScriptTypeParameterListOwner.class);
        // This is non-null when the reference sits inside a type parameter list, for example in
        // the constraint of `U extends T`. In that case a matching parameter is created without
        // building its constraint type.
        TypeScriptTypeParameterList partOfList = PsiTreeUtil.getParentOfType(type, TypeScriptTypeParameterList.class);
        JSType baseType = null;

        // look for a type parameter with this name in the nearest enclosing owner that declares it
        while (parameterListOwner != null && baseType == null) {
          TypeScriptTypeParameterList typeParameterList = parameterListOwner.getTypeParameterList();
          if (typeParameterList != null) {
            TypeScriptTypeParameter[] parameters = typeParameterList.getTypeParameters();
            for (TypeScriptTypeParameter parameter : parameters) {
              if (StringUtil.equals(typeName, parameter.getName())) {
                TypeScriptType constraint = parameter.getTypeConstraint();
                JSType constraintType = null;
                if (constraint != null && partOfList == null) {
                  constraintType = buildTypeFromTypeScript(constraint);
                }
                baseType = new JSGenericParameterImpl(typeName, source, constraintType);
              }
            }
          }
          parameterListOwner = PsiTreeUtil.getParentOfType(parameterListOwner, TypeScriptTypeParameterListOwner.class);
        }

        if (baseType == null) {
          // The name matches no type parameter in scope, so it is treated as a named type in the
          // instance context.
          baseType = JSNamedType.createType(typeName, source, JSContext.INSTANCE);
        }

        final TypeScriptTypeArgumentList typeArguments = ((TypeScriptSingleType)type).getTypeArguments();
        if (typeArguments != null) {
          // `Map<K, V>` becomes a generic type whose base is the result above and whose arguments
          // are built one by one through MAP_DECLARATION_TO_TYPE.
          return new JSGenericTypeImpl(source, baseType, ContainerUtil.map(typeArguments.getTypeArguments(), MAP_DECLARATION_TO_TYPE));
        }
        else {
          return baseType;
        }
      }
    }
    else if (type instanceof TypeScriptStringLiteralType) {
      // A null inner text, like a null qualified name above, falls through to the any result at
      // the end.
      String literal = ((TypeScriptStringLiteralType)type).getInnerText();
      if (literal != null) {
        return new JSStringLiteralTypeImpl(literal, true, source);
      }
    }
    else if (type instanceof TypeScriptTypeofType) {
      JSExpression expression = ((TypeScriptTypeofType)type).getExpression();
      if (expression != null) {
        return new JSTypeofTypeImpl(expression, source);
      }
    }
    else if (type instanceof TypeScriptUnionOrIntersectionType) {
      final List<JSType> types = ContainerUtil.newArrayList();
      final TypeScriptUnionOrIntersectionType unionOrIntersectionType = (TypeScriptUnionOrIntersectionType)type;
      for (TypeScriptType scriptType : unionOrIntersectionType.getTypes()) {
        types.add(buildTypeFromTypeScript(scriptType));
      }
      if (unionOrIntersectionType.isUnionType()) {
        // Union members are sorted so that generic parameters come last. For example, `T | string`
        // is stored as [string, T]. Intersections are delegated to the JSIntersectionTypeImpl
        // factory, and a type that is neither union nor intersection falls through to any.
        ContainerUtil.sort(types, JSCompositeTypeImpl.GENERIC_PARAMETER_LAST);
        return new JSCompositeTypeImpl(source, types);
      }
      else if (unionOrIntersectionType.isIntersectionType()) {
        return JSIntersectionTypeImpl.getIntersectionType(types, source);
      }
    }
    else if (type instanceof TypeScriptTypePredicate) {
      TypeScriptTypePredicate typePredicate = (TypeScriptTypePredicate)type;
      // The guard type is taken directly from the PSI as an already built JSType rather than
      // parsed here.
      JSType guardType = typePredicate.getGuardType();
      return new TypeScriptTypePredicateTypeImpl(guardType, source, typePredicate.getParameterName(), typePredicate.getParameterIndex());
    }
    // Fallback for declaration kinds not handled above and for incomplete ones whose name, literal
    // text or expression is null.
    return JSAnyType.get(type, false);
  }

  @NotNull
  public static TypeScriptJSFunctionTypeImpl buildTypeScriptFunctionTypeImpl(@NotNull JSFunction type) {
    // Uses the function's own declared return type. The private overload lets constructors supply
    // a different return type.
    return buildTypeScriptFunctionTypeImpl(type, type.getReturnType());
  }

  private static TypeScriptJSFunctionTypeImpl buildTypeScriptFunctionTypeImpl(@NotNull JSFunction type, @Nullable JSType returnType) {
    final List<JSParameterTypeDecorator> decorators = new SmartList<JSParameterTypeDecorator>();
    final JSParameter[] parameters = type.getParameters();
    // names runs parallel to decorators, so index i in both refers to the same parameter. With
    // zero parameters the shared empty array is used and the loop does not run.
    String[] names = ArrayUtil.EMPTY_STRING_ARRAY;
    if (parameters.length > 0) {
      names = new String[parameters.length];
    }
    int i = 0;
    for (JSParameter parameter : parameters) {
      decorators.add(parameter.getTypeDecorator());
      names[i++] = parameter.getName();
    }
    // The source is created from the function element itself, not from any enclosing declaration.
    return new TypeScriptJSFunctionTypeImpl(JSTypeSourceFactory.createTypeSource(type, true), decorators, names, returnType);
  }

  private static void addObjectTypeProperties(List<JSRecordType.TypeMember> members,
                                              @Nullable TypeScriptObjectType type,
                                              JSTypeSource source,
                                              Function<JSType, JSType> applyGenericsFunction) {
    // A missing body, for example an interface declared without braces, adds no members.
    if (type == null) {
      return;
    }
    final TypeScriptTypeMember[] types = type.getTypeMembers();
    for (TypeScriptTypeMember member : types) {
      // Members for which buildTypeMember returns null are skipped: unnamed properties or methods
      // and unrecognised member kinds.
      final JSRecordType.TypeMember typeMember = buildTypeMember(member, source, applyGenericsFunction);
      if (typeMember != null) {
        members.add(typeMember);
      }
    }
  }

  /**
   * Convenience overload that applies no generic substitution.
   */
  public static JSRecordType.TypeMember buildTypeMember(@NotNull TypeScriptTypeMember member, JSTypeSource source) {
    return buildTypeMember(member, source, Functions.<JSType>id());
  }

  @Nullable
  public static JSRecordType.TypeMember buildTypeMember(@NotNull TypeScriptTypeMember member,
                                                     JSTypeSource source,
                                                     Function<JSType, JSType> applyGenericsFunction) {
    // Stays null when the member kind is not one of the four handled below, or when no name can be
    // found.
    JSRecordType.TypeMember typeMember = null;
    if (member instanceof TypeScriptPropertySignature) {
      final JSTypeDeclaration propertyType = ((TypeScriptPropertySignature)member).getType();
      String name = member.getName();
      // A computed name such as `["foo"]` falls back to its text without brackets. If that is also
      // null, the member is dropped.
      if (name == null) {
        name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets((TypeScriptPropertySignature)member);
      }
      if (name != null) {
        // A property without an annotation gets a null type. The substitution functions in this
        // class pass null through unchanged.
        final JSType type = propertyType != null ? TypeScriptTypeParser.buildTypeFromTypeScript(propertyType) : null;
        typeMember = new JSRecordTypeImpl.PropertySignature(name, applyGenericsFunction.fun(type),
                                                            ((TypeScriptPropertySignature)member).isOptional(), member);
      }
    }
    else if (member instanceof TypeScriptFunctionSignature) {
      final TypeScriptFunctionSignature functionSignature = (TypeScriptFunctionSignature)member;
      String name = functionSignature.getName();
      if (name == null) {
        name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets(functionSignature);
      }
      if (name != null) {
        // A method signature is stored as a property whose type is the function type built by
        // buildTypeFromClassMember, which also covers getter and setter signatures.
        final JSType jsType = buildTypeFromClassMember(functionSignature, source);
        typeMember = new JSRecordTypeImpl.PropertySignature(name, applyGenericsFunction.fun(jsType), functionSignature.isOptional(), member);
      }
    }
    else if (member instanceof TypeScriptCallSignature) {
      final TypeScriptCallSignature callSignature = (TypeScriptCallSignature)member;
      // The substituted type is cast back to JSFunctionTypeImpl for the call signature.
      // isConstructor separates `new (...)` signatures from plain call signatures.
      final JSFunctionTypeImpl functionType = (JSFunctionTypeImpl)applyGenericsFunction.fun(buildTypeScriptFunctionTypeImpl(callSignature));
      typeMember = new JSRecordTypeImpl.CallSignature(callSignature.isConstructor(), functionType);
    }
    else if (member instanceof TypeScriptIndexSignature) {
      // For `[key: string]: number`, signatureType is number and parameterType is string. Both go
      // through the generic substitution and may be null when the PSI is incomplete.
      final TypeScriptType typePsi = ((TypeScriptIndexSignature)member).getType();
      final JSType signatureType = typePsi != null ? TypeScriptTypeParser.buildTypeFromTypeScript(typePsi) : null;

      final TypeScriptType parameterTypePsi = ((TypeScriptIndexSignature)member).getParameterType();
      final JSType parameterType = parameterTypePsi != null ? TypeScriptTypeParser.buildTypeFromTypeScript(parameterTypePsi) : null;
      typeMember = new JSRecordTypeImpl.IndexSignature(applyGenericsFunction.fun(parameterType),
                                                       applyGenericsFunction.fun(signatureType),
                                                       member);
    }
    return typeMember;
  }

  @NotNull
  public static JSRecordTypeImpl buildTypeFromClass(@NotNull JSClass clazz, boolean isStatic) {
    // Only instance types are cached. Static types are rebuilt on every call, and both sides use
    // the same parent collection from getNonStrictParents.
    if (!isStatic) {
      final JSRecordTypeImpl value = CachedValuesManager.getManager(clazz.getProject())
        .getParameterizedCachedValue(clazz, BUILD_CLASS_CACHE_KEY, BUILD_CLASS_PROVIDER, false, clazz);
      assert value != null;
      return value;
    }
    else {
      final JSRecordTypeImpl result = buildTypeFromClass(clazz, true, TypeScriptUtil.getNonStrictParents(clazz, true));
      assert result != null;
      return result;
    }
  }

  public static JSRecordTypeImpl buildTypeFromClass(@NotNull JSClass clazz, boolean isStatic, Collection<JSClass> addMembersFrom) {
    return buildTypeFromClass(clazz, isStatic, addMembersFrom, false);
  }

  @NotNull
  public static JSRecordTypeImpl buildTypeFromClass(@NotNull JSClass clazz,
                                                    boolean isStatic,
                                                    Collection<JSClass> addMembersFrom,
                                                    boolean skipAbstractMembers) {
    // A type alias yields its already parsed declaration viewed as a record. Member collection
    // below runs only when that declaration is null.
    if (clazz instanceof TypeScriptTypeAlias) {
      JSType declaration = ((TypeScriptTypeAlias)clazz).getParsedTypeDeclaration();
      if (declaration != null) {
        JSRecordTypeImpl result = (JSRecordTypeImpl)declaration.asRecordType();
        assert result != null;
        return result;
      }
    }
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(clazz, true);
    List<JSRecordType.TypeMember> members = new ArrayList<JSRecordType.TypeMember>();
    // Ensures the members of the library Function type are added at most once, even if several
    // entries in addMembersFrom are that declaration.
    boolean isFunctionProcessed = false;
    for (JSClass aClass : addMembersFrom) {
      // The class itself is always expanded member by member. An entry that is the library
      // Function declaration instead contributes QualifiedItemProcessor.getFunctionTypeMembers.
      if (aClass == clazz || !isFunctionClass(aClass)) {
        if (aClass instanceof TypeScriptInterface) {
          final TypeScriptObjectType body = ((TypeScriptInterface)aClass).getBody();
          // An interface contributes its body signatures, with generics declared in aClass mapped
          // into clazz's context.
          addObjectTypeProperties(members, body, source, createApplyGenericsFunction(clazz, aClass));
          continue;
        }
        final List<JSElement> memberList = aClass.getMembers();
        for (JSElement jsElement : memberList) {
          // skipAbstractMembers drops only functions carrying the abstract modifier. Other members
          // are kept even when skipping.
          if (jsElement instanceof JSFunction && skipAbstractMembers) {
            final JSAttributeList list = ((JSFunction)jsElement).getAttributeList();
            if (list != null && list.hasModifier(JSAttributeList.ModifierType.ABSTRACT)) {
              continue;
            }
          }
          final JSRecordType.TypeMember member =
            buildTypeMemberFromClassMember(clazz, isStatic, source, jsElement, createApplyGenericsFunction(clazz, aClass));
          if (member != null) {
            members.add(member);
          }
        }
      }
      else if (!isFunctionProcessed) {
        members.addAll(QualifiedItemProcessor.getFunctionTypeMembers(aClass));
        isFunctionProcessed = true;
      }
    }
    // The static side of a TypeScript class must be constructible. If no member is a new call
    // signature yet, a parameterless one returning the instance type is added. For example, `class
    // A {}` gets `new () => A`. The loop stops at the first match because only emptiness is
    // checked.
    if (clazz instanceof TypeScriptClass && isStatic) {
      List<JSRecordType.TypeMember> constructorTypes = ContainerUtil.newArrayList();
      for (JSRecordType.TypeMember member : members) {
        if (member instanceof JSRecordTypeImpl.CallSignature && ((JSRecordTypeImpl.CallSignature)member).hasNew()) {
          constructorTypes.add(member);
          break;
        }
      }
      if (constructorTypes.isEmpty()) {
        final JSType returnType = createConstructorReturnType(clazz, source);
        final JSFunctionTypeImpl functionType = new JSFunctionTypeImpl(source, ContainerUtil.<JSParameterTypeDecorator>emptyList(), returnType);
        members.add(new JSRecordTypeImpl.CallSignature(true, functionType));
      }
    }
    return new JSRecordTypeImpl(source, members);
  }

  @NotNull
  private static Function<JSType, JSType> createApplyGenericsFunction(@NotNull final JSClass clazz, final JSClass aClass) {
    return new Function<JSType, JSType>() {
      @Override
      public JSType fun(JSType jsType) {
        if (jsType == null) return null;
        return TypeScriptUtil.applyGenericsToType(jsType, clazz, aClass);
      }
    };
  }

  private static JSType createConstructorReturnType(@NotNull final JSClass clazz, JSTypeSource source) {
    // A named class gives a named type of its qualified name. An anonymous class that is an
    // expression gives its own cached instance record type. Any other anonymous class gives any.
    final String qualifiedName = clazz.getQualifiedName();
    if (StringUtil.isEmpty(qualifiedName)) {
      if (clazz instanceof JSExpression) {
        return buildTypeFromClass(clazz, false);
      }
      return JSAnyType.get(source.getSourceElement(), false);
    }
    return JSNamedType.createType(qualifiedName, source, JSContext.INSTANCE);
  }

  private static boolean isFunctionClass(JSClass aClass) {
    // Matches only the built-in Function declaration: the name is "Function" and the containing
    // file is listed in JavaScriptIndex.LIBS_D_TS. A user class named Function is therefore
    // treated as an ordinary class.
    return "Function".equals(aClass.getName()) && JavaScriptIndex.LIBS_D_TS.contains(aClass.getContainingFile().getName());
  }

  @Nullable
  public static JSRecordType.TypeMember buildTypeMemberFromClassMember(final JSClass ownerClass,
                                                                       final boolean isStatic,
                                                                       final JSTypeSource source,
                                                                       JSElement jsElement,
                                                                       final @NotNull Function<JSType, JSType> applyGenericsFunction) {
    // A constructor appears only on the static side, as a new call signature whose return type is
    // the owner's instance type. On the instance side it yields no member.
    if (jsElement instanceof JSFunction && ((JSFunction)jsElement).isConstructor()) {
      if (isStatic) {
        TypeScriptJSFunctionTypeImpl type = (TypeScriptJSFunctionTypeImpl) applyGenericsFunction.fun(
          buildTypeScriptFunctionTypeImpl((JSFunction)jsElement, createConstructorReturnType(ownerClass, source)));
        return new JSRecordTypeImpl.CallSignature(true, type);
      }
      return null;
    }
    if (jsElement instanceof JSAttributeListOwner) {
      final JSAttributeList attributeList = ((JSAttributeListOwner)jsElement).getAttributeList();
      // A member is kept only when its static modifier matches the requested side. An element with
      // no attribute list counts as non-static. For example, `static x` with isStatic false
      // returns null.
      if ((attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) != isStatic) {
        return null;
      }
    }
    // TypeScript signature members reuse buildTypeMember. Any other element becomes a non-optional
    // property typed by buildTypeFromClassMember.
    if (jsElement instanceof TypeScriptTypeMember) {
      final TypeScriptTypeMember typeMember = (TypeScriptTypeMember)jsElement;
      return buildTypeMember(typeMember, source, applyGenericsFunction);
    }
    else {
      String name = jsElement.getName();
      if (name == null && jsElement instanceof JSComputedPropertyNameOwner) {
        name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets((JSComputedPropertyNameOwner)jsElement);
      }
      if (name == null) return null;
      return new JSRecordTypeImpl.PropertySignature(name, applyGenericsFunction.fun(buildTypeFromClassMember(jsElement, source)), false,
                                                    jsElement);
    }
  }

  @Nullable
  public static JSType buildTypeFromClassMember(PsiElement element, final JSTypeSource source) {
    if (element instanceof JSFunction) {
      // A getter gives its return type. A setter gives the type of its single parameter, and null
      // if it has any other number of parameters. Any other function gives its function type.
      if (((JSFunction)element).isGetProperty()) {
        return ((JSFunction)element).getReturnType();
      }
      else if (((JSFunction)element).isSetProperty()) {
        final JSParameter[] parameters = ((JSFunction)element).getParameters();
        if (parameters.length == 1) {
          return parameters[0].getType();
        }
      }
      else {
        return buildTypeScriptFunctionTypeImpl((JSFunction)element);
      }
    }
    else if (element instanceof JSVariable) {
      // Variables and fields use their own getType. Elements of any unhandled kind give null.
      return ((JSVariable)element).getType();
    }
    else if (element instanceof TypeScriptPropertySignature) {
      final JSTypeDeclaration typeDeclaration = ((TypeScriptPropertySignature)element).getType();
      if (typeDeclaration != null) {
        return TypeScriptTypeParser.buildTypeFromTypeScript(typeDeclaration);
      }
    }
    return null;
  }

  public static JSRecordTypeImpl buildResolvedType(Collection<? extends PsiElement> elements,
                                                   JSType type, @Nullable JSEvaluateContext evaluateContext) {
    // The static side is chosen when the type is a named type in the STATIC context, such as a
    // reference to a class as a value rather than to an instance.
    final boolean isStatic = type instanceof JSNamedType && ((JSNamedType)type).isStaticOrInstance() == JSContext.STATIC;
    final List<JSRecordType.TypeMember> members = new ArrayList<JSRecordType.TypeMember>();
    for (PsiElement sourceElement : elements) {
      // Members from all resolved declarations are appended in order. Duplicates from, for
      // example, merged declarations are not combined.
      addTypeMembersFromClass(type, isStatic, members, sourceElement, evaluateContext);
    }
    // The record keeps the source of the type that was resolved, not of the declarations.
    return new JSRecordTypeImpl(type.getSource(), members);
  }

  public static JSRecordTypeImpl buildResolvedType(Collection<? extends PsiElement> elements,
                                                   JSType type) {
    return buildResolvedType(elements, type, null);
  }

  @NotNull
  public static JSRecordTypeImpl buildResolvedType(JSType type) {
    Collection<? extends PsiElement> elements = resolveElementsByType(type);
    // The three-argument overload always constructs a new record, so the assertion holds.
    JSRecordTypeImpl result = buildResolvedType(elements, type);

    assert result != null;
    return result;
  }

  @NotNull
  public static Collection<? extends PsiElement> resolveElementsByType(@Nullable JSType type) {
    // Returns an empty list when the type is null, has no source element, or has no matching
    // qualified name. The exception is an anonymous record type whose source is a class
    // expression, which resolves to that expression.
    if (type == null) return Collections.emptyList();
    PsiElement sourceElement = type.getSource().getSourceElement();
    if (sourceElement == null) return Collections.emptyList();
    String typeName = JSTypeUtils.getQualifiedNameMatchingType(type, false);
    if (typeName == null) {
      if (type instanceof JSRecordType && sourceElement instanceof JSClassExpression) {
        return ContainerUtil.createMaybeSingletonList(sourceElement);
      } else {
        return  Collections.emptyList();
      }
    }
    // The name is resolved relative to the source element, so that element's file and imports
    // determine what it refers to.
    JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveTypeName(typeName, sourceElement);
    Collection<? extends PsiElement> elements = result.getElements();
    assert elements != null;
    return elements;
  }

  private static void addTypeMembersFromClass(JSType type, boolean isStatic, List<JSRecordType.TypeMember> members, PsiElement sourceElement, @Nullable JSEvaluateContext evaluateContext) {
    if (sourceElement instanceof JSClass) {
      // An array type is turned into its generic form, so it picks up the members of the resolved
      // class with the element type applied.
      if (type instanceof JSArrayTypeImpl) {
        type = ((JSArrayTypeImpl)type).asGenericType();
      }
      JSRecordTypeImpl classType = null;
      if (type instanceof JSGenericTypeImpl) {
        classType = JSTypeCastUtil.buildWithAppliedGenericArguments((JSClass)sourceElement, (JSGenericTypeImpl)type);
      }
      else {
        if (sourceElement instanceof TypeScriptTypeAlias) {
          // The context records aliases currently being expanded and is created from the alias's
          // file when the caller passes none. An alias already in progress contributes nothing, so
          // cycles such as `type A = B; type B = A` terminate.
          if (evaluateContext == null) {
            evaluateContext = new JSEvaluateContext(sourceElement.getContainingFile());
          }
          if (evaluateContext.isAlreadyProcessingItem(sourceElement)) return;
          evaluateContext.addProcessingItem(sourceElement);
          try {
            JSType _type = ((TypeScriptTypeAlias)sourceElement).getParsedTypeDeclaration();
            if (_type instanceof JSRecordTypeImpl) {
              classType = (JSRecordTypeImpl) _type;
            } else if (_type instanceof JSFunctionTypeImpl) {
              classType = JSTypeUtils.buildRecordType((JSFunctionTypeImpl) _type);
            } else if (_type != null) {
              classType = buildResolvedType(
                resolveElementsByType(_type),
                _type,
                evaluateContext
              );
            }
          } finally {
            // Removing the alias in finally lets a later, non-recursive use of the same alias
            // expand normally, even if expansion threw.
            evaluateContext.removeProcessingItem(sourceElement);
          }
        } else {
          // A non-alias class without generic arguments uses the static or cached instance record
          // from buildTypeFromClass.
          classType = buildTypeFromClass((JSClass)sourceElement, isStatic);
        }
      }
      if (classType != null) {
        members.addAll(classType.getTypeMembers());
      }
    }
    else if (sourceElement instanceof TypeScriptModule && isStatic) {
      final JSRecordType typeForModule = buildTypeForModule((TypeScriptModule)sourceElement);
      if (typeForModule != null) {
        members.addAll(typeForModule.getTypeMembers());
      }
    }
  }

  @Nullable
  public static JSRecordType buildTypeForModule(@NotNull TypeScriptModule element) {
    // A namespace that is not instantiated yields null and adds nothing to the caller's members.
    if (element.isInstantiated()) {
      final JSSourceElement[] elements = JSResolveUtil.getSourceElements(element);
      final ArrayList<JSRecordType.TypeMember> members = new ArrayList<JSRecordType.TypeMember>();
      for (final JSSourceElement jsElement : elements) {
        // Var statements always enter this branch, and their variables are then filtered one by
        // one for public access. Any other element must be a public JSElementBase.
        if (jsElement instanceof JSVarStatement ||
            jsElement instanceof JSElementBase && ((JSElementBase)jsElement).getAccessType() == JSAttributeList.AccessType.PUBLIC) {
          if (jsElement instanceof JSVarStatement) {
            for (JSVariable variable : ((JSVarStatement)jsElement).getVariables()) {
              if (variable.getAccessType() == JSAttributeList.AccessType.PUBLIC) {
                final String name = variable.getName();
                if (name != null) {
                  members.add(new JSRecordTypeImpl.PropertySignature(name, variable.getType(), false, variable));
                }
              }
            }
          }
          else if (jsElement instanceof JSFunction) {
            final JSFunction function = (JSFunction)jsElement;
            final String name = function.getName();
            if (name != null) {
              members.add(new JSRecordTypeImpl.PropertySignature(name, buildTypeScriptFunctionTypeImpl(function), false, function));
            }
          }
          else if (jsElement instanceof JSClass) {
            final JSTypeSource source = JSTypeSourceFactory.createTypeSource(jsElement, true);
            final String name = jsElement.getName();
            if (name != null) {
              // A nested class is exposed as a property typed by its name in the STATIC context,
              // so `M.C` refers to the class's constructor side.
              final JSType type = JSNamedType.createType(name, source, JSContext.STATIC);
              members.add(new JSRecordTypeImpl.PropertySignature(name, type, false, jsElement));
            }
          }
        }
      }
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(element, true);
      return new JSRecordTypeImpl(source, members);
    }
    return null;
  }

  /**
   * Used to build type arguments. Each argument goes through buildTypeFromTypeScript, so the
   * CHECK_TYPE_FUNCTION hook also applies to it.
   */
  public static final Function<JSTypeDeclaration, JSType> MAP_DECLARATION_TO_TYPE = new Function<JSTypeDeclaration, JSType>() {
    @Override
    public JSType fun(JSTypeDeclaration declaration) {
      return buildTypeFromTypeScript(declaration);
    }
  };
}

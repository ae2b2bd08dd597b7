package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Type members built from declarations. */
public final class TypeScriptTypeMemberParser {
  private TypeScriptTypeMemberParser() {
  }

  /** The property name a computed name ({@code ["a"]}) stands for, or null when it gives none. */
  /** The property name a computed key's type stands for: the value of a literal type; null for other types. */
  public static @Nullable String getComputedPropNameFromType(@Nullable com.intellij.lang.javascript.psi.JSType type) {
    if (!(type instanceof JSPrimitiveLiteralType<?>)) return null;
    Object literal = ((JSPrimitiveLiteralType<?>)type).getLiteral();
    return literal == null ? null : String.valueOf(literal);
  }

  /**
   * The record member that a member of an object type or interface body stands for, with the
   * substitutor applied to its type: a property or method signature gives a property, an index
   * signature an indexer, a call or construct signature a call signature. Null for a member with no
   * name or of another kind.
   */
  public static @Nullable JSRecordType.TypeMember buildTypeMember(@NotNull TypeScriptTypeMember member) {
    return buildTypeMember(member, null);
  }

  public static @Nullable JSRecordType.TypeMember buildTypeMember(@NotNull TypeScriptTypeMember member,
                                                                  @Nullable JSTypeSubstitutor substitutor) {
    if (member instanceof TypeScriptPropertySignature property) {
      String name = property.getName();
      return name == null ? null : new JSRecordTypeImpl.PropertySignatureImpl(
        name, JSTypeUtils.applyGenericArguments(property.getJSType(), substitutor), property.isOptional(), property);
    }
    if (member instanceof TypeScriptIndexSignature index) {
      TypeScriptType parameterType = index.getParameterType();
      return new JSRecordTypeImpl.IndexSignatureImpl(
        parameterType == null ? null : JSTypeUtils.applyGenericArguments(parameterType.getJSType(), substitutor),
        JSTypeUtils.applyGenericArguments(index.getMemberType(), substitutor), index, false);
    }
    if (member instanceof TypeScriptCallSignature call) {
      JSType type = JSTypeUtils.applyGenericArguments(TypeScriptTypeParser.buildFunctionType(call), substitutor);
      return type instanceof JSFunctionType ? new JSRecordTypeImpl.CallSignatureImpl(call.hasNew(), (JSFunctionType)type) : null;
    }
    if (member instanceof TypeScriptFunctionSignature method) {
      String name = method.getName();
      return name == null ? null : new JSRecordTypeImpl.PropertySignatureImpl(
        name, JSTypeUtils.applyGenericArguments(TypeScriptTypeParser.buildFunctionType(method), substitutor), false, method);
    }
    return null;
  }

  /**
   * The record member that a member of a class gives on the side being built (static or
   * instance), with the substitutor applied: a constructor gives a construct signature of the
   * static side, a named field, method or accessor a property of its own side. Null for a member
   * of the other side, with no name, or of another kind.
   */
  public static @Nullable JSRecordType.TypeMember buildTypeMemberFromClassMember(@NotNull JSClass clazz,
                                                                                 @NotNull JSElement member,
                                                                                 boolean isStatic,
                                                                                 @NotNull JSTypeSource source,
                                                                                 @Nullable JSTypeSubstitutor substitutor) {
    if (member instanceof JSFunction function && function.isConstructor()) {
      if (!isStatic) return null;
      JSType type = JSTypeUtils.applyGenericArguments(
        TypeScriptTypeParser.buildFunctionTypeImpl(function, TypeScriptTypeParser.createConstructorReturnType(clazz, source)), substitutor);
      return type instanceof JSFunctionType ? new JSRecordTypeImpl.CallSignatureImpl(true, (JSFunctionType)type) : null;
    }
    JSAttributeList attributes = member instanceof JSAttributeListOwner ? ((JSAttributeListOwner)member).getAttributeList() : null;
    boolean memberIsStatic = attributes != null && attributes.hasModifier(JSAttributeList.ModifierType.STATIC);
    if (memberIsStatic != isStatic || !(member instanceof JSFunction || member instanceof JSFieldVariable)) return null;
    String name = ((PsiNamedElement)member).getName();
    return name == null ? null : new JSRecordTypeImpl.PropertySignatureImpl(
      name, JSTypeUtils.applyGenericArguments(TypeScriptTypeParser.buildTypeFromClassMember(member), substitutor), false, member);
  }

  public static @Nullable String tryGetComputedName(@NotNull JSComputedPropertyNameOwner owner) {
    ES6ComputedName computedName = owner.getComputedPropertyName();
    return computedName == null ? null : computedName.getExpressionAsPropertyName();
  }
}

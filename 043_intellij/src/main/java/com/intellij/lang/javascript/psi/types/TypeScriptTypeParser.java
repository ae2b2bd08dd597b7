/*
 * Converts TypeScript type syntax and class declarations into JS type objects.
 * buildTypeFromTypeScript dispatches on the syntax kind and recurses into element types, type
 * arguments and member types; object members become property or call signatures through
 * buildTypeMember. Classes are flattened into one record type by walking a given ancestor list,
 * skipping static members and turning constructors into construct signatures. A TypeScript class
 * that ends up without a construct signature gets a default one returning its instance type.
 * Unhandled or incomplete syntax yields NO_TYPE.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeParser {
  @NotNull
  public static JSType buildTypeFromTypeScript(@NotNull TypeScriptType type) {
    // The source is marked explicitly declared and is shared by the result and by the members
    // built for it.
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(type, true);

    if (type instanceof TypeScriptObjectType) {
      final List<JSRecordTypeImpl.TypeMember> typeMembers = new ArrayList<JSRecordTypeImpl.TypeMember>();
      addObjectTypeProperties(typeMembers, (TypeScriptObjectType)type, source);
      final JSRecordTypeImpl jsType = new JSRecordTypeImpl(source, typeMembers);
      assert jsType != null;
      return jsType;
    }
    else if (type instanceof TypeScriptFunctionType) {
      final TypeScriptFunctionType functionType = (TypeScriptFunctionType)type;
      final JSFunctionTypeImpl jsType = new JSFunctionTypeImpl(source);
      for (final JSParameter jsParameter : functionType.getParameters()) {
        jsType.addParameter(jsParameter.getType());
      }
      // Parameter and return types come ready-made from the PSI, not from recursive parsing.
      jsType.setReturnType(functionType.getReturnType());
      assert jsType != null;
      return jsType;
    }
    else if (type instanceof TypeScriptArrayType) {
      final TypeScriptType typeScriptType = ((TypeScriptArrayType)type).getType();
      // An array without a readable element type, e.g. an incomplete "[]", becomes an array of
      // ANY.
      final JSType baseType = typeScriptType != null ? buildTypeFromTypeScript(typeScriptType) : JSType.ANY;
      final JSArrayTypeImpl jsType = new JSArrayTypeImpl(baseType, source);
      assert jsType != null;
      return jsType;
    }
    else if (type instanceof TypeScriptSingleType) {
      final String typeName = ((TypeScriptSingleType)type).getQualifiedTypeName();
      JSType resultJSType = null;

      // Searches each enclosing type-parameter owner outward; a name matching a parameter at any
      // level becomes a generic parameter. For "function f<T>(x: T)", the T in x's type matches
      // f's T.
      TypeScriptTypeParameterListOwner owner =
        PsiTreeUtil.getParentOfType(type, TypeScriptTypeParameterListOwner.class);

      while(owner != null) {
        final TypeScriptTypeParameterList typeParameterList = owner.getTypeParameterList();
        if (typeParameterList != null) {
          final TypeScriptTypeParameter[] typeParameters = typeParameterList.getTypeParameters();
          for (TypeScriptTypeParameter typeParameter : typeParameters) {
            if (StringUtil.equals(typeName, typeParameter.getName())) {
              resultJSType = new JSGenericParameterImpl(typeName, source);
            }
          }
        }

        owner = PsiTreeUtil.getParentOfType(owner, TypeScriptTypeParameterListOwner.class);
      }

      if (resultJSType == null) {
        // A name that is not a type parameter becomes a named instance type by its qualified name.
        resultJSType = JSNamedType.createType(typeName, source, JSNamedType.StaticOrInstance.INSTANCE);
      }

      final TypeScriptTypeArgumentList typeArgumentList = ((TypeScriptSingleType)type).getTypeArguments();
      // With type arguments, e.g. "Map<string, T>", the base type is wrapped in a generic type and
      // each argument is built recursively, in order.
      if (typeArgumentList != null) {
        final JSGenericTypeImpl jsType = new JSGenericTypeImpl(source, resultJSType);

        for (TypeScriptType typeScriptType : typeArgumentList.getTypeArguments()) {
          jsType.addGenericArgument(buildTypeFromTypeScript(typeScriptType));
        }

        assert jsType != null;
        return jsType;
      }
      assert resultJSType != null;
      return resultJSType;
    }
    else if (type instanceof TypeScriptStringLiteralType) {
      final String value = ((TypeScriptStringLiteralType)type).getInnerText();
      // A null inner text falls through to the NO_TYPE result at the end.
      if (value != null) {
        final JSStringLiteralTypeImpl jsType = new JSStringLiteralTypeImpl(value, source);
        assert jsType != null;
        return jsType;
      }
    }
    else if (type instanceof TypeScriptTypeofType) {
      final JSExpression expression = ((TypeScriptTypeofType)type).getExpression();
      // Only the expression's range is stored here; the typeof type resolves the expression later,
      // on first use.
      JSType resultJsType = expression != null ? new JSTypeofTypeImpl(expression.getTextRange(), source) : JSType.NO_TYPE;
      assert resultJsType != null;
      return resultJsType;
    }
    JSType jsType = JSType.NO_TYPE;
    assert jsType != null;
    return jsType;
  }

  private static void addObjectTypeProperties(final List<JSRecordTypeImpl.TypeMember> typeMembers,
                                              @Nullable TypeScriptObjectType type,
                                              final JSTypeSource source) {
    // A null body, e.g. an interface still being typed, adds no members.
    if (type == null) return;
    for (TypeScriptTypeMember member : type.getTypeMembers()) {
      final JSRecordTypeImpl.TypeMember typeMember = buildTypeMember(member, source);
      if (typeMember != null) typeMembers.add(typeMember);
    }
  }

  /**
   * Returns null for property or method signatures without a name and for member kinds not handled
   * here; addObjectTypeProperties skips such nulls.
   */
  public static JSRecordTypeImpl.TypeMember buildTypeMember(final TypeScriptTypeMember member, final JSTypeSource source) {
    JSRecordTypeImpl.TypeMember typeMember = null;
    if (member instanceof TypeScriptPropertySignature) {
      final TypeScriptType typeScriptType = ((TypeScriptPropertySignature)member).getType();
      final String memberName = member.getName();
      if (memberName != null) {
        // A property without a type annotation gets ANY, and the optional "?" flag is copied
        // through.
        final JSType type = typeScriptType != null ? buildTypeFromTypeScript(typeScriptType) : JSType.ANY;
        typeMember = new JSRecordTypeImpl.PropertySignature(memberName, type, ((TypeScriptPropertySignature)member).isOptional());
      }
    }
    else if (member instanceof TypeScriptFunctionSignature) {
      final TypeScriptFunctionSignature signature = (TypeScriptFunctionSignature)member;
      final String memberName = signature.getName();
      if (memberName != null) {
        typeMember = new JSRecordTypeImpl.PropertySignature(memberName, buildTypeFromClassMember(signature, source), signature.isOptional());
      }
    }
    else if (member instanceof TypeScriptCallSignature) {
      final TypeScriptCallSignature callSignature = (TypeScriptCallSignature)member;
      final JSParameter[] parameters = callSignature.getParameters();
      final JSFunctionTypeImpl functionType = new JSFunctionTypeImpl(source);
      for (final JSParameter parameter : parameters) {
        functionType.addParameter(parameter.getType());
      }
      final JSType resultType = callSignature.getReturnType();
      // A NO_TYPE return type is not copied, so the function type's return type stays unset.
      if (resultType != JSType.NO_TYPE) functionType.setReturnType(resultType);
      // The constructor flag marks this as a "new" signature, which hasNew later reports.
      typeMember = new JSRecordTypeImpl.CallSignature(callSignature.isConstructor(), functionType);
    }
    return typeMember;
  }

  public static JSRecordTypeImpl buildTypeFromClass(final JSClass clazz) {
    // The ancestor list comes from TypeScriptUtil.getAncestors with true; members are collected in
    // that list's order.
    return buildTypeFromClass(clazz, TypeScriptUtil.getAncestors(clazz, true));
  }

  @NotNull
  public static JSRecordTypeImpl buildTypeFromClass(final JSClass clazz, Collection<JSClass> ancestors) {
    // Every member, inherited ones included, gets the source of the class being flattened, not of
    // its declaring ancestor.
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(clazz, true);

    final List<JSRecordTypeImpl.TypeMember> typeMembers = new ArrayList<JSRecordTypeImpl.TypeMember>();
    // Members are appended per ancestor without merging, so a name declared in several ancestors
    // appears once for each.
    for (JSClass currentClass : ancestors) {

      // An interface contributes its body's signatures exactly as an object type literal would.
      if (currentClass instanceof TypeScriptInterface) {
        final TypeScriptObjectType body = ((TypeScriptInterface)currentClass).getBody();
        addObjectTypeProperties(typeMembers, body, source);
        continue;
      }

      for (JSNamedElement member : TypeScriptUtil.getClassMembers(currentClass)) {
        if (member instanceof JSAttributeListOwner) {
          final JSAttributeList attributeList = ((JSAttributeListOwner)member).getAttributeList();
          // Static members are left out, so the record lists only members that are not static.
          if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) {
            continue;
          }
        }

        // A constructor becomes a construct signature instead of a named property.
        if (member instanceof JSFunction && ((JSFunction)member).isConstructor()) {
          final JSFunctionTypeImpl jsFunctionType = JSFunctionTypeImpl.buildFromJSFunction((JSFunction)member, source);
          final JSRecordTypeImpl.CallSignature callSignature = new JSRecordTypeImpl.CallSignature(true, jsFunctionType);
          typeMembers.add(callSignature);
          continue;
        }
        final String memberName = member.getName();
        // Unnamed members cannot form a property signature and are dropped.
        if (memberName == null) continue;
        final JSRecordTypeImpl.PropertySignature propertySignature =
          new JSRecordTypeImpl.PropertySignature(memberName, buildTypeFromClassMember(member, source), false);
        typeMembers.add(propertySignature);
      }
    }

    // Any construct signature already collected, from the class or from an ancestor, counts.
    // Otherwise a parameterless one is added whose return type is the class's named instance type,
    // e.g. "new () => Foo".
    if (clazz instanceof TypeScriptClass) {
      boolean constructorFound = false;
      for (JSRecordTypeImpl.TypeMember typeMember : typeMembers) {
        if (typeMember instanceof JSRecordTypeImpl.CallSignature && ((JSRecordTypeImpl.CallSignature)typeMember).hasNew()) {
          constructorFound = true;
          break;
        }
      }
      if (!constructorFound) {
        final JSFunctionTypeImpl ftype = new JSFunctionTypeImpl(source);
        ftype.setReturnType(JSNamedType.createType(clazz.getQualifiedName(), source, JSNamedType.StaticOrInstance.INSTANCE));
        typeMembers.add(new JSRecordTypeImpl.CallSignature(true, ftype));
      }
    }

    final JSRecordTypeImpl jsRecordType = new JSRecordTypeImpl(source, typeMembers);
    assert jsRecordType != null;
    return jsRecordType;
  }

  @NotNull
  public static JSType buildTypeFromClassMember(final PsiElement element, final JSTypeSource source) {
    // A getter yields its return type, and a setter yields its single parameter's type; a setter
    // with any other parameter count falls through to NO_TYPE. Any other function becomes a full
    // function type.
    if (element instanceof JSFunction) {
      if (((JSFunction)element).isGetProperty()) {
        final JSType type = ((JSFunction)element).getReturnType();
        assert type != null;
        return type;
      }
      if (((JSFunction)element).isSetProperty()) {
        final JSParameter[] parameters = ((JSFunction)element).getParameters();
        if (parameters.length == 1) {
          final JSType type = parameters[0].getType();
          assert type != null;
          return type;
        }
      }
      else {
        final JSFunctionTypeImpl jsType = JSFunctionTypeImpl.buildFromJSFunction((JSFunction)element, source);
        assert jsType != null;
        return jsType;
      }
    }
    else if (element instanceof JSVariable) {
      // Fields and variables use their declared type as given.
      final JSType jsType = ((JSVariable)element).getType();
      assert jsType != null;
      return jsType;
    }
    else if (element instanceof TypeScriptPropertySignature) {
      // A property signature without a type annotation gets NO_TYPE here, not the ANY that
      // buildTypeMember uses.
      final TypeScriptType typeScriptType = ((TypeScriptPropertySignature)element).getType();
      if (typeScriptType != null) {
        final JSType jsType = buildTypeFromTypeScript(typeScriptType);
        assert jsType != null;
        return jsType;
      }
    }
    final JSType jsType = JSType.NO_TYPE;
    assert jsType != null;
    return jsType;
  }
}

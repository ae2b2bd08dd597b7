/*
 * Maps a built-in type name such as "string", "Array" or "never" to a fresh type object, and gives
 * these built-in types their rules for resolution, assignability and equivalence. getSpecialType
 * is the factory. The overrides compare special types by their exact class, let enum values reach
 * only the number type, and otherwise fall back to the named-type rules of the superclass.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSSymbolType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSSpecialNamedTypeImpl extends JSNamedType {
  protected JSSpecialNamedTypeImpl(@NotNull final JSTypeSource source, @NotNull JSTypeContext typeContext) {
    super(source, typeContext);
  }

  @Nullable
  static JSType getSpecialType(String s, JSTypeSource source, JSTypeContext typeContext, boolean fromJSDoc) {
    // Only JSDoc text goes through the capitalization helper; any other text is compared as
    // written.
    String capitalized = fromJSDoc ? JSDocumentationUtils.doCapitalizeCommentTypeIfNeeded(s) : s;
    JSType type = null;

    if ("string".equals(s)) {
      type = new JSStringType(true, source, typeContext);
    }
    else if ("String".equals(capitalized)) {
      type = new JSStringType(false, source, typeContext);
    }

    if ("number".equals(s)) {
      type = new JSNumberType(true, source, typeContext);
    }
    else if ("Number".equals(capitalized)) {
      type = new JSNumberType(false, source, typeContext);
    }

    if ("boolean".equals(s)) {
      type = new JSBooleanType(true, source, typeContext);
    }
    else if ("Boolean".equals(capitalized)) {
      type = new JSBooleanType(false, source, typeContext);
    }

    if ("Object".equals(capitalized)) {
      type = new JSObjectType(source, typeContext);
    }
    if ("Function".equals(capitalized)) {
      type = new JSPrimitiveFunctionType(source, typeContext);
    }
    if ("Array".equals(capitalized)) {
      type = new JSPrimitiveArrayType(source, typeContext);
    }
    if ("symbol".equals(capitalized)) {
      type = new JSSymbolType(source, typeContext);
    }
    if ("unique symbol".equals(capitalized)) {
      type = new JSUniqueSymbolTypeImpl(source, typeContext, true);
    }
    if ("null".equals(capitalized)) {
      type = new JSNullType(source);
    }
    if ("undefined".equals(capitalized)) {
      type = new JSUndefinedType(source);
    }
    if ("void".equals(capitalized)) {
      type = new JSVoidType(source);
    }

    // int, Integer and uint are recognized only outside TypeScript, and never and object only
    // inside it.
    if (!source.isTypeScript()) {
      if ("int".equals(s)) {
        type = new JSIntType(true, source, typeContext);
      }
      if ("Integer".equals(s)) {
        type = new JSIntType(false, source, typeContext);
      }
      if ("uint".equals(capitalized)) {
        type = new JSUintType(source, typeContext);
      }
    } else {
      if ("never".equals(capitalized)) type = new TypeScriptNeverJSTypeImpl(source);
      if ("object".equals(capitalized)) type = new TypeScriptObjectJSTypeImpl(source, typeContext);
    }

    return type;
  }

  @Override
  public JSClass resolveClass() {
    // Sources that are not ECMAScript return null without any lookup.
    if (!isEcma()) return null;
    final PsiElement resultType = JSResolveUtil.findType(
      JSDocumentationUtils.doCapitalizeCommentTypeIfNeeded(getResolvedTypeText()), getScope(), isEcma()
    );
    return resultType instanceof JSClass ? (JSClass)resultType : null;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext cache) {
    // In JavaScript, undefined cannot be assigned to a special type whose source was not
    // explicitly declared.
    if ((elementType instanceof JSUndefinedType) && !getSource().isExplicitlyDeclared() && isJavaScript()) {
      return false;
    }
    // Two special types are assignable only when isEquivalentToImpl agrees, that is, when they
    // have the same concrete class.
    if (elementType instanceof JSSpecialNamedTypeImpl) {
      return isEquivalentTo(elementType, cache);
    }
    if (elementType instanceof JSResolvableType) {
      JSResolvedTypeInfo resolved = ((JSResolvableType)elementType).resolveType();

      // An enum value can be assigned to the number type and to no other special type.
      if (resolved != null && resolved.isEnum()) {
        return this instanceof JSNumberType;
      }
    }

    return super.isDirectlyAssignableTypeImpl(elementType, cache);
  }

  @Override
  @NotNull protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                                    @Nullable ProcessingContext processingContext) {
    JSTypeCastUtil.AssignableResult superResult = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    // A strict answer from the superclass is final; only a non-strict one is refined here.
    if (superResult.isStrict()) return superResult;

    if (elementType instanceof JSTypeImpl) {
      // The helper's named-type check is wrapped as a strict result, so it replaces the looser
      // superclass answer.
      return JSTypeCastUtil
        .toStrictAssignable(getTypeHelper().areNamedTypesAssignable(this, (JSNamedType)elementType, processingContext));
    }
    return superResult;
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType jsType, ProcessingContext cache, boolean resolveClass) {
    // Only the concrete class is compared. So "string" and "String", both JSStringType and
    // differing only in the primitive flag, count as equivalent, while a JSStringType and a
    // JSStringLiteralTypeImpl do not.
    return jsType.getClass() == this.getClass();
  }
}

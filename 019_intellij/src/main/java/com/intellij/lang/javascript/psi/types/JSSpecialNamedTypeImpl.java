/*
 * Base for built-in named types, plus a factory that turns a type name into a fresh primitive type
 * instance. getSpecialType tests lowercase primitive names against the raw string and capitalized
 * built-ins against a JSDoc-adjusted form, and some names depend on whether the source is
 * TypeScript. Assignability is narrowed on top of the parent: special types match by exact class,
 * enums go only into number types, and a non-strict parent result for a JSTypeImpl element is
 * replaced by the type helper's named-type check.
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
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverType;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSSpecialNamedTypeImpl extends JSNamedType {

  protected JSSpecialNamedTypeImpl(@Nullable final JSTypeSource source, final JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  @Nullable
  static JSType getSpecialType(final String typeString, JSTypeSource source, JSTypeContext staticOrInstance, boolean isFromJSDoc) {
    // JSDoc names may be rewritten by doCapitalizeCommentTypeIfNeeded before the capitalized
    // checks; the lowercase primitive checks use the raw name instead.
    String typeStringUnified = isFromJSDoc ? JSDocumentationUtils.doCapitalizeCommentTypeIfNeeded(typeString) : typeString;
    JSType primitiveType = null;
    // Each pair differs only in the boolean passed: true for the lowercase name, false for the
    // capitalized one, e.g. "string" versus "String".
    if ("string".equals(typeString)) {
      primitiveType = new JSStringType(true, source, staticOrInstance);
    }
    else if ("String".equals(typeStringUnified)) {
      primitiveType = new JSStringType(false, source, staticOrInstance);
    }

    // These ifs are independent rather than one else chain, so the last matching branch wins; when
    // nothing matches, null is returned.
    if ("number".equals(typeString)) {
      primitiveType = new JSNumberType(true, source, staticOrInstance);
    }
    else if ("Number".equals(typeStringUnified)) {
      primitiveType = new JSNumberType(false, source, staticOrInstance);
    }

    if ("boolean".equals(typeString)) {
      primitiveType = new JSBooleanType(true, source, staticOrInstance);
    }
    else if ("Boolean".equals(typeStringUnified)) {
      primitiveType = new JSBooleanType(false, source, staticOrInstance);
    }

    // Object, Function, Array, symbol, null, undefined and void all use the unified name; null,
    // undefined and void take no staticOrInstance context.
    if ("Object".equals(typeStringUnified)) {
      primitiveType = new JSObjectType(source, staticOrInstance);
    }
    if ("Function".equals(typeStringUnified)) {
      primitiveType = new JSPrimitiveFunctionType(source, staticOrInstance);
    }
    if ("Array".equals(typeStringUnified)) {
      primitiveType = new JSPrimitiveArrayType(source, staticOrInstance);
    }
    if ("symbol".equals(typeStringUnified)) {
      primitiveType = new JSSymbolType(source, staticOrInstance);
    }
    if ("null".equals(typeStringUnified)) {
      primitiveType = new JSNullType(source);
    }
    if ("undefined".equals(typeStringUnified)) {
      primitiveType = new JSUndefinedType(source);
    }
    if ("void".equals(typeStringUnified)) {
      primitiveType = new JSVoidType(source);
    }
    // The source must be non-null here because isTypeScript is called on it. int, Integer and uint
    // are recognized only outside TypeScript; int and Integer compare the raw name, uint the
    // unified one.
    if (!source.isTypeScript()) {
      if ("int".equals(typeString)) {
        primitiveType = new JSIntType(true, source, staticOrInstance);
      }
      if ("Integer".equals(typeString)) {
        primitiveType = new JSIntType(false, source, staticOrInstance);
      }
      if ("uint".equals(typeStringUnified)) {
        primitiveType = new JSUintType(source, staticOrInstance);
      }
    }
    else {
      // never and object are recognized only in TypeScript.
      if ("never".equals(typeStringUnified)) {
        primitiveType = new TypeScriptNeverType(source);
      }
      if ("object".equals(typeStringUnified)) {
        // TypeScript "object" maps to the any type obtained for TS rather than an object type,
        // built without this source or context.
        primitiveType = JSAnyType.getWithLanguage(JSTypeSource.SourceLanguage.TS, true);
      }
    }
    return primitiveType;
  }

  @Override
  public JSClass resolveClass() {
    // Lookup happens only for ECMA code; elsewhere the result is null.
    if (!isEcma()) return null;
    // The resolved text is capitalized the JSDoc way, then looked up in this type's scope; a hit
    // that is not a JSClass also gives null.
    final PsiElement clazz = JSResolveUtil.findType(JSDocumentationUtils.doCapitalizeCommentTypeIfNeeded(getResolvedTypeText()), getScope(), isEcma());

    return clazz instanceof JSClass ? (JSClass)clazz : null;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // In plain JavaScript, undefined is never directly assignable to these types.
    if (elementType instanceof JSUndefinedType && isJavaScript()) return false;
    // Two special types are assignable only when equivalent, which isEquivalentToImpl here defines
    // as the same runtime class.
    if (elementType instanceof JSSpecialNamedTypeImpl) {
      return isEquivalentTo(elementType, processingContext);
    }
    if (elementType instanceof JSTypeImpl && ((JSTypeImpl)elementType).isEnum()) {
      return this instanceof JSNumberType; // enums are assignable only to number
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  @Override
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                           @Nullable ProcessingContext processingContext) {
    // A strict result from the parent is kept as is.
    JSTypeCastUtil.AssignableResult result = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    if (result.isStrict()) {
      return result;
    }
    // Only a non-strict result for a JSTypeImpl element is replaced, by the helper's named-type
    // check made strict; all other elements keep the parent result.
    if (elementType instanceof JSTypeImpl) {
      return JSTypeCastUtil.toStrictAssignable(getTypeHelper().areNamedTypesAssignable(this, (JSNamedType)elementType, processingContext));
    }
    return result;
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType jsType, ProcessingContext processingContext, boolean allowResolve) {
    // Exact class identity: a subclass instance is not equivalent to its parent class, and no
    // fields are compared at this level.
    return jsType.getClass() == this.getClass();
  }
}

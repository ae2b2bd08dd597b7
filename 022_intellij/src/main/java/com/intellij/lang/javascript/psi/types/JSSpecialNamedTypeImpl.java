/*
 * Maps built-in type names such as string, Number, Array, null or TypeScript's never to dedicated
 * type objects, and gives those types class lookup, assignability and hashing without general name
 * resolution. getSpecialType picks the concrete type from the name text. The overrides then refine
 * the behaviour inherited from JSNamedType. When the inherited common assignability check gives no
 * strict answer, it falls back to the type helper's named-type comparison.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil.AssignableResult;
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

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JSSpecialNamedTypeImpl are the types like String, Number, Boolean etc. For them and ts specific types like unknown or never
 * we can count exact type name from JSType internally and don't delegate it to some external resolution mechanism
 */
public abstract class JSSpecialNamedTypeImpl extends JSNamedType implements JSUtilType {
  protected JSSpecialNamedTypeImpl(@NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  protected JSSpecialNamedTypeImpl(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  /**
   * Every check runs in turn with no early return, so if several names matched, the last
   * assignment would win; a name matching nothing returns null. Lowercase primitive names are
   * compared against the raw text, so "string" yields JSStringType(true) while "String" yields
   * JSStringType(false).
   */
  @Nullable
  static JSType getSpecialType(String typeString, JSTypeSource source, JSTypeContext staticOrInstance, boolean isFromJSDoc) {
    // Only JSDoc text goes through doCapitalizeCommentTypeIfNeeded before the capitalized names
    // are compared; text from other sources is compared as given.
    String typeStringUnified = isFromJSDoc ? JSDocumentationUtils.doCapitalizeCommentTypeIfNeeded(typeString) : typeString;

    JSType primitiveType = null;
    if ("string".equals(typeString)) {
      primitiveType = new JSStringType(true, source, staticOrInstance);
    }
    else if ("String".equals(typeStringUnified)) {
      primitiveType = new JSStringType(false, source, staticOrInstance);
    }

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

    if ("Object".equals(typeStringUnified)) {
      primitiveType = new JSObjectType(source, staticOrInstance);
    }

    if (JSCommonTypeNames.FUNCTION_CLASS_NAMES.contains(typeStringUnified)) {
      primitiveType = new JSPrimitiveFunctionType(source, staticOrInstance);
    }

    if ("Array".equals(typeStringUnified)) {
      primitiveType = new JSPrimitiveArrayType(source, staticOrInstance);
    }

    if ("symbol".equals(typeStringUnified)) {
      primitiveType = new JSSymbolType(source, staticOrInstance);
    }

    if ("unique symbol".equals(typeStringUnified)) {
      primitiveType = new JSUniqueSymbolTypeImpl(source, staticOrInstance, false);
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

    // "this" is recognized as a type only when the text comes from JSDoc.
    if (isFromJSDoc && "this".equals(typeStringUnified)) {
      primitiveType = new JSThisType(source);
    }

    // int, Integer and uint are recognized only outside TypeScript, and never, unknown and
    // lowercase object only inside it; int and Integer are matched against the raw text, not the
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
      if ("never".equals(typeStringUnified)) {
        primitiveType = new TypeScriptNeverJSTypeImpl(source);
      }

      if ("unknown".equals(typeStringUnified)) {
        // unknown reuses the shared TS_INSTANCE instead of building a type bound to this source.
        primitiveType = JSUnknownType.TS_INSTANCE;
      }

      if ("object".equals(typeStringUnified)) {
        primitiveType = new TypeScriptObjectJSTypeImpl(source, staticOrInstance);
      }
    }

    return primitiveType;
  }

  @Override
  public JSClass resolveClass() {
    // Class lookup is attempted only for ECMA types; any other type resolves to no class.
    if (!isEcma()) return null;
    // The resolved text is normalized the same way as JSDoc names before findType searches the
    // scope; a match that is not a JSClass yields null.
    final PsiElement clazz = JSResolveUtil.findType(JSDocumentationUtils.doCapitalizeCommentTypeIfNeeded(getResolvedTypeText()), getScope(), isEcma());
    return clazz instanceof JSClass ? (JSClass)clazz : null;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // In plain JavaScript, undefined is rejected when this type's source was not explicitly
    // declared.
    if (elementType instanceof JSUndefinedType && !getSource().isExplicitlyDeclared() && isJavaScript()) {
      return false;
    }
    else if (elementType instanceof JSSpecialNamedTypeImpl) {
      return isEquivalentTo(elementType, processingContext);
    }
    else if (elementType instanceof JSResolvableType) {
      JSResolvedTypeInfo resolvedType = ((JSResolvableType)elementType).resolveType();

      // A value whose resolved type is an enum is assignable only to number; other resolvable
      // values fall through to the superclass check.
      if (resolvedType.isEnum()) {
        return this instanceof JSNumberType;
      }
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  /**
   * When the common check gives no strict answer, named types are compared through the type helper
   */
  @Override
  @NotNull
  protected AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    AssignableResult result = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    // A strict answer from the superclass is returned unchanged.
    if (result.isStrict()) return result;

    if (elementType instanceof JSTypeImpl) {
      // The helper's named-type comparison is made strict, so its answer replaces the non-strict
      // result.
      return JSTypeCastUtil.toStrictAssignable(getTypeHelper().areNamedTypesAssignable(this, (JSNamedType)elementType, processingContext));
    }

    return result;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Mixing the helper's scope id into the hash lets equally named types from different scopes
    // hash apart.
    var id = getTypeHelper().getScopeId(this);
    return Objects.hash(id, super.resolvedHashCodeImpl());
  }

  @NotNull
  @Override
  public JSQualifiedName getQualifiedName() {
    // The qualified name is parsed from the resolved type text.
    String text = getTypeText(TypeTextFormat.RESOLVED);
    return JSQualifiedNameImpl.fromQualifiedName(text);
  }

}

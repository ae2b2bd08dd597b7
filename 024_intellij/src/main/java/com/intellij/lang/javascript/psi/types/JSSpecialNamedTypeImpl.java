/*
 * Turns a type name into a built-in JavaScript or TypeScript type object, and gives those types
 * shared rules for resolution, assignability and equivalence. The static factory getSpecialType
 * tries names in a fixed order and returns null when nothing matches: lowercase primitive names,
 * then names run through the JSDoc capitalization helper, then JSDoc "this", then function class
 * names, then int and uint forms outside TypeScript, and last a few keywords. Instances resolve to
 * a class only when isEcma() holds. Equivalence checked with resolving also requires equal scope
 * ids.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.evaluable.JSThisType;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveReadonlyArrayType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSSymbolType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptIntrinsicJSTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSSpecialNamedTypeImpl extends JSNamedType implements JSUtilType {
  protected JSSpecialNamedTypeImpl(@NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  protected JSSpecialNamedTypeImpl(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  /**
   * The raw lowercase names are tested before any capitalization, so "string" always yields
   * JSStringType built with true, while only "String" (or a JSDoc name the helper turns into it)
   * yields the false variant. Returns null for unknown names, so callers must handle a missing
   * result.
   */
  @Nullable
  static JSType getSpecialType(@NotNull String typeString, JSTypeSource source, final JSTypeContext staticOrInstance, boolean isFromJSDoc) {
    JSType result = null;
    switch (typeString) {
      case "string":
        result = new JSStringType(true, source, staticOrInstance);
        break;
      case "number":
        result = new JSNumberType(true, source, staticOrInstance);
        break;
      case "boolean":
        result = new JSBooleanType(true, source, staticOrInstance);
        break;
      case "symbol":
        result = new JSSymbolType(true, source, staticOrInstance);
        break;
      case "bigint":
        result = new JSBigIntType(true, source, staticOrInstance);
        break;
    }

    if (result != null) return result;

    // Only JSDoc names pass through the capitalization helper. Every later check uses this unified
    // form, except the "int" and "Integer" checks, which compare the raw string.
    String typeStringUnified = isFromJSDoc ? JSDocumentationUtils.doCapitalizeCommentTypeIfNeeded(typeString) : typeString;

    switch (typeStringUnified) {
      case "String":
        result = new JSStringType(false, source, staticOrInstance);
        break;
      case "Number":
        result = new JSNumberType(false, source, staticOrInstance);
        break;
      case "Boolean":
        result = new JSBooleanType(false, source, staticOrInstance);
        break;
      case "BigInt":
        result = new JSBigIntType(false, source, staticOrInstance);
        break;
      case "Object":
        result = new JSObjectType(source, staticOrInstance);
        break;
      case "Array":
        result = new JSPrimitiveArrayType(source, staticOrInstance);
        break;
      case "ReadonlyArray":
        result = new JSPrimitiveReadonlyArrayType(source, staticOrInstance);
        break;
      case "unique symbol":
        result = new JSUniqueSymbolTypeImpl(source, staticOrInstance, false);
        break;
      case "null":
        result = new JSNullType(source);
        break;
      case "undefined":
        result = new JSUndefinedType(source);
        break;
      case "void":
        result = new JSVoidType(source);
        break;
      case "intrinsic":
        result = new TypeScriptIntrinsicJSTypeImpl(source);
        break;
    }
    if (result != null)  return result;

    // "this" becomes JSThisType only in JSDoc. In other sources it falls through and, unless a
    // later rule matches it, the method returns null.
    if (isFromJSDoc && "this".equals(typeStringUnified)) {
      return new JSThisType(source);
    }

    if (JSCommonTypeNames.FUNCTION_CLASS_NAMES.contains(typeStringUnified)) {
      return new JSPrimitiveFunctionType(source, staticOrInstance);
    }

    // Outside TypeScript, "int", "Integer" and "uint" are recognized. For example, "Integer" in a
    // non-TypeScript source gives JSIntType(false, ...). The method stops here when one of them
    // matched or when the source is Ecma, so Ecma sources never reach the keyword switch below and
    // get null for "true", "never" and the other keywords.
    if (!source.isTypeScript()) {
      if ("int".equals(typeString)) {
        result = new JSIntType(true, source, staticOrInstance);
      }
      if ("Integer".equals(typeString)) {
        result = new JSIntType(false, source, staticOrInstance);
      }
      if ("uint".equals(typeStringUnified)) {
        result = new JSUintType(source, staticOrInstance);
      }
      if (result != null || source.isEcma()) return result;
    }

    // These keywords are handled for TypeScript and for non-Ecma JavaScript. "unknown" returns a
    // shared instance chosen by dialect, and "object" gives a type only in TypeScript, otherwise
    // null.
    switch (typeStringUnified) {
      case "true":
        return new JSBooleanLiteralTypeImpl(true, false, source);
      case "false":
        return new JSBooleanLiteralTypeImpl(false, false, source);
      case "never":
        return new TypeScriptNeverJSTypeImpl(source);
      case "unknown":
        return source.isTypeScript() ? JSUnknownType.TS_INSTANCE : JSUnknownType.JS_INSTANCE;
      case "object":
        return source.isTypeScript() ? new TypeScriptObjectJSTypeImpl(source, staticOrInstance) : null;
    }

    return null;
  }

  /**
   * Looks up the capitalized resolved type text in this type's scope, and returns the result only
   * if that element is a JSClass.
   */
  @Override
  public JSClass resolveClass() {
    if (!isEcma()) {
      return null;
    }
    final PsiElement clazz = JSResolveUtil.findType(
      JSDocumentationUtils.doCapitalizeCommentTypeIfNeeded(getResolvedTypeText()), getScope(), isEcma());

    return clazz instanceof JSClass ? (JSClass)clazz : null;
  }

  /**
   * Another special named type is assignable when it is equivalent to this one, or when it has the
   * same concrete class and the type helper accepts the pair. A resolvable type that resolves to
   * an enum is assignable only to a number type. Every other case goes to the superclass.
   */
  @Override
  protected boolean isDirectlyAssignableTypeImpl(final @NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    if (elementType instanceof JSSpecialNamedTypeImpl) {
      // && binds tighter than ||, so the helper is asked only when both types share a class.
      return isEquivalentTo(elementType, processingContext) ||
             getClass().equals(elementType.getClass()) &&
             getTypeHelper().areNamedTypesAssignable(this, (JSSpecialNamedTypeImpl)elementType, processingContext);
    }
    if (elementType instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)elementType).resolveType();
      if (resolvedType.isEnum()) {
        return this instanceof JSNumberType;
      }
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  /**
   * The cast below assumes the caller passes a type of this same class. After the superclass
   * reports equality in a resolving comparison, the two scope ids must also match, unless the
   * context sets EQ_SKIP_SCOPE to TRUE. Without resolving, the superclass result stands.
   */
  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    final boolean fromSuper = super.isEquivalentToWithSameClass(type, context, allowResolve);
    if (allowResolve && fromSuper) {
      if (context != null && context.get(EQ_SKIP_SCOPE) == Boolean.TRUE) return true;

      final Object own = getScopeId();
      final Object other = ((JSSpecialNamedTypeImpl)type).getScopeId();
      return own.equals(other);
    }
    return fromSuper;
  }

  @NotNull
  @Override
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                           @NotNull ProcessingContext processingContext) {
    // A strict result from the superclass is final. Otherwise a JSTypeImpl element is judged by
    // the named-type rules, and any other element keeps the superclass's non-strict result.
    JSTypeCastUtil.AssignableResult superResult = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    if (superResult.isStrict()) return superResult;

    if (elementType instanceof JSTypeImpl) {
      return isDirectAssignableWithNamedType((JSNamedType)elementType, processingContext);
    }
    return superResult;
  }

  /**
   * Wraps the helper's boolean verdict as a strict result. Subclasses can override this to change
   * how named types are compared.
   */
  @NotNull
  protected JSTypeCastUtil.AssignableResult isDirectAssignableWithNamedType(@NotNull JSNamedType elementType,
                                                                            @NotNull ProcessingContext processingContext) {
    return JSTypeCastUtil.toStrictAssignable(getTypeHelper().areNamedTypesAssignable(this, elementType, processingContext));
  }

  /**
   * The qualified name is the resolved form of the type text.
   */
  @NotNull
  @Override
  protected String getQualifiedNameText() {
    return getTypeText(TypeTextFormat.RESOLVED);
  }
}

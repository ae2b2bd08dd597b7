/*
 * Base for built-in named types such as string, number, boolean, int, uint, Object, Function,
 * Array, null, undefined and void. A static factory maps a type name to the matching subclass.
 * Equivalence between these types compares their runtime classes, and assignability adds rules for
 * ANY, null and undefined before falling back to the common cast check.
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
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.Nullable;

public abstract class JSSpecialNamedTypeImpl extends JSNamedType implements JSType {
  protected JSSpecialNamedTypeImpl(@Nullable final JSTypeSource source, final StaticOrInstance staticOrInstance) {
    super(source, staticOrInstance);
  }

  @Nullable
  static JSSpecialNamedTypeImpl getSpecialNamedType(final String name, final JSTypeSource source, StaticOrInstance staticOrInstance) {
    final String s = JSDocumentationUtils.doCapitalizeCommentTypeIfNeeded(name);
    JSSpecialNamedTypeImpl type = null;

    if ("string".equals(name)) type = new JSStringType(true, source, staticOrInstance);
    else if ("String".equals(s)) type = new JSStringType(false, source, staticOrInstance);
    if ("number".equals(name)) type = new JSNumberType(true, source, staticOrInstance);
    else if ("Number".equals(s)) type = new JSNumberType(false, source, staticOrInstance);
    if ("boolean".equals(name)||"bool".equals(name)) type = new JSBooleanType(true, source, staticOrInstance);
    else if ("Boolean".equals(s)) type = new JSBooleanType(false, source, staticOrInstance);
    if ("int".equals(name)) type = new JSIntType(true, source, staticOrInstance);
    if ("Integer".equals(name)) type = new JSIntType(false, source, staticOrInstance);
    if ("Object".equals(s)) type = new JSObjectType(source, staticOrInstance);
    if ("Function".equals(s)) type = new JSPrimitiveFunctionType(source, staticOrInstance);
    if ("uint".equals(s)) type = new JSUintType(source, staticOrInstance);
    if ("Array".equals(s)) type = new JSPrimitiveArrayType(source, staticOrInstance);
    if ("null".equals(s)) type = new JSNullType(source);
    if ("undefined".equals(s)) type = new JSUndefinedType(source);
    if ("void".equals(s)) type = new JSVoidType(source);

    return type;
  }

  public JSClass resolveClass() {
    // Looks the type up by its resolved text, capitalized if needed, in this type's scope. A
    // result that is not a JSClass gives null.
    final PsiElement typeElement = JSResolveUtil.findType(JSDocumentationUtils.doCapitalizeCommentTypeIfNeeded(getResolvedTypeText()), getScope(), isEcma());
    return typeElement instanceof JSClass ? (JSClass)typeElement : null;
  }

  public boolean isDirectlyAssignableType(final JSType type, @Nullable final ProcessingContext context) {
    // ANY can be assigned to any special type.
    if (type == ANY) return true;

    // In TypeScript, null can be assigned to every special type except undefined.
    if (type instanceof JSNullType && !(this instanceof JSUndefinedType) && isTypeScript()) return true;

    if (type instanceof JSSpecialNamedTypeImpl) {
      // Between special types, equivalence is enough; in ECMA or TypeScript mode undefined is also
      // accepted. Example: a TypeScript number target accepts undefined, but a string source needs
      // the common equivalence to pass.
      return isEquivalentTo(type, context) || (isEcma() || isTypeScript()) && type instanceof JSUndefinedType;
    }
    JSTypeCastUtil.TypeAssignableResult result = JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, type, context);
    return result.isAssignable();
  }

  public boolean isEquivalentTo(final JSType jsType, final ProcessingContext processingContext) {
    // Any object of the same runtime class is equivalent, so the primitive and wrapper forms of
    // one type (for example string and String) count as equivalent here.
    return jsType != null && jsType.getClass() == getClass() ||
           JSTypeCastUtil.isEquivalentCommon(this, jsType, processingContext);
  }
}

/*
 * Models the built-in Array type, printed "Array" in every format. Its assignability check first
 * asks the parent. It then accepts null, array and rest types, generics whose base is this Array
 * type, and named types that are "Arguments" or have Array as an ancestor.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSPrimitiveArrayType extends JSSpecialNamedTypeImpl{

  public JSPrimitiveArrayType(final JSTypeSource source, final JSNamedType.StaticOrInstance staticOrInstance) {
    super(source, staticOrInstance);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    return "Array";
  }

  @Override
  public boolean isDirectlyAssignableType(JSType type, @Nullable ProcessingContext context) {
    // Here the parent check runs first, unlike the other types in this package. A true result from
    // it skips every instanceof test that follows.
    return super.isDirectlyAssignableType(type, context) ||
           type instanceof JSNullType ||
           type instanceof JSArrayTypeImpl ||
           type instanceof JSRestTypeImpl ||
           type instanceof JSGenericTypeImpl && ((JSGenericTypeImpl)type).getType() instanceof JSPrimitiveArrayType ||
           (type instanceof JSTypeImpl &&
            ("Arguments".equals(type.getResolvedTypeText()) ||
            JSTypeCastUtil.isParentInTypeHierarchy("Array", type.getResolvedTypeText(), ((JSTypeImpl)type).getScope())));
  }
}

/*
 * Base for primitive-like types that stand either for the primitive value or for its object
 * wrapper, as the primitive flag tells. The flag drives both equivalence and whether null may be
 * assigned.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.Nullable;

public abstract class JSPrimitiveType extends JSSpecialNamedTypeImpl {
  private final boolean primitive;

  public JSPrimitiveType(final boolean aPrimitive, @Nullable JSTypeSource source, JSTypeContext aStaticOrInstance) {
    super(source, aStaticOrInstance);
    primitive = aPrimitive;
  }

  public boolean isPrimitive() {
    return primitive;
  }

  @Override
  public boolean isEquivalentTo(final JSType type, final ProcessingContext context) {
    // Two types are equivalent when they have the same concrete class and the same flag, so a
    // primitive JSNumberType and a wrapper JSNumberType differ outside TypeScript. TypeScript
    // ignores the flag, and the shared rules decide everything else.
    return type != null && type.getClass() == this.getClass()
           && (((JSPrimitiveType)type).isPrimitive() == isPrimitive() || isTypeScript()) ||
           JSTypeCastUtil.isEquivalentCommon(this, type, context);
  }

  @Override
  public boolean isDirectlyAssignableType(final @Nullable JSType type, final @Nullable ProcessingContext context) {
    // Only the wrapper form, where the flag is false, accepts null.
    return !isPrimitive() && type instanceof JSNullType || super.isDirectlyAssignableType(type, context);
  }
}

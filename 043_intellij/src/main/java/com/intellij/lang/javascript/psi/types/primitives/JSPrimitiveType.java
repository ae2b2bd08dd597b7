/*
 * Base for the types that can be either primitive or boxed. The flag is fixed at construction and
 * read by subclasses to choose their printed text. Equivalence compares the exact runtime class
 * and this flag.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.Nullable;

public abstract class JSPrimitiveType extends JSSpecialNamedTypeImpl {

  private boolean primitive;

  public JSPrimitiveType(boolean primitive, @Nullable JSTypeSource source, JSNamedType.StaticOrInstance staticOrInstance) {
    super(source, staticOrInstance);
    this.primitive = primitive;
  }

  public boolean isPrimitive() {
    return primitive;
  }

  @Override
  public boolean isEquivalentTo(JSType type, ProcessingContext context) {
    // Two types are equivalent when they share a runtime class and a primitive flag; in TypeScript
    // the flag is ignored, so primitive and non-primitive number match. The null check comes
    // before getClass, and any other case goes to the shared check.
    return type != null && getClass() == type.getClass() && ((((JSPrimitiveType)type).isPrimitive() == isPrimitive() || isTypeScript()))
           || JSTypeCastUtil.isEquivalentCommon(this, type, context);
  }


}

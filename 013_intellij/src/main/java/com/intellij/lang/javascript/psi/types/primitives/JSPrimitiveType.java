/*
 * Shared base for the primitive-style types; it keeps a primitive flag that subclasses read when
 * printing their names. It defines equivalence by exact runtime class, lets non-primitive variants
 * accept null, and builds the type id, appending the literal for types that are also
 * JSPrimitiveLiteralType.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSPrimitiveLiteralType;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSPrimitiveType extends JSSpecialNamedTypeImpl {
  private final boolean primitive;

  public JSPrimitiveType(boolean primitive, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
    this.primitive = primitive;
  }

  public boolean isPrimitive() {
    return primitive;
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType jsType, final ProcessingContext processingContext, final boolean allowResolve) {
    // The runtime classes must be identical, so a subclass never matches its parent. The primitive
    // flags must also agree unless this type is TypeScript, so a primitive and a non-primitive
    // JSNumberType are equivalent only in TypeScript.
    return jsType.getClass() == this.getClass() && (
      ((JSPrimitiveType)jsType).isPrimitive() == isPrimitive() ||
      isTypeScript()
    );
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    if (!isPrimitive() && elementType instanceof JSNullType) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  @Override
  public String getTypeId() {
    final String typeStringForComparison = getTypeIdStringForNamedType();
    if (this instanceof JSPrimitiveLiteralType) {
      // For a literal type the id is the named-type id, then "Literal#", then the literal, so
      // literals of the same type get distinct ids.
      return typeStringForComparison + "Literal#" + ((JSPrimitiveLiteralType)this).getLiteral();
    }

    return typeStringForComparison;
  }

}

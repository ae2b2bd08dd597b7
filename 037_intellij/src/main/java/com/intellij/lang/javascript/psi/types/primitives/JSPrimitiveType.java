/*
 * Base for named types that carry a primitive flag. serialize writes the flag after the named
 * type's data, and the stream constructor reads it back in that same order. The flag feeds
 * equivalence and null assignability. Hash codes ignore the flag, so they stay consistent with
 * equivalence in TypeScript, where the flag is not compared.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import java.text.CharacterIterator;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSPrimitiveLiteralType;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSPrimitiveType extends JSSpecialNamedTypeImpl {

  /**
   * The flag is fixed at construction, and a non-primitive instance also accepts null.
   */
  private final boolean primitive;

  public JSPrimitiveType(boolean primitive, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
    this.primitive = primitive;
  }

  /** Reads what serialize writes: the named type's data, then the primitive flag. */
  protected JSPrimitiveType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
    this.primitive = JSTypeSerializer.readBoolean(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(primitive, outputStream);
  }

  public boolean isPrimitive() {
    return primitive;
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType jsType, @Nullable ProcessingContext context, boolean isStrict) {
    // For example, two instances of one subclass, one with the flag set and one without, are
    // equivalent only when isTypeScript() holds. Instances of different subclasses are never
    // equivalent.
    return jsType.getClass() == this.getClass() && (((JSPrimitiveType)jsType).isPrimitive() == this.isPrimitive() || isTypeScript());
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext context) {
    if (!isPrimitive() && elementType instanceof JSNullType) return true;
    return super.isDirectlyAssignableTypeImpl(elementType, context);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    String typeStringForComparison = getTypeIdStringForNamedType();
    // Literal subtypes add the literal and the widening flag so that distinct literals of one type
    // hash apart, while plain types hash by the id string alone.
    if (this instanceof JSPrimitiveLiteralType) {
      return Objects.hash(this.getClass(), typeStringForComparison, ((JSPrimitiveLiteralType)this).getLiteral(),
                          ((JSPrimitiveLiteralType)this).allowWidening());
    }
    else if (this instanceof JSLiteralType) {
      return Objects.hash(this.getClass(), typeStringForComparison, ((JSLiteralType)this).allowWidening());
    }
    return typeStringForComparison.hashCode();
  }
}

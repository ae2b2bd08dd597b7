/*
 * An immutable leaf signature for a use of a type variable, made of the kind of declaration that
 * owns the variable, its name and its index there. It is serialized as the enum name, the name and
 * a var-int position, and the deserializer reads them back in the same order. Equality uses all
 * three fields, while toString shows only the name. apply gives the signature itself to the
 * function, since it has no children.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A use of a type variable: of the enclosing class/module/interface, of the method, or of the
 * type alias; {@link #getPosition()} is the variable's index in its declaration.
 */
public final class RbsTypeVariableReferenceSignature implements RbsTypeSignature {
  /**
   * The constant's name() is what gets written, and reading uses valueOf. Renaming a constant
   * makes streams written with the old name throw on reading.
   */
  public enum ReferenceType {
    CONTAINER_VARIABLE, METHOD_VARIABLE, TYPE_ALIAS_VARIABLE
  }

  /**
   * Must differ from every other kind's TAG and from 0, which stands for null.
   */
  static final int TAG = 14;

  /**
   * Writes in this order: reference type, name, position; DESERIALIZER reads them in the same
   * order.
   */
  static final @NotNull RbsTypeSignature.Serializer<RbsTypeVariableReferenceSignature> SERIALIZER = (signature, dataStream) -> {
    dataStream.writeName(signature.myReferenceType.name());
    dataStream.writeName(signature.myName);
    dataStream.writeVarInt(signature.myPosition);
  };

  static final @NotNull RbsTypeSignature.Deserializer<RbsTypeVariableReferenceSignature> DESERIALIZER = dataStream -> {
    // An unknown name makes valueOf throw IllegalArgumentException, not IOException.
    var referenceType = ReferenceType.valueOf(dataStream.readNameString());
    var name = dataStream.readNameString();
    return new RbsTypeVariableReferenceSignature(referenceType, name, dataStream.readVarInt());
  };

  private final @NotNull ReferenceType myReferenceType;
  private final @NotNull String myName;
  private final int myPosition;

  public RbsTypeVariableReferenceSignature(@NotNull ReferenceType referenceType, @NotNull String name, int position) {
    myReferenceType = referenceType;
    myName = name;
    myPosition = position;
  }

  public @NotNull ReferenceType getReferenceType() {
    return myReferenceType;
  }

  public @NotNull String getName() {
    return myName;
  }

  public int getPosition() {
    return myPosition;
  }

  @Override
  public void accept(@NotNull RbsTypeSignatureVisitor visitor) {
    visitor.visitTypeVariableReferenceSignature(this);
  }

  @Override
  public @NotNull RbsTypeSignature apply(@NotNull Function<RbsTypeSignature, RbsTypeSignature> fun) {
    // A leaf, so the function is applied exactly once, to this signature, and may return any kind.
    return fun.apply(this);
  }

  @Override
  public int getTag() {
    return TAG;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof RbsTypeVariableReferenceSignature that)) return false;
    // The same name is not enough to be equal: T at position 0 of a method and T at position 0 of
    // the enclosing class differ by reference type.
    return myPosition == that.myPosition && myReferenceType == that.myReferenceType && myName.equals(that.myName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myReferenceType, myName, myPosition);
  }

  @Override
  public @NotNull String toString() {
    // Only the name is printed, so two references that are not equal can print the same text.
    return myName;
  }
}

/*
 * Signature for a named type reference: a qualified name, ordered type arguments and a nilable
 * flag. Serialization writes the Fqn, then the argument list, then the flag, and deserialization
 * reads them back in that order. Naming-convention helpers classify the joined name as an
 * interface or a type alias. apply maps the arguments first and then passes the rebuilt reference
 * to the function, so a binding can replace the whole reference. Equality, hash and text cover all
 * three parts.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import com.intellij.lang.ruby.rbs.psi.tree.RbsSerializationUtil;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.lang.ruby.rbs.util.RbsNamingConventionUtils;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference by name to a class, module, interface ({@code _Name}) or type alias ({@code name}),
 * with optional type arguments ({@code Array[String]}). A nilable reference is written {@code Name?}.
 */
public final class RbsQualifiedNameTypeSignature implements RbsTypeSignature {
  static final int TAG = 8;

  /**
   * The write order must match the read order in DESERIALIZER: name, then arguments, then the
   * nilable flag.
   */
  static final @NotNull RbsTypeSignature.Serializer<RbsQualifiedNameTypeSignature> SERIALIZER = (signature, dataStream) -> {
    Fqn.serialize(signature.myFqn, dataStream);
    RbsSerializationUtil.serializeList(signature.myTypeArgumentSignatures, dataStream, RbsTypeSignatureSerializationUtil::serialize);
    dataStream.writeBoolean(signature.myIsNilable);
  };

  static final @NotNull RbsTypeSignature.Deserializer<RbsQualifiedNameTypeSignature> DESERIALIZER = dataStream -> {
    var fqn = Fqn.deserialize(dataStream);
    var typeArguments = RbsSerializationUtil.deserializeList(dataStream, RbsTypeSignatureSerializationUtil::deserialize);
    var isNilable = dataStream.readBoolean();
    return new RbsQualifiedNameTypeSignature(fqn, typeArguments, isNilable);
  };

  private final @NotNull Fqn myFqn;
  private final @NotNull List<RbsTypeSignature> myTypeArgumentSignatures;
  private final boolean myIsNilable;

  /**
   * The shorter constructors default to no type arguments and a reference that is not nilable.
   */
  public RbsQualifiedNameTypeSignature(@NotNull Fqn fqn) {
    this(fqn, Collections.emptyList());
  }

  public RbsQualifiedNameTypeSignature(@NotNull Fqn fqn, @NotNull List<? extends RbsTypeSignature> typeArgumentSignatures) {
    this(fqn, typeArgumentSignatures, false);
  }

  public RbsQualifiedNameTypeSignature(@NotNull Fqn fqn,
                                       @NotNull List<? extends RbsTypeSignature> typeArgumentSignatures,
                                       boolean isNilable) {
    myFqn = fqn;
    // List.copyOf stores an unmodifiable copy and throws NullPointerException on a null argument.
    myTypeArgumentSignatures = List.copyOf(typeArgumentSignatures);
    myIsNilable = isNilable;
  }

  public @NotNull Fqn getFqn() {
    return myFqn;
  }

  /**
   * The name as one string without a leading {@code ::}, e.g. {@code Foo::Bar}.
   */
  public @NotNull String getQualifiedName() {
    return myFqn.join(true);
  }

  public @NotNull List<RbsTypeSignature> getTypeArgumentSignatures() {
    return myTypeArgumentSignatures;
  }

  public boolean isNilable() {
    return myIsNilable;
  }

  /**
   * Decided only by the spelling of the joined name through the naming helper, not by resolving
   * the name.
   */
  public boolean isInterfaceReference() {
    return RbsNamingConventionUtils.isValidInterfaceName(getQualifiedName());
  }

  public boolean isTypeAliasReference() {
    return RbsNamingConventionUtils.isValidTypeAliasName(getQualifiedName());
  }

  @Override
  public void accept(@NotNull RbsTypeSignatureVisitor visitor) {
    visitor.visitQualifiedNameTypeSignature(this);
  }

  /**
   * The type arguments are mapped first; then the function gets the reference itself.
   */
  @Override
  public @NotNull RbsTypeSignature apply(@NotNull Function<RbsTypeSignature, RbsTypeSignature> fun) {
    // Unlike a tuple or record, the reference itself also reaches the function after its arguments
    // are mapped; for example, Array[X] with a leaf X becomes fun(Array[fun(X)]).
    return fun.apply(new RbsQualifiedNameTypeSignature(myFqn, ContainerUtil.map(myTypeArgumentSignatures, it -> it.apply(fun)), myIsNilable));
  }

  @Override
  public int getTag() {
    return TAG;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof RbsQualifiedNameTypeSignature that)) return false;
    // Foo and Foo? are unequal because the nilable flag is part of equality.
    return myIsNilable == that.myIsNilable &&
           myFqn.equals(that.myFqn) &&
           myTypeArgumentSignatures.equals(that.myTypeArgumentSignatures);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFqn, myTypeArgumentSignatures, myIsNilable);
  }

  @Override
  public @NotNull String toString() {
    // For example, name Foo::Bar with arguments String and Integer, nilable, prints
    // Foo::Bar[String, Integer]?; arguments print with their own toString.
    String arguments = myTypeArgumentSignatures.isEmpty() ? "" : "[" + StringUtil.join(myTypeArgumentSignatures, ", ") + "]";
    return getQualifiedName() + arguments + (myIsNilable ? "?" : "");
  }
}

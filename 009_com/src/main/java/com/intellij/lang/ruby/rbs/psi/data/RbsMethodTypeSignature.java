/*
 * Method overload signature built on the proc signature, adding an ordered list of the method's
 * own type variable names. Serialization writes the names first and then delegates to the proc
 * serializer. Deserialization reads in the same order, builds a proc signature, and copies its
 * parts into a method signature through the private constructor. apply, equals and hash reuse the
 * proc logic and add the names; toString drops the proc's leading caret and puts any names in
 * brackets in front.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import com.intellij.lang.ruby.rbs.psi.tree.RbsSerializationUtil;
import com.intellij.openapi.util.text.StringUtil;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One overload of a method, {@code [T, U] (params) ?{ block } -> R}: a proc type with the names of
 * the method's own type variables (referenced by position as METHOD_VARIABLE).
 */
public final class RbsMethodTypeSignature extends RbsProcTypeSignature {
  static final int TAG = 16;

  static final @NotNull RbsTypeSignature.Serializer<RbsMethodTypeSignature> SERIALIZER = (signature, dataStream) -> {
    // Names are written before the proc data, and DESERIALIZER must read them in that same order.
    RbsSerializationUtil.serializeList(signature.myTypeVariableNames, dataStream, (name, stream) -> stream.writeName(name));
    RbsProcTypeSignature.SERIALIZER.serialize(signature, dataStream);
  };

  static final @NotNull RbsTypeSignature.Deserializer<RbsMethodTypeSignature> DESERIALIZER = dataStream -> {
    List<String> typeVariableNames = RbsSerializationUtil.deserializeList(dataStream, stream -> stream.readNameString());
    return new RbsMethodTypeSignature(typeVariableNames, RbsProcTypeSignature.DESERIALIZER.deserialize(dataStream));
  };

  private final @NotNull List<String> myTypeVariableNames;

  public RbsMethodTypeSignature(@NotNull List<String> typeVariableNames,
                                @NotNull List<Parameter> parameters,
                                @Nullable RbsProcTypeSignature blockTypeSignature,
                                boolean isBlockOptional,
                                @NotNull RbsTypeSignature returnTypeSignature) {
    // Passes null as the proc's second component, so that component is unset in every method
    // signature.
    super(parameters, null, blockTypeSignature, isBlockOptional, returnTypeSignature);
    myTypeVariableNames = List.copyOf(typeVariableNames);
  }

  /**
   * Copies the parts of a proc signature just built by the proc deserializer or by the proc apply.
   */
  private RbsMethodTypeSignature(@NotNull List<String> typeVariableNames, @NotNull RbsProcTypeSignature procTypeSignature) {
    this(typeVariableNames, procTypeSignature.getParameters(), procTypeSignature.getBlockTypeSignature(),
         procTypeSignature.isBlockOptional(), procTypeSignature.getReturnTypeSignature());
  }

  public @NotNull List<String> getTypeVariableNames() {
    return myTypeVariableNames;
  }

  @Override
  public @NotNull RbsMethodTypeSignature apply(@NotNull Function<RbsTypeSignature, RbsTypeSignature> fun) {
    // super.apply returns a proc signature whose parts are mapped; this rewraps it with the names
    // unchanged.
    return new RbsMethodTypeSignature(myTypeVariableNames, super.apply(fun));
  }

  @Override
  public int getTag() {
    return TAG;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    return super.equals(obj) && myTypeVariableNames.equals(((RbsMethodTypeSignature)obj).myTypeVariableNames);
  }

  @Override
  public int hashCode() {
    // Combines the proc hash with the names, so overloads that differ only in type variable names
    // usually hash apart.
    return Objects.hash(super.hashCode(), myTypeVariableNames);
  }

  @Override
  public String toString() {
    // The proc form without its leading caret.
    String procText = super.toString().substring(1);
    // For example, names T and U with proc text (T) -> U give [T, U] (T) -> U; with no names, only
    // the proc text remains.
    return myTypeVariableNames.isEmpty() ? procText : "[" + StringUtil.join(myTypeVariableNames, ", ") + "] " + procText;
  }
}

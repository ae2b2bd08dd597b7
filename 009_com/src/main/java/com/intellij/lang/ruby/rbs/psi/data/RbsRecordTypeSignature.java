/*
 * Composite signature for a record, stored as an ordered list of key and type pairs. Serialization
 * writes each key as a name followed by its type through the shared dispatcher, and
 * deserialization reads each pair in the same order. apply maps only the field types, keeping keys
 * and order, and never passes the record itself to the function. Equality and hash follow the pair
 * list, so field order matters.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import com.intellij.lang.ruby.rbs.psi.tree.RbsSerializationUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code { key: Type, ... }}: a hash with fixed keys, fields in declaration order.
 */
public final class RbsRecordTypeSignature implements RbsTypeSignature {
  static final int TAG = 9;

  static final @NotNull RbsTypeSignature.Serializer<RbsRecordTypeSignature> SERIALIZER =
    (signature, dataStream) -> RbsSerializationUtil.serializeList(signature.myFields, dataStream, (field, stream) -> {
      // Within each field, the key precedes its type, and the deserializer reads them in that
      // order.
      stream.writeName(field.first);
      RbsTypeSignatureSerializationUtil.serialize(field.second, stream);
    });

  static final @NotNull RbsTypeSignature.Deserializer<RbsRecordTypeSignature> DESERIALIZER =
    dataStream -> new RbsRecordTypeSignature(RbsSerializationUtil.deserializeList(dataStream, stream -> {
      // The key is read first into a local, matching the serializer's key-then-type layout.
      String key = stream.readNameString();
      return Pair.<String, RbsTypeSignature>create(key, RbsTypeSignatureSerializationUtil.deserialize(stream));
    }));

  private final @NotNull List<Pair<String, RbsTypeSignature>> myFields;

  public RbsRecordTypeSignature(@NotNull List<Pair<String, RbsTypeSignature>> fields) {
    // List.copyOf throws NullPointerException on a null pair, and it does not check keys for
    // duplicates.
    myFields = List.copyOf(fields);
  }

  public @NotNull List<Pair<String, RbsTypeSignature>> getFields() {
    return myFields;
  }

  @Override
  public void accept(@NotNull RbsTypeSignatureVisitor visitor) {
    visitor.visitRecordTypeSignature(this);
  }

  @Override
  public @NotNull RbsRecordTypeSignature apply(@NotNull Function<RbsTypeSignature, RbsTypeSignature> fun) {
    // Keys are kept as they are and only each field's type goes through the function.
    return new RbsRecordTypeSignature(ContainerUtil.map(myFields, field -> Pair.create(field.first, field.second.apply(fun))));
  }

  @Override
  public int getTag() {
    return TAG;
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    return this == obj || obj instanceof RbsRecordTypeSignature that && myFields.equals(that.myFields);
  }

  @Override
  public int hashCode() {
    return myFields.hashCode();
  }

  @Override
  public @NotNull String toString() {
    // For example, fields name: String and age: Integer print { name: String, age: Integer }; an
    // empty record prints {}.
    return myFields.isEmpty() ? "{}" : "{ " + StringUtil.join(myFields, field -> field.first + ": " + field.second, ", ") + " }";
  }
}

/*
 * Frames a list in a stub stream as a variable-length count followed by each element, written by a
 * caller-supplied serializer and read back by a matching deserializer. The reader must use the
 * same element format and order as the writer, because only the leading count marks where the list
 * ends.
 */
package com.intellij.lang.ruby.rbs.psi.tree;

import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Writes and reads lists in stubs: the size, then each element.
 */
public final class RbsSerializationUtil {
  /**
   * Private constructor: the class holds static helpers only.
   */
  private RbsSerializationUtil() {}

  @FunctionalInterface
  public interface ElementSerializer<T> {
    /**
     * A functional interface, so a lambda or method reference can serve as the per-element writer.
     */
    void serialize(T element, @NotNull StubOutputStream stream) throws IOException;
  }

  @FunctionalInterface
  public interface ElementDeserializer<T> {
    T deserialize(@NotNull StubInputStream stream) throws IOException;
  }

  public static <T> void serializeList(@NotNull List<? extends T> list,
                                       @NotNull StubOutputStream stream,
                                       @NotNull ElementSerializer<? super T> serializer) throws IOException {
    // For example, `["a", "b"]` writes 2, then "a", then "b"; an empty list writes just 0.
    stream.writeVarInt(list.size());
    for (T element : list) {
      serializer.serialize(element, stream);
    }
  }

  public static <T> @NotNull List<T> deserializeList(@NotNull StubInputStream stream,
                                                     @NotNull ElementDeserializer<? extends T> deserializer) throws IOException {
    // A count of 0 produces an empty list and reads nothing further.
    int size = stream.readVarInt();
    // Presizing with the count avoids regrowing the list while it is filled.
    List<T> list = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      list.add(deserializer.deserialize(stream));
    }
    return list;
  }
}

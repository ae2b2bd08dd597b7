package com.intellij.lang.javascript.psi.types;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

/**
 * Writes types to, and reads them back from, the text form stored in indexes.
 */
public final class JSTypeSerializer {
  private JSTypeSerializer() {
  }

  /**
   * Reads and writes one kind of value of the text form.
   */
  public interface JSTypeStreamSerializer<T> {
    T read(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream);

    void write(T value, @NotNull StringBuilder outputStream);
  }

  /**
   * The text form does not hold what the reader expects.
   */
  public static class JSTypeDeserializationException extends RuntimeException {
    public JSTypeDeserializationException(String message) {
      super(message);
    }
  }
}
